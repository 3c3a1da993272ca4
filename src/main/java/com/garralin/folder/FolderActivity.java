/*
 * Shows the user's saved folders in a list loaded for the current mode, and starts registration,
 * syncing and playback from it. onCreate asks for storage read permission. Only when it is granted
 * does the callback create the FolderDao, fill the list and start queued requests and a folder
 * sync, so most methods here depend on folderManager having been set. The floating buttons and row
 * callbacks open other screens with request codes, and onActivityResult handles each code. A pick
 * from the explorer (10) or the remote picker (11) becomes a Folder record sent to
 * RegisterActivity (12), whose result can start a share request, a sync and a scan. A broadcast
 * receiver, registered for the activity's whole lifetime, refreshes rows and clears the syncing
 * flag when service work finishes.
 */
package com.garralin.folder;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdView;
import com.garralin.folder.Utils.DrawerController;
import com.garralin.folder.Utils.Logger;
import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.Utils.NetworkChecker;
import com.garralin.folder.Utils.PermissionRequest;
import com.garralin.folder.adapter.FolderAdapter;
import com.garralin.folder.database.FolderDao;
import com.garralin.folder.database.MediaList;
import com.garralin.folder.database.Folder;
import com.garralin.folder.drive.DriveTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the adapter's row callbacks. Each callback stores the tapped folder in
 * selectedFolder, so onResume can refresh just that row when the launched screen returns.
 */
public class FolderActivity extends AppCompatActivity implements FolderAdapter.FolderActionListener {
    private final String tag = "FolderActivity";

    /**
     * Kept in a field so onDestroy unregisters the same instance that onCreate registered.
     */
    private BroadcastReceiver receiver = null;
    private JmApplication app = null;
    /**
     * Instance helper used for ad loading, parent-path lookup and opening files with no built-in
     * viewer.
     */
    private MediaUtils helper = new MediaUtils();
    /**
     * Created in onCreate before any onResume or account result uses it.
     */
    private DrawerController navigation = null;

    /**
     * Filter passed to getFolders. It comes from the launching intent's "mode" extra (0 when
     * absent) and from setMode; the value 1 switches the title to the bookmark name.
     */
    private int mode = 0;

    /**
     * Starts true, so the fab buttons only prompt for storage access until the grant callback
     * clears it. onDenied sets it back when READ_EXTERNAL_STORAGE is among the denied permissions.
     */
    private boolean needStoragePermission = true;
    /**
     * True from a tap on the sync icon until the type 4 REQUEST_DONE broadcast arrives, so only
     * one account sync is started at a time.
     */
    private boolean syncing = false;
    /**
     * Also used as the anchor view for snackbars shown outside any click handler.
     */
    private AdView adView;
    /**
     * Hidden by the list's scroll listener when the list rests at its end, and shown again
     * otherwise.
     */
    private FloatingActionMenu fabMenu;

    /**
     * Null until storage permission is granted; refreshList does nothing while it is null.
     */
    private FolderDao folderManager = null;
    /**
     * Created on the first refreshList that gets a non-null list; later refreshes only hand it new
     * data.
     */
    private FolderAdapter adapter = null;
    /**
     * Last folder whose row started another screen; onResume refreshes that row and then clears
     * the field.
     */
    private Folder selectedFolder = null;
    private PermissionRequest permissionRequester = null;

    /**
     * Asks whether to sync the given folder now. On confirm it checks the network with
     * isConnectedWithSettings and, if that passes, starts ServiceFolderSync with the manual action
     * and the folder. Otherwise it shows a connection error toast.
     */
    private void showSyncDialog(final Folder folder) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sync_dlg_title).setPositiveButton(R.string.sync,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        NetworkChecker nwChecker = new NetworkChecker(FolderActivity.this);
                        if (nwChecker.isConnectedWithSettings()) {
                            Intent intent = new Intent(FolderActivity.this, ServiceFolderSync.class);
                            intent.setAction("com.garralin.folder.FOLDER_SYNC_MANUAL");
                            intent.putExtra("folder", folder);

                            startService(intent);
                        } else {
                            // The wording of the error follows wifi_only, which is read as true
                            // when unset, so an unset preference gives the Wi-Fi message.
                            if (MediaUtils.getPrefs(FolderActivity.this).getBoolean("wifi_only", true)) {
                                Toast.makeText(FolderActivity.this, R.string.error_wifi_connect, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(FolderActivity.this, R.string.error_connect, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        // Setting the title on the built dialog replaces the builder's title, so folder_now_sync
        // is what appears.
        dialog.setTitle(R.string.folder_now_sync);
        dialog.setIcon(R.drawable.drive_sync);

        dialog.show();
    }

    /**
     * Wires the fab menu and its three buttons. It must run after setContentView, because every
     * view is found by id.
     */
    private void setupFabs() {
        fabMenu = findViewById(R.id.menu_fab);
        fabMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu button only opens or closes the menu, with animation; the action
                // buttons below do the real work.
                fabMenu.toggle(true);
            }
        });

        // One listener serves all three buttons. It first closes the menu, then stops at a missing
        // storage grant, then at a missing default account, and only after both checks branches on
        // the button id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                fabMenu.toggle(true);

                SharedPreferences pref = MediaUtils.getPrefs(FolderActivity.this);
                final String email = pref.getString("default_account", null);
                // The permission check comes before the account check, so with neither in place
                // the user is asked for storage access first.
                if (needStoragePermission) {
                    Snackbar.make(v, R.string.folder_permission_explain, Snackbar.LENGTH_LONG).setAction(R.string.storage_access, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            permissionRequester.request(FolderActivity.this);
                        }
                    }).show();
                } else if (email == null || email.isEmpty()) {
                    Snackbar.make(v, R.string.no_assign_account, Snackbar.LENGTH_LONG).setAction(R.string.account_access, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent loadIntent = new Intent(FolderActivity.this, SetupActivity.class);
                            loadIntent.putExtra("email", "");
                            // Request code 10000 returns to onActivityResult, which passes the
                            // result to the drawer and, on success, may create the sample folder.
                            startActivityForResult(loadIntent, 10000);
                        }
                    }).show();
                } else {
                    switch (v.getId()) {
                        case R.id.fab_folder_open: {
                            Intent intent = new Intent(FolderActivity.this, FileExplorerActivity.class);
                            // The explorer starts at the external storage root. Its choice comes
                            // back as request 10 in the selected_folder extra.
                            intent.putExtra("mode", 3);
                            intent.putExtra("folder", Environment.getExternalStorageDirectory().getAbsolutePath());
                            startActivityForResult(intent, 10);
                            break;
                        }
                        case R.id.fab_folder_share: {
                            Intent driveIntent = new Intent(FolderActivity.this, DriveActivity.class);
                            // The picker's choice returns as request 11 with folder_id,
                            // folder_name and state extras.
                            startActivityForResult(driveIntent, 11);
                            break;
                        }
                        case R.id.fab_folder_new: {
                            Intent intent = new Intent(FolderActivity.this, RegisterActivity.class);
                            intent.putExtra("is_new", true);

                            // A blank record with type 0 starts a new local folder; the account
                            // email goes into both owner and account, as with folders picked in the
                            // explorer.
                            Folder folder = new Folder();
                            folder.path = "";
                            folder.type = 0;
                            folder.name = "";
                            folder.owner = email;
                            folder.account = email;
                            intent.putExtra("folder", folder);
                            // Request 12 is the registration path whose result triggers the scan
                            // and the sync offer.
                            startActivityForResult(intent, 12);
                            break;
                        }
                    }
                }
            }
        };

        // Each button is null-checked, so a layout without one of these ids leaves that button
        // without a listener instead of crashing.
        FloatingActionButton button = findViewById(R.id.fab_folder_new);
        if (button != null) button.setOnClickListener(listener);
        button = findViewById(R.id.fab_folder_open);
        if (button != null) button.setOnClickListener(listener);
        button = findViewById(R.id.fab_folder_share);
        if (button != null) button.setOnClickListener(listener);
    }

    /**
     * Reloads the folders for the current mode. It returns silently while folderManager is null or
     * when the query returns null. The first successful call sets up the RecyclerView and creates
     * the adapter; later calls only pass the new list to setFolders.
     */
    private void refreshList() {
        if (folderManager != null) {
            ArrayList<Folder> items = folderManager.getFolders(mode);
            if (items != null) {
                if (adapter == null) {
                    RecyclerView listView = findViewById(R.id.rvFolderList);
                    if (listView != null) {
                        // Row content changes do not resize the RecyclerView, which lets it skip a
                        // full layout pass on item updates.
                        listView.setHasFixedSize(true);
                        listView.setLayoutManager(new LinearLayoutManager(this));

                        //adapter 연결하기
                        adapter = new FolderAdapter(this, items, this);
                        listView.setAdapter(adapter);

                        //리사이클러뷰 애니메이션 지우기
                        RecyclerView.ItemAnimator animator = listView.getItemAnimator();
                        // Without change animations, a row updated in place redraws directly
                        // instead of cross-fading.
                        if (animator instanceof SimpleItemAnimator)
                            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
                        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                super.onScrollStateChanged(recyclerView, newState);
                                // Acts only once scrolling has stopped, not on every scroll frame.
                                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                    // The end is reached when offset plus visible extent covers
                                    // the whole range. For example, with range 2000 and extent
                                    // 800, an offset of 1200 hides the menu and 1100 shows it
                                    // again. The offset > 0 test means a list too short to scroll
                                    // always keeps its menu.
                                    if (((recyclerView.computeVerticalScrollOffset() + recyclerView.computeVerticalScrollExtent()) >= recyclerView.computeVerticalScrollRange()) && (recyclerView.computeVerticalScrollOffset() > 0)) {
                                        if (fabMenu.getVisibility() != View.GONE)
                                            fabMenu.setVisibility(View.GONE);
                                    } else {
                                        if (fabMenu.getVisibility() == View.GONE)
                                            fabMenu.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        });
                    }
                } else {
                    adapter.setFolders(items);
                }
            }
        }
    }

    @Override
    public void onFolderClick(Folder folder) {
        selectedFolder = folder;

        Intent intent = new Intent(this, ItemActivity.class);
        intent.putExtra("folder_path", folder.path);
        startActivity(intent);
    }

    @Override
    public void onPlayClick(Folder folder) {
        // Plays the folder's latest item with the viewer that its type selects, or browses the
        // folder when it has no playable latest item.
        if (folder != null) {
            selectedFolder = folder;

            //NOTE 폴더를 클릭한 경우, 서브 폴더로 이동하고, 파일이 포함된 폴더일 경우 바로 파일 재생
            if (folder.latest != null && folder.latest.type != -1) {
                boolean skip = false;

                // Type 2 opens the image viewer and type 3 the audio player, each only when its
                // connect_ preference (true when unset) allows it. Any other type, or a disabled
                // preference, sets skip so MediaUtils.openFile handles the file.
                switch (folder.latest.type) {
                    case 2:
                        if (MediaUtils.getPrefs(this).getBoolean("connect_image", true)) {
                            Intent intent = new Intent(this, ImageViewerActivity.class);
                            intent.putExtra("folder_path", folder.path);
                            intent.putExtra("item_path", folder.latest.path);
                            intent.putExtra("sort", 0);

                            startActivity(intent);
                        } else skip = true;
                        break;
                    case 3:
                        if (MediaUtils.getPrefs(this).getBoolean("connect_audio", true)) {
                            Intent intent = new Intent(this, AudioPlayerActivity.class);
                            intent.setAction("com.friedtools.folderworks.PLAY_FOLDER");
                            // The audio player gets the parent directory of the latest file rather
                            // than folder.path, while the image viewer above gets folder.path
                            // itself.
                            intent.putExtra("folder_path", helper.getParentPath(folder.latest.path));
                            intent.putExtra("item_path", folder.latest.path);
                            intent.putExtra("sort", 0);

                            startActivity(intent);
                        } else skip = true;
                        break;
                    default:
                        skip = true;
                        break;
                }

                if (skip) {
                    helper.openFile(this, folder.latest);
                }
            } else {
                Intent intent = new Intent(this, ItemActivity.class);
                intent.putExtra("folder_path", folder.path);
                startActivity(intent);
            }
        }
    }

    /**
     * Switches the list filter. A value of 1 shows the bookmark title and any other value the app
     * name. It then reloads the list, which stays empty until the permission grant has created
     * folderManager.
     */
    public void setMode(int category) {
        this.mode = category;

        TextView tvTitle = findViewById(R.id.tvTitle);
        if (this.mode == 1) {
            tvTitle.setText(R.string.app_name_bookmark);
        } else {
            tvTitle.setText(R.string.app_name);
        }

        refreshList();
    }

    @Override
    public void onDriveClick(Folder folder) {
        // Type 5 marks a share folder that cannot be connected, so it is refused here, just like
        // at registration.
        if (folder.type != 5) {
            selectedFolder = folder;

            Intent intent = new Intent(FolderActivity.this, RegisterActivity.class);
            intent.putExtra("is_new", false);
            intent.putExtra("folder", folder);
            // Request 13 shares the result handling of 12 but skips the scan and the sync offer.
            startActivityForResult(intent, 13);
        } else {
            Snackbar.make(adView, R.string.share_folder_disconnect, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onMoreClick(Folder folder) {
        selectedFolder = folder;

        Intent loadIntent = new Intent(FolderActivity.this, MoreActivity.class);
        loadIntent.putExtra("type", 0);
        loadIntent.putExtra("folder_path", folder.path);
        startActivityForResult(loadIntent, 14);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        SharedPreferences pref = MediaUtils.getPrefs(this);
        String email = pref.getString("default_account", null);

        switch (requestCode) {
            case 10: {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        String path = data.getStringExtra("selected_folder");
                        File dir = new File(path);
                        // Only a path that is an existing directory is registered; anything else
                        // is dropped without a message.
                        if (dir.isDirectory()) {
                            Intent intent = new Intent(FolderActivity.this, RegisterActivity.class);
                            intent.putExtra("is_new", true);

                            Folder folder = new Folder();
                            folder.path = dir.getAbsolutePath();
                            folder.type = 0;
                            // The directory's own name becomes the starting display name, and its
                            // absolute path becomes the stored path.
                            folder.name = dir.getName();
                            folder.owner = email;
                            folder.account = email;
                            intent.putExtra("folder", folder);
                            startActivityForResult(intent, 12);
                        }
                    }
                }
                break;
            }
            case 11: {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        String remoteId = data.getStringExtra("folder_id");
                        String name = data.getStringExtra("folder_name");
                        // state falls back to 1 when the extra is missing, which maps to type 6
                        // below.
                        int state = data.getIntExtra("state", 1);
                        Intent intent = new Intent(FolderActivity.this, RegisterActivity.class);
                        intent.putExtra("is_new", true);

                        Folder folder = new Folder();
                        // The local path combines the remote name and id under MediaUtils.rootDir;
                        // for example, name Photos with id abc gives rootDir + "/Photos_abc", so
                        // two remote folders with the same name get different paths. Unlike
                        // request 10, owner is left unset here.
                        folder.path = MediaUtils.rootDir + '/' + name + '_' + remoteId;
                        folder.folderId = remoteId;
                        // The "state" extra maps to a type: 1 becomes 6, 4 becomes 7, anything else
                        // becomes 5. Type 5 is refused below and in onDriveClick, so only states
                        // 1 and 4 can register.
                        if (state == 1) folder.type = 6;
                        else if (state == 4)
                            folder.type = 7;
                        else folder.type = 5;
                        folder.name = name;
                        folder.account = email;
                        // Only type 6 or 7 records reach RegisterActivity; type 5 shows the
                        // share-folder error instead and nothing is registered.
                        if (folder.type != 5) {
                            intent.putExtra("folder", folder);
                            startActivityForResult(intent, 12);
                        } else { //공유 폴더 연결 불가 메시지
                            Snackbar.make(adView, R.string.connect_share_folder_error, Snackbar.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 13:
            case 12: { //폴더가 등록 또는 변경된 경우
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // Both flags default to false, so a result without them only refreshes the
                        // list.
                        boolean syncInfoUpdated = data.getBooleanExtra("updated_sync_info", false);
                        boolean shareAccountRequested = data.getBooleanExtra("request_share_account", false);
                        String path = data.getStringExtra("folder_path");
                        Folder folder = null;
                        // An empty or missing path leaves folder null, which skips both the share
                        // request and the scan below.
                        if (path != null && !path.isEmpty())
                            folder = folderManager.getFolderByPath(path);

                        if (shareAccountRequested && folder != null) { //공유 폴더 / 공용 계정
                            Logger.logInfo(tag, "변경된 공유 / 공용 계정을 구글 드라이브에 반영");
                            // Sends a DriveTask of type 7 with the folder's account and path. When
                            // it succeeds, the receiver's type 7 branch refreshes the matching
                            // row.
                            DriveTask request = new DriveTask(7, folder.account, folder.path, null);
                            Intent service = new Intent(FolderActivity.this, ServiceRequest.class);
                            service.setAction("com.garralin.folder.REQUEST");
                            service.putExtra("request", request);
                            startService(service);
                        }
                        if (syncInfoUpdated) {
                            //NOTE 동기화 조건 및 일시 변경 -> 동기화 요청
                            Logger.logInfo(tag, "동기화 조건 및 일시 변경 -> 동기화 요청");
                            Intent intent = new Intent(FolderActivity.this, ServiceFolderSync.class);
                            intent.setAction("com.garralin.folder.FOLDER_SYNC");
                            // Starts the same general sync as the grant callback, with
                            // by_condition false.
                            intent.putExtra("by_condition", false);

                            startService(intent);
                        }
                        // Only a new registration (12) is scanned, and the sync offer appears only
                        // when the scan finds at least one item.
                        if (requestCode == 12 && folder != null) {
                            MediaList list = new MediaList();
                            // The folder is looked up again by path rather than rebuilt from the
                            // extras, so this scan uses the stored owner, folder id and path as
                            // saved by RegisterActivity.
                            list.scanFolder(this, folder.owner, folder.folderId, folder.path, -1);
                            if (list.size() > 0) showSyncDialog(folder);
                        }
                    }

                    // Runs on any OK result, even one with no data, so the list matches what
                    // RegisterActivity saved.
                    refreshList();
                }
                break;
            }
            case 14: {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // menu falls back to -1. Only action 2 reloads the whole list; other
                        // actions rely on onResume's single-row refresh.
                        int action = data.getIntExtra("menu", -1);
                        switch (action) {
                            case 2:
                                refreshList();
                                break;
                        }
                    }
                }
                break;
            }
            case 10000: {
                // The drawer is told about every account result, whether it succeeded or not; the
                // sample folder below follows only a successful setup.
                navigation.onAccountChanged(app, resultCode);
                if (resultCode == RESULT_OK) {
                    // The sample_folder flag is saved before anything is created, so the sample is
                    // attempted once even if making the directory or writing the image fails
                    // later.
                    if (!pref.getBoolean("sample_folder", false)) {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean("sample_folder", true);
                        editor.apply();
                        Folder folder = new Folder();
                        folder.path = MediaUtils.rootDir + '/' + "Sample";
                        folder.name = "Sample";
                        // Owner and account come from SetupActivity.accountEmail, not from the
                        // preference email read at the top of this method.
                        folder.owner = SetupActivity.accountEmail;
                        folder.account = SetupActivity.accountEmail;
                        folder.color = 1330152405;
                        folder.playable = true;
                        // The record is inserted before its directory exists. If mkdirs fails, the
                        // list is refreshed and the rest is skipped, so the record has no latest
                        // item.
                        folderManager.insertFolder(folder);

                        File dir = new File(folder.path);
                        if (!dir.exists() && !dir.mkdirs()) {
                            refreshList();
                            break;
                        }

                        File file = new File(folder.path + "/sample.png");
                        // An existing sample.png is kept and still becomes the folder's latest
                        // item below.
                        if (!file.exists()) { //샘플 다운로드 / 추가
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.sample);
                            FileOutputStream os;
                            try {
                                os = new FileOutputStream(file.getAbsolutePath());
                                // PNG is lossless, so the quality argument of 100 does not change
                                // the output.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                                os.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                // This break leaves the outer switch, so after a write error
                                // neither updateLatest nor refreshList runs.
                                break;
                            }
                        }

                        // Recording the image as the latest item lets the row's play action open
                        // it directly.
                        folderManager.updateLatest(folder.path, file.getAbsolutePath());
                        refreshList();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Receives the result of the permission request made in onCreate. A grant unlocks the screen,
     * so all work that needs the DAO starts here and not in onCreate.
     */
    PermissionRequest.PermissionCallback permissionCallback = new PermissionRequest.PermissionCallback() {
        @Override
        public void onGranted() {
            SharedPreferences pref = MediaUtils.getPrefs(FolderActivity.this);
            String email = pref.getString("default_account", null);
            // With no default account, SetupActivity is opened as request 10000, and the rest of
            // this method continues without waiting for it.
            if (email == null || email.isEmpty()) {
                //NOTE account Setting
                Intent loadIntent = new Intent(FolderActivity.this, SetupActivity.class);
                loadIntent.putExtra("email", "");
                startActivityForResult(loadIntent, 10000);
            }

            // Cleared before the list loads, so the fab buttons work from this point on.
            needStoragePermission = false;
            // The DAO is created only here, so refreshList, setMode and the result handlers that
            // read folderManager depend on a prior grant.
            folderManager = new FolderDao(FolderActivity.this);
            refreshList();

            // Carries no request: it runs the saved request queue, which REQUEST would drop.
            Intent intent = new Intent(FolderActivity.this, ServiceRequest.class);
            intent.setAction("com.garralin.folder.DELAYED_REQUEST");
            startService(intent);

            //변경된 폴더 동기화 요청
            intent = new Intent(FolderActivity.this, ServiceFolderSync.class);
            intent.setAction("com.garralin.folder.FOLDER_SYNC");
            intent.putExtra("by_condition", false);
            startService(intent);

            // The sync icon gets its listener only after a grant; before that a tap on it does
            // nothing.
            ImageView ivSync = findViewById(R.id.ivSync);
            if (ivSync != null)
                ivSync.setOnClickListener(syncClickListener);
        }

        @Override
        public void onDenied(ArrayList<String> permissions) {
            // Only a denied READ_EXTERNAL_STORAGE changes state, making the fabs prompt for access
            // again. Other denied permissions are ignored.
            for (String permission : permissions) {
                if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    needStoragePermission = true;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        // mode is read before DrawerController is built, because the drawer receives it here.
        mode = intent.getIntExtra("mode", 0);

        //NOTE 토글 버튼 생성
        navigation = new DrawerController(this, toolbar, mode);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's home button to the drawer, and syncState draws its
        // current open or closed icon.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        app = ((JmApplication) getApplication());

        adView = findViewById(R.id.adView);
        final TextView adLoading = findViewById(R.id.tvAdLoading);
        // The ad loads into adView, with adLoading passed as the label to show while it loads.
        helper.loadAd(adView, adLoading);

        ImageView ivHelp = findViewById(R.id.ivHelp);
        ivHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_folder_help)));
                startActivity(web);
            }
        });

        // The request starts at once, but its callback may arrive after onCreate returns, so the
        // code below does not assume folderManager exists.
        permissionRequester = new PermissionRequest();
        permissionRequester.setTitleAndMessage(getString(R.string.folder_permission_explain), getString(R.string.folder_permission_request))
                .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                .setCallback(permissionCallback).request(this);

        setupFabs();

        SharedPreferences pref = MediaUtils.getPrefs(this);
        SharedPreferences.Editor editor = pref.edit();
        // Set true for the activity's lifetime and written false again in onDestroy.
        editor.putBoolean("app_started", true);
        editor.apply();

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.logInfo(tag, "onReceive() broadcast 받음");
                String action = intent.getAction();
                // Only the two actions added to the filter below reach this switch.
                switch (action) {
                    case "com.garralin.folder.REQUEST_DONE": {
                        int result = intent.getIntExtra("result", -1);
                        DriveTask request = (DriveTask)intent.getSerializableExtra("request");
                        // result 1 counts as success. Type 7 refreshes the row of the folder
                        // looked up by the request's remoteId. Type 4 stops the spin, shows a
                        // toast and reloads the whole list.
                        if (result == 1) {
                            switch (request.type) {
                                case 7: {
                                    if (request.remoteId != null && !request.remoteId.isEmpty()) {
                                        Folder folder = folderManager.getFolderByPath(request.remoteId);
                                        if (adapter != null && folder != null && folder.path != null && !folder.path.isEmpty())
                                            adapter.refreshItem(folder);
                                    }
                                    break;
                                }
                                case 4: {
                                    syncing = false;
                                    ImageView ivSync = findViewById(R.id.ivSync);
                                    ivSync.clearAnimation();

                                    Toast.makeText(FolderActivity.this, R.string.change_done, Toast.LENGTH_SHORT).show();
                                    refreshList();
                                    break;
                                }
                            }
                        } else if (request.type == 4) {
                            // A failed manual account sync also ends the spin and frees the icon.
                            syncing = false;
                            findViewById(R.id.ivSync).clearAnimation();
                        }
                        break;
                    }
                    // Progress for a single folder refreshes just its row; the adapter must
                    // already exist, and the folder must carry a path.
                    case "com.garralin.folder.FOLDER_SYNC_UPDATE": {
                        Folder folder = (Folder) intent.getSerializableExtra("folder");
                        if (adapter != null && folder != null && folder.path != null && !folder.path.isEmpty())
                            adapter.refreshItem(folder);
                        break;
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garralin.folder.FOLDER_SYNC_UPDATE");
        filter.addAction("com.garralin.folder.REQUEST_DONE");
        // The receiver stays registered until onDestroy, so a sync that ends while the screen is
        // paused still clears the syncing flag and refreshes its row.
        registerReceiver(receiver, filter);

        ReceiverNetworkChange.disableNetworkReceiverIfIdle(this, pref);
    }

    @Override
    protected void onDestroy() {
        SharedPreferences pref = MediaUtils.getPrefs(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("app_started", false);
        editor.apply();
        if (receiver != null)
            unregisterReceiver(receiver);

        Logger.logInfo(tag, "onDestroy  :  종료");
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The ad is paused while the screen is hidden and resumed in onResume.
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfo(tag, "onResume  :  시작");

        navigation.selectNavItem(mode);

        if (adView != null)
            adView.resume();

        SharedPreferences pref = MediaUtils.getPrefs(this);
        if (pref.getBoolean("update_drive_changes", false)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("update_drive_changes", false);
            editor.apply();

            refreshList();
        } else if (selectedFolder != null) {
            if (selectedFolder.path != null)
                adapter.refreshItem(selectedFolder);
            selectedFolder = null;
        }
    }

    /**
     * Attached to the sync icon in the grant callback. It starts an account-wide request rather
     * than a single folder sync.
     */
    View.OnClickListener syncClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // While a sync is running, further taps are ignored; syncing is reset when the type 4
            // REQUEST_DONE comes back, successful or not.
            if (!syncing) {
                NetworkChecker nwChecker = new NetworkChecker(FolderActivity.this);
                // Uses the plain isConnected check, not the settings-aware check that
                // showSyncDialog uses.
                if (nwChecker.isConnected()) {
                    String email = MediaUtils.getPrefs(FolderActivity.this).getString("default_account", null);
                    // A DriveTask of type 4 carries only the default account email; the receiver's
                    // type 4 branch reacts when it finishes.
                    DriveTask request = new DriveTask(4, email, null, null);
                    Intent service = new Intent(FolderActivity.this, ServiceRequest.class);
                    service.setAction("com.garralin.folder.REQUEST");
                    service.putExtra("request", request);
                    startService(service);

                    Animation rotateAnimation = AnimationUtils.loadAnimation(FolderActivity.this, R.anim.rotate);
                    v.startAnimation(rotateAnimation);
                    // syncing is set only after the service has started, so a failed connection
                    // check leaves it false and the next tap tries again.
                    syncing = true;
                } else {
                    Toast.makeText(FolderActivity.this, R.string.error_connect, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
}
