/*
 * Shows the settings screen and writes its choices to the preferences reached through
 * MediaUtils.getPrefs. The four connect switches and the wifi-only switch load their stored values
 * in onCreate and update their labels while toggled. They are saved only in onBackPressed, which
 * the toolbar's back icon also calls. The folder depth is chosen in a lazily created
 * FolderDepthDialog placed over its text view, and each change is saved at once through
 * DepthChangeListener. Two text views open links from string resources.
 */
package com.garralin.folder;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.garralin.folder.Utils.MediaUtils;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Held so that onBackPressed can read their final state. They are assigned in onCreate.
     */
    private Switch audioSwitch, imageSwitch, recordSwitch;
    private Switch unzipSwitch;
    private Switch wifiSwitch;
    /**
     * Mirrors the folder_depth preference once loaded. The dialog's change callback and its
     * dismiss listener keep it in step with the dialog.
     */
    private int folderDepth = 0;
    private TextView folderText;
    /**
     * Created on the first click and reused afterwards, so its radio buttons keep their state
     * between openings.
     */
    private FolderDepthDialog depthDialog = null;
    //-----------------------------------------------------
    View.OnClickListener folderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog receives folderDepth only when it is created. Later openings rely on the
            // dialog's own depth field, which the dismiss listener copies back.
            if( depthDialog == null ) {
                depthDialog = new FolderDepthDialog(SettingsActivity.this, folderDepth,
                    new DepthChangeListener() {

                        @Override
                        public void onDepthChanged(int depth) {
                            // Runs only when the user picks a different depth. Saving here makes
                            // the depth persist even if the screen is left without onBackPressed.
                            folderDepth = depth;
                            updateDepthText(folderDepth);
                            SharedPreferences.Editor editor = MediaUtils.getPrefs(SettingsActivity.this).edit();
                            editor.putInt("folder_depth", folderDepth);
                            editor.apply();
                        }
                    });
                depthDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Copying on every dismissal, including a cancel by the back key or an
                        // outside touch, keeps folderDepth equal to the dialog's depth.
                        folderDepth = depthDialog.depth;
                    }
                });
            }
            depthDialog.show();
        }
    };
    //-----------------------------------------------------
    public interface DepthChangeListener {
        void onDepthChanged(int depth);
    }
    //-----------------------------------------------------
    public class FolderDepthDialog extends Dialog implements View.OnClickListener {
        //-------------------------------------------------
        private int depth;
        private DepthChangeListener listener = null;
        //-------------------------------------------------
        FolderDepthDialog(Context context, int depth, DepthChangeListener listener ) {
            super(context);
            this.depth = depth;
            this.listener = listener;
        }
        //-------------------------------------------------
        private void checkSelectedDepth() {
            // Checks the radio button matching depth; for example, depth 2 checks rb2Depth. A
            // value outside 0 to 3 leaves the buttons as they are.
            RadioButton rb;
            rb = null;
            switch (depth) {
                case 3:
                    rb = (RadioButton) findViewById(R.id.rb3Depth);
                    break;
                case 2:
                    rb = (RadioButton) findViewById(R.id.rb2Depth);
                    break;
                case 1:
                    rb = (RadioButton) findViewById(R.id.rb1Depth);
                    break;
                case 0:
                    rb = (RadioButton) findViewById(R.id.rbNone);
                    break;
                default:
                    break;
            }
            if( rb != null )
                rb.setChecked(true);
        }
        //-------------------------------------------------
        @Override
        public void onClick(View v) {
            // Maps the clicked button to a depth and notifies the listener only if the depth
            // differs, so clicking the option already selected just closes the dialog. The dialog
            // is dismissed in every case.
            int old_depth = depth;
            switch( v.getId() ) {
                case R.id.rb3Depth:
                    depth = 3;
                    break;
                case R.id.rb2Depth:
                    depth = 2;
                    break;
                case R.id.rb1Depth:
                    depth = 1;
                    break;
                case R.id.rbNone:
                    depth = 0;
                    break;
                default:
                    break;
            }
            if( old_depth != depth ) {
                if( listener != null )
                    listener.onDepthChanged(depth);
            }
            dismiss();
        }
        //-------------------------------------------------
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Runs on the first show of this reused dialog, so the listeners and the position are
            // set then.
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_folder_depth);

            RadioButton rb;
            rb = (RadioButton) findViewById(R.id.rb3Depth);
            rb.setOnClickListener(this);
            rb = (RadioButton) findViewById(R.id.rb2Depth);
            rb.setOnClickListener(this);
            rb = (RadioButton) findViewById(R.id.rb1Depth);
            rb.setOnClickListener(this);
            rb = (RadioButton) findViewById(R.id.rbNone);
            rb.setOnClickListener(this);

            // Anchors the window's top-left corner at folderText's on-screen position, so the
            // choices appear over the depth label. Clearing FLAG_DIM_BEHIND leaves the screen
            // behind undimmed.
            Window win = getWindow();
            if( win != null ) {
                win.setGravity(Gravity.START | Gravity.TOP);

                WindowManager.LayoutParams lp = win.getAttributes();
                int[] loc = new int[2];
                folderText.getLocationOnScreen(loc);
                lp.x = loc[0];
                lp.y = loc[1];
                lp.flags = lp.flags & ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                win.setAttributes(lp);
            }
            checkSelectedDepth();
        }
    }
    //-----------------------------------------------------
    private void setPlayerLabel(int id, boolean inner_player ) {
        // Shows player_inner when the switch is on and player_outter when it is off. A missing
        // view is ignored.
        TextView tv = (TextView)findViewById(id);
        if( tv != null ) {
            if( inner_player )
                tv.setText(R.string.player_inner);
            else
                tv.setText(R.string.player_outter);
        }
    }
    //-----------------------------------------------------
    private void bindSwitch(String pref_name, Switch sw, final int label_id ) {
        // A preference absent from storage defaults to true. The label follows the switch at once,
        // but the value itself is written only in onBackPressed.
        boolean connect = MediaUtils.getPrefs(SettingsActivity.this).getBoolean(pref_name, true);
        sw.setChecked(connect);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPlayerLabel(label_id, isChecked);
            }
        });
        setPlayerLabel(label_id, connect );
    }
    //-----------------------------------------------------
    private void updateWifiInfo(boolean wifiOnly) {
        // Switches between the wifi-only note and the mobile-data note, each shown in its own text
        // colour.
        TextView tv = (TextView)findViewById(R.id.tvWifiInfo);
        if( tv != null ) {
            if( wifiOnly ) {
                tv.setTextColor(0xFF757575);
                tv.setText(R.string.net_wifi_info);
            }
            else {
                tv.setTextColor(0xFFAC6226);
                tv.setText(R.string.net_mobile_info);
            }
        }
    }
    //-----------------------------------------------------
    private void updateDepthText(int depth) {
        // Depths outside 0 to 3 leave the text unchanged.
        switch( depth ) {
            case 3:
                folderText.setText(R.string.depth_3);
                break;
            case 2:
                folderText.setText(R.string.depth_2);
                break;
            case 1:
                folderText.setText(R.string.depth_1);
                break;
            case 0:
                folderText.setText(R.string.depth_0);
                break;
            default:
                break;
        }
    }
    //-----------------------------------------------------
    @Override
    public void onBackPressed() {
        // The four connect switches and wifi_only are written only here, so leaving the screen
        // another way keeps their old stored values. ServiceRequest reads wifi_only when deciding
        // whether types 1 and 2 may run on mobile data. The value is also copied into
        // JmApplication.wifiOnly.
        SharedPreferences.Editor editor = MediaUtils.getPrefs(this).edit();

        editor.putBoolean("connect_audio", audioSwitch.isChecked());
        editor.putBoolean("connect_image", imageSwitch.isChecked());
        editor.putBoolean("connect_record", recordSwitch.isChecked());
        editor.putBoolean("connect_unzip", unzipSwitch.isChecked());
        editor.apply();

        editor = MediaUtils.getPrefs(this).edit();
        editor.putBoolean("wifi_only", wifiSwitch.isChecked());
        editor.apply();
        JmApplication.wifiOnly = wifiSwitch.isChecked();
        super.onBackPressed();
    }
    //-----------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Toolbar 적용
        Toolbar custom_toolbar = (Toolbar)findViewById(R.id.toolbar);
        if( custom_toolbar != null ) {
            setSupportActionBar(custom_toolbar);
            // The toolbar title is the action string of the launching intent.
            custom_toolbar.setTitle(getIntent().getAction());
            custom_toolbar.setNavigationIcon(R.drawable.ic_back);
            custom_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Routing the back icon through onBackPressed saves the switches the same way
                    // the system back key does.
                    onBackPressed();
                }

            });
        }

        // wifi_only defaults to true, the same default ServiceRequest uses.
        boolean wifi_only = MediaUtils.getPrefs(this).getBoolean("wifi_only", true);
        wifiSwitch = (Switch)findViewById(R.id.stWifi);
        wifiSwitch.setChecked(wifi_only);
        updateWifiInfo(wifi_only);
        if( wifiSwitch != null ) {
            wifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateWifiInfo(isChecked);
                }
            });
        }

        audioSwitch = (Switch)findViewById(R.id.stAudio);
        // Each connect switch is bound to its own preference key and label view. The same key
        // names are written back in onBackPressed.
        bindSwitch("connect_audio", audioSwitch, R.id.tvConnectAudio );

        imageSwitch = (Switch)findViewById(R.id.stImage);
        bindSwitch("connect_image", imageSwitch, R.id.tvConnectImage );

        recordSwitch = (Switch)findViewById(R.id.stRecord);
        bindSwitch("connect_record", recordSwitch, R.id.tvConnectRecord );

        unzipSwitch = (Switch)findViewById(R.id.stUnzip);
        bindSwitch("connect_unzip", unzipSwitch, R.id.tvConnectUnzip );

        // folderText must be set before any click can open the dialog, because the dialog
        // positions itself against this view.
        folderText = (TextView)findViewById(R.id.tvFolder);
        folderText.setOnClickListener(folderClickListener);

        // folder_depth defaults to 3 when it has never been saved.
        folderDepth = MediaUtils.getPrefs(this).getInt("folder_depth", 3);
        updateDepthText(folderDepth);

        TextView tv = (TextView)findViewById(R.id.tvLicense);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the license link from string resources in whatever app handles ACTION_VIEW
                // for it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_open_source_license)));
                startActivity(intent);
            }
        });

        tv = (TextView)findViewById(R.id.tvUserAccept);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The terms link is opened the same way, from its own string resource.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_user_accept)));
                startActivity(intent);
            }
        });

    }
}
