/*
 * Lets the user register a new folder record or edit an existing one, then writes the folder, its
 * share-account relations and its individual sync schedules through FolderDao. onCreate reads the
 * Folder and the "is_new" flag from the launching intent and builds the screen with
 * refreshViews(). Listeners then edit the shared fields folder, account, shareAccounts and
 * syncInfos in memory, and SyncTimeActivity and SetupActivity return their changes through
 * onActivityResult. When the done button is pressed, submit() saves or updates the folder first,
 * then runs syncAccounts() and syncSyncInfos(), which diff the in-memory lists against the
 * database. The outcome goes back to the caller as extras on the result intent.
 */
package com.garralin.folder;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.PopupMenu;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.adapter.ShareAccountAdapter;
import com.garralin.folder.adapter.SyncInfoAdapter;
import com.garralin.folder.database.Account;
import com.garralin.folder.database.AccountDao;
import com.garralin.folder.database.DriveDao;
import com.garralin.folder.database.FolderDao;
import com.garralin.folder.database.Owner;
import com.garralin.folder.database.ShareAccount;
import com.garralin.folder.database.MediaItem;
import com.garralin.folder.database.OwnerDao;
import com.garralin.folder.database.Folder;
import com.garralin.folder.database.SyncSchedule;

import java.io.File;
import java.util.ArrayList;

/**
 * Also serves as the SyncInfoAdapter listener, so taps on a sync row in the list arrive at
 * onItemClick.
 */
public class RegisterActivity extends AppCompatActivity implements SyncInfoAdapter.SyncInfoListener {

    /**
     * The record being edited, taken from the "folder" intent extra. Listeners change its fields
     * in place, and submit() writes it to the database.
     */
    private Folder folder = null;
    /**
     * Read from the "is_new" extra, defaulting to true. It decides whether submit() inserts or
     * updates, and whether loadAccount() offers the account-change link.
     */
    private boolean isNewFolder = false;
    /**
     * Set by loadAccount() and replaced when request 10001 returns. Its email becomes
     * folder.account, and for non-share types folder.owner, on save. The dialog also drops this
     * account from its candidates.
     */
    private Account account = null;
    /**
     * The working list of share accounts. It is shown by accountAdapter and edited by the dialog's
     * OK button. Nothing here touches the database until syncAccounts() matches it by email
     * against the stored relations.
     */
    private ArrayList<Owner> shareAccounts = new ArrayList<>();
    /**
     * The type the folder had on entry. syncAccounts() compares it with the current type to
     * decide whether the share-account relation has to be requested again.
     */
    private int originalDriveType;
    /**
     * The working list of individual sync schedules. It is loaded in refreshViews(), edited in
     * onActivityResult() and reconciled with the database by id in syncSyncInfos().
     */
    private ArrayList<SyncSchedule> syncInfos = new ArrayList<>();
    /**
     * Each new individual sync gets a negative id from this counter, -1, -2, -3 and so on.
     * syncSyncInfos() matches entries by id, so distinct negatives keep unsaved entries
     * apart from each other and from saved ones.
     */
    private int newSyncInfoId = -1;         // 新規個別同期に振る仮ID(負数)
    /**
     * Set only when the name field is clicked. For a new folder without a name, submit() refuses
     * to save unless this is true.
     */
    private boolean nameEdited = false;

    /**
     * The three DAOs are created in onCreate before refreshViews(), which already reads from
     * ownerStore and folderStore.
     */
    private AccountDao accountStore = null;
    private OwnerDao ownerStore = null;
    private FolderDao folderStore = null;

    /**
     * accountListView and accountAdapter are assigned only in the normal-drive branch of
     * refreshViews(). The sync list views are assigned for every type.
     */
    private RecyclerView accountListView = null;
    private ShareAccountAdapter accountAdapter = null;
    private ShareAccountDialog accountDialog = null;
    private RecyclerView syncInfoListView = null;
    private SyncInfoAdapter syncInfoAdapter = null;

    // リピート期間のミリ秒変換
    private long periodToMillis(String period) {
        // Maps a label back to milliseconds by comparing it with each period string resource.
        // Null, empty or unmatched text keeps the 14-day default. For example, the 30-day label
        // gives 30 × 86,400,000 = 2,592,000,000 ms.
        long millis = 14L * DateUtils.DAY_IN_MILLIS;
        if (period != null && period.length() > 0) {
            if (period.equals(getString(R.string.period_3d))) {
                millis = 3L * DateUtils.DAY_IN_MILLIS;
            } else
            if (period.equals(getString(R.string.period_7d))) {
                millis = 7L * DateUtils.DAY_IN_MILLIS;
            } else
            if (period.equals(getString(R.string.period_14d))) {
                millis = 14L * DateUtils.DAY_IN_MILLIS;
            } else
            if (period.equals(getString(R.string.period_30d))) {
                millis = 30L * DateUtils.DAY_IN_MILLIS;
            } else
            if (period.equals(getString(R.string.period_60d))) {
                millis = 60L * DateUtils.DAY_IN_MILLIS;
            } else
            if (period.equals(getString(R.string.period_90d))) {
                millis = 90L * DateUtils.DAY_IN_MILLIS;
            }
        }
        return millis;
    }
    /**
     * Rounds down to the largest listed period that is not above millis; for example 20 days shows
     * the 14-day label. Anything under 3 days shows 14 days and also resets folder.movePeriod, so
     * this needs folder to be non-null.
     */
    private String millisToPeriod(long millis) {
        // The thresholds are checked from the largest down, so the first match wins. For example,
        // 65 days matches the 60-day test before the 30-day one.
        String period = null;
        if (millis >= 90L * DateUtils.DAY_IN_MILLIS) {
            period = getString(R.string.period_90d);
        } else
        if (millis >= 60L * DateUtils.DAY_IN_MILLIS) {
            period = getString(R.string.period_60d);
        } else
        if (millis >= 30L * DateUtils.DAY_IN_MILLIS) {
            period = getString(R.string.period_30d);
        } else
        if (millis >= 14L * DateUtils.DAY_IN_MILLIS) {
            period = getString(R.string.period_14d);
        } else
        if (millis >= 7L * DateUtils.DAY_IN_MILLIS) {
            period = getString(R.string.period_7d);
        } else
        if (millis >= 3L * DateUtils.DAY_IN_MILLIS) {
            period = getString(R.string.period_3d);
        }
        // This is the one place where showing a period changes the stored value. It keeps the
        // label and movePeriod in agreement.
        if (period == null) {
            period = getString(R.string.period_14d);
            folder.movePeriod = 14L * DateUtils.DAY_IN_MILLIS;
        }
        return period;
    }

    // キーボードを隠す
    private void hideKeyboard(View v) {
        // The token of the passed view picks the window whose keyboard is hidden. HIDE_NOT_ALWAYS
        // leaves a keyboard open if it was shown with SHOW_FORCED.
        InputMethodManager inputMethodManager =
                (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    // フォルダ情報保存
    private boolean saveFolder(boolean shareDrive) {
        // Returns true only when a new folder row was inserted. It returns false when folderStore
        // is null, when the path or folder id is already registered, or when the drive record has
        // an empty fileId. Both branches read account.email, so loadAccount() must already have
        // set account.
        boolean done = false;
        if (folderStore != null) {
            if (!shareDrive) {
                // 普通？フォルダ登録処理
                if (folder.path == null || folder.path.isEmpty()) {
                    // A folder with no path gets one under the media root. For example, name
                    // "Trip" gives rootDir + "/Trip". This path is also what the registration
                    // check and the directory creation use.
                    folder.path = MediaUtils.rootDir + "/" + folder.name;
                }
                // 同一のフォルダが登録済みでなければ、フォルダ登録
                if (!folderStore.hasFolder(folder.path)) {
                    folder.owner = account.email;
                    folder.account = account.email;
                    folderStore.insertFolder(folder);
                    done = true;
                }

            } else {
                // 共有ドライブなら、登録済みのフォルダIDのメディアフォルダの情報を取得・設定
                if (!folderStore.hasFolderId(folder.folderId)) {
                    DriveDao driveStore = new DriveDao(this);
                    MediaItem mediaFolder = driveStore.getFileById(folder.folderId);
                    if (!mediaFolder.fileId.isEmpty()) {
                        folder.owner = mediaFolder.owner;
                        folder.account = account.email;
                        // The drive record's path is written only when it is empty, so a path that
                        // is already set is kept.
                        if (mediaFolder.path.isEmpty()) {
                            driveStore.updateFilePath(mediaFolder.fileId, folder.path);
                        }
                        folderStore.insertFolder(folder);
                        done = true;
                    }
                }
            }
            // The local directory is created only after a successful insert. mkdirs also creates
            // any missing parent directories.
            if (done) {
                // フォルダ生成
                File dir = new File(folder.path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            }
        }
        return done;
    }

    // ドライブ種別に合わせて各種ビューを更新
    private void updateDriveTypeViews(int driveType) {

        // ドライブ種別に合わせて、説明テキストイメージと説明テキストを変える
        TextView tvExplain = (TextView)findViewById(R.id.tvExplain);
        // Types 0 to 3 each pick a radio button, an image and an explanation text, and set three
        // visibility flags. Any other value, or a missing image or text view, leaves all three
        // flags false, so every optional section below is hidden.
        ImageView ivDriveType = (ImageView)findViewById(R.id.ivDriveType);
        boolean showCondition = false;                          // 転送条件レイアウトの表示有無
        boolean showPeriod = false;                             // リピート期間レイアウトの表示有無
        boolean showAccount = false;                            // 共有メールアカウント処理レイアウトの表示有無
        if (ivDriveType != null && tvExplain != null) {
            switch (driveType) {
                case 0:
                    // Checking the radio here keeps the selection right when this runs from
                    // refreshViews() on a saved type, not only after a click.
                    RadioButton rb = (RadioButton)findViewById(R.id.rbNomal);
                    if (rb != null) {
                        rb.setChecked(true);
                    }
                    ivDriveType.setImageResource(R.drawable.drive_nomal);
                    tvExplain.setText(R.string.nomal_explain);
                    showCondition = true;
                    break;

                case 1:
                    rb = (RadioButton)findViewById(R.id.rbShare);
                    if (rb != null) {
                        rb.setChecked(true);
                    }
                    ivDriveType.setImageResource(R.drawable.drive_share);
                    tvExplain.setText(R.string.share_explain);
                    // Only types 1 and 2 show the share-account section, which matches the types
                    // for which syncAccounts() keeps relations.
                    showAccount = true;
                    showCondition = true;
                    break;

                case 2:
                    rb = (RadioButton)findViewById(R.id.rbPublic);
                    if (rb != null) {
                        rb.setChecked(true);
                    }
                    ivDriveType.setImageResource(R.drawable.drive_public);
                    tvExplain.setText(R.string.public_explain);
                    showAccount = true;
                    showCondition = true;
                    break;

                case 3:
                    rb = (RadioButton)findViewById(R.id.rbSaveSpace);
                    if (rb != null) {
                        rb.setChecked(true);
                    }
                    ivDriveType.setImageResource(R.drawable.drive_save_space);
                    tvExplain.setText(R.string.save_space_explain);
                    showCondition = true;
                    // Only type 3 shows the repeat-period selector that edits folder.movePeriod.
                    showPeriod = true;
                    break;
            }
        }
        // 転送条件レイアウトが存在すれば更新
        View v = findViewById(R.id.layoutCondition);
        if (v != null) {
            if (showCondition) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }

        // リピート期間レイアウトが存在すれば更新
        v = findViewById(R.id.layoutPeriod);
        if (v != null) {
            if (showPeriod) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }

        // 共有メールアカウント処理レイアウトが存在すれば更新
        v = findViewById(R.id.layoutAccount);
        if (v != null) {
            if (showAccount) {
                // Visibility is changed only when it differs. The end state is the same as setting
                // it unconditionally.
                if (v.getVisibility() == View.GONE) {
                    v.setVisibility(View.VISIBLE);
                }
            } else {
                if (v.getVisibility() == View.VISIBLE) {
                    v.setVisibility(View.GONE);
                }
            }
        }
    }

    // 共有・公開ステータスに合わせて各種ビューを更新
    private void updateShareTypeViews(int driveType) {

        // 共有・公開ステータスに合わせて、説明テキストイメージと説明テキストを変える
        TextView tvExplain = (TextView)findViewById(R.id.tvShareExplain);
        // Only types 6 and 7 change the radio label, image and text. Whatever the type, the
        // condition section is shown and the period and account sections are hidden.
        ImageView ivShareType = (ImageView)findViewById(R.id.ivShareType);
        RadioButton rbFolder = (RadioButton)findViewById(R.id.rbShareType);
        if (ivShareType != null && tvExplain != null && rbFolder != null) {
            switch (driveType) {
                case 6:
                    rbFolder.setText(R.string.share_type);
                    ivShareType.setImageResource(R.drawable.drive_share_connect);
                    tvExplain.setText(R.string.share_connect_explain);
                    break;

                case 7:
                    rbFolder.setText(R.string.public_type);
                    ivShareType.setImageResource(R.drawable.drive_public_connect);
                    tvExplain.setText(R.string.public_connect_explain);
                    break;
            }
        }
        View v = findViewById(R.id.layoutCondition);            // 転送条件
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
        // リピート期間レイアウトは不許可
        v = findViewById(R.id.layoutPeriod);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        v = findViewById(R.id.layoutAccount);             // 共有アカウント
        if (v != null) {
            v.setVisibility(View.GONE);
        }
    }

    // 共有アカウント一覧のリスト表示領域の高さを更新
    private void updateAccountListHeight(int accountCnt) {
        // 共有アカウント一覧のリスト表示領域の高さを更新
        if (accountListView != null) {
            // The height is 55 dp per account for up to four accounts, and 220 dp (4 × 55) for
            // more. For example, 3 accounts at density 2.0 give 330 px, 6 accounts give 440 px,
            // and 0 accounts give 0.
            int height = 0;
            // 共有アカウント数に合わせて、リスト高さ調整
            if (accountCnt <= 4) {
                int itemHeight = 55;
                height += (int)(itemHeight * accountCnt * MediaUtils.density);
            } else {
                height += (int)(220 * MediaUtils.density);
            }
            // リスト高さ調整
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)accountListView.getLayoutParams();
            layoutParams.height = height;
            accountListView.setLayoutParams(layoutParams);

            // ビューを最下部までスクロール
            final ScrollView scrollView = (ScrollView)findViewById(R.id.scrollView);
            // The scroll to the bottom is deferred by 100 ms, so it runs after the height change
            // has been posted.
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            }, 100);
        }

        // 共有アカウント一覧リストの追加テキストの文言変更
        TextView tv = (TextView)findViewById(R.id.tvShareAccountAdd);
        // The link text switches between the add and change labels depending on whether any
        // account is listed.
        if (accountCnt > 0) {
            tv.setText(R.string.share_change);
        } else {
            tv.setText(R.string.share_add);
        }
        // Requires refreshViews() to have built accountAdapter and to have run in the normal-drive
        // branch. For type 6 or 7 the adapter stays null.
        accountAdapter.notifyDataSetChanged();
    }

    // 画面表示更新
    private void refreshViews() {

        // 通常/共有ドライブの場合の、見栄えに関する変更
        View layoutDrive = findViewById(R.id.layoutDrive);
        View layoutShare = findViewById(R.id.layoutShare);
        TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
        // Any type other than 6 or 7, including 5, takes the normal-drive layout.
        if (folder.type != 6 && folder.type != 7) {
            if (layoutDrive != null) {
                layoutDrive.setVisibility(View.VISIBLE);
            }
            if (layoutShare != null) {
                layoutShare.setVisibility(View.GONE);
            }
            if (tvTitle != null) {
                tvTitle.setText(R.string.title_folder_register);
            }
            ImageView ivFolderType = (ImageView)findViewById(R.id.ivFolderType);
            if (ivFolderType != null) {
                ivFolderType.setImageResource(R.drawable.type_folder);
            }
            RadioButton rbFolder = (RadioButton)findViewById(R.id.rbNomal);
            if (rbFolder != null) {
                // The tag holds the drive type that driveTypeClickListener writes into
                // folder.type.
                rbFolder.setTag(0);
                rbFolder.setOnClickListener(driveTypeClickListener);
            }
            rbFolder = (RadioButton)findViewById(R.id.rbShare);
            if (rbFolder != null) {
                rbFolder.setTag(1);
                rbFolder.setOnClickListener(driveTypeClickListener);
            }
            rbFolder = (RadioButton)findViewById(R.id.rbPublic);
            if (rbFolder != null) {
                rbFolder.setTag(2);
                rbFolder.setOnClickListener(driveTypeClickListener);
            }
            rbFolder = (RadioButton)findViewById(R.id.rbSaveSpace);
            if (rbFolder != null) {
                rbFolder.setTag(3);
                rbFolder.setOnClickListener(driveTypeClickListener);
            }
            // 説明部分のレイアウトを作成
            updateDriveTypeViews(folder.type);

            // フォルダに関連するアカウント(共有アカウント)一覧をデータベースから取得(全共有アカウントをフォルダに関連するものとしてチェック)
            ArrayList<ShareAccount> accountRecords = folderStore.getShareAccounts(folder);
            shareAccounts.clear();
            for (ShareAccount rec : accountRecords) {
                Owner owner = ownerStore.getOwner(rec.email);
                if (owner.email == null) {
                    owner.email = rec.email;
                }
                shareAccounts.add(owner);
            }
            // 共有アカウントのリスト表示の準備
            accountListView = (RecyclerView)findViewById(R.id.rvAccount);
            accountListView.setHasFixedSize(true);
            accountListView.setBackgroundResource(R.drawable.layout_background);
            final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setAutoMeasureEnabled(true);
            accountListView.setLayoutManager(layoutManager);

            // 共有アカウントのリスト表示
            accountAdapter = new ShareAccountAdapter(folderStore, shareAccounts, 1, folder.path);
            accountListView.setAdapter(accountAdapter);
            // リスト表示部分の高さを更新
            updateAccountListHeight(shareAccounts.size());

            // 共有アカウント追加リンク
            TextView tv = (TextView)findViewById(R.id.tvShareAccountAdd);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 共有アカウント選択ダイアログ生成・表示
                    accountDialog = new ShareAccountDialog(RegisterActivity.this);
                    accountDialog.show();
                }
            });

        } else {
            // 公開・共有ドライブの場合の、見栄えに関する変更
            if (layoutDrive != null) {
                layoutDrive.setVisibility(View.GONE);
            }
            if (layoutShare != null) {
                layoutShare.setVisibility(View.VISIBLE);
            }
            // タイトル設定
            if (tvTitle != null) {
                if (folder.type == 6) {
                    tvTitle.setText(R.string.title_share_register);
                } else {
                    tvTitle.setText(R.string.title_public_register);
                }
            }
            // 説明部分のレイアウトを作成
            updateShareTypeViews(folder.type);
        }
        // 個別同期のリストを取得し、リスト表示の準備
        if (folder.path != null && !folder.path.isEmpty()) {
            syncInfos = folderStore.getSyncInfos(folder.path, folder.account);
        } else {
            syncInfos = new ArrayList<>();
        }
        // 個別同期リストのリスト表示の準備
        syncInfoListView = (RecyclerView)findViewById(R.id.rvSyncInfo);
        syncInfoListView.setHasFixedSize(true);
        syncInfoListView.setBackgroundResource(R.drawable.layout_background);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setAutoMeasureEnabled(true);
        syncInfoListView.setLayoutManager(layoutManager);
        // 個別同期リストのリスト表示
        syncInfoAdapter = new SyncInfoAdapter(syncInfos, RegisterActivity.this);
        syncInfoListView.setAdapter(syncInfoAdapter);
    }

    // どのアカウントでログインするか情報表示
    private void loadAccount() {
        // The folder's own account is used when set. Otherwise the email under "default_account"
        // in MediaUtils preferences is looked up.
        if (folder.account != null && !folder.account.isEmpty()) {
            account = accountStore.getAccount(folder.account);
        } else {
            SharedPreferences pref = MediaUtils.getPrefs(this);
            String email = pref.getString("default_account", null);
            account = accountStore.getAccount(email);
        }

        // The account can be changed only while registering a new folder of a type other than 5, 6
        // or 7. In every other case the whole connect-account section is hidden.
        if (isNewFolder && folder.type != 6 && folder.type != 7 && folder.type != 5) {
            TextView tvAccountChange = (TextView) findViewById(R.id.tvAccountChange);
            tvAccountChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(RegisterActivity.this, SetupActivity.class);
                    intent.putExtra("email", "");
                    // Request code 10001 is handled in onActivityResult, which reloads account
                    // from SetupActivity.accountEmail.
                    startActivityForResult(intent, 10001);
                }
            });
            showAccountInfo();
        } else {
            View layoutAccount = findViewById(R.id.layoutConnectAccount);
            layoutAccount.setVisibility(View.GONE);
        }

    }

    // ログイン中のアカウント情報表示
    private void showAccountInfo() {
        // Loads the photo of the current account into the avatar view and shows its name. A null
        // name is shown as empty text.
        ImageView ivAccountPhoto = (ImageView) findViewById(R.id.ivAccountPhoto);
        MediaUtils util = new MediaUtils();
        util.loadThumbnail(ivAccountPhoto, account.photo, account.email);

        TextView tvAccountName = (TextView) findViewById(R.id.tvAccountName);
        if (account.name == null) {
            tvAccountName.setText("");
        } else {
            tvAccountName.setText(account.name);
        }
    }

    // フォルダ・アカウント情報のデータベース登録・更新
    private boolean submit() {
        // Returns true only when something was written. The done button then leaves with
        // onBackPressed(), so a false result keeps the screen open with a snackbar.
        boolean done = false;
        View layout = findViewById(R.id.layout);
        if (layout == null) {
            return false;
        }

        if (isNewFolder) {
            // 新規フォルダ登録
            if (folder.name == null || folder.name.isEmpty()) {
                EditText etName = (EditText)findViewById(R.id.etName);
                String name = null;
                if (etName != null) {
                    name = etName.getText().toString();
                }
                if (!nameEdited || name == null || name.length() <= 0) {
                    Snackbar.make(layout, R.string.folder_input, Snackbar.LENGTH_LONG).show();
                    return false;
                }
                folder.name = name;
                done = saveFolder(false);
                if (!done) {
                    // The name is cleared again after a failed save, so the next press re-reads
                    // the field and stays in this branch.
                    folder.name = "";
                    Snackbar.make(layout, R.string.folder_input_retry, Snackbar.LENGTH_LONG).show();
                    return false;
                }

            } else {
                // フォルダ名指定済みの登録
                if (folder.type == 6 || folder.type == 7) {
                    // Named share or public folders (types 6 and 7) are saved through the
                    // folder-id branch of saveFolder. Every other type uses the path branch.
                    done = saveFolder(true);
                } else {
                    done = saveFolder(false);
                }
                if (!done) {
                    Snackbar.make(layout, R.string.folder_error, Snackbar.LENGTH_LONG).show();
                    return false;
                }
            }
            // フォルダ登録できたら、結果を設定
            if (done) {
                // The result extras go onto the intent that launched this activity, and that
                // intent is returned. syncAccounts() runs before syncSyncInfos(), and both rely on
                // the folder.path that saveFolder() may just have built.
                Intent intent = getIntent();
                if (syncAccounts()) {
                    intent.putExtra("request_share_account", true);
                }
                boolean update = syncSyncInfos();
                intent.putExtra("updated_sync_info", update);
                intent.putExtra("folder_path", folder.path);
                setResult(RESULT_OK, intent);
            }

        } else {
            // フォルダ情報更新
            if (!folder.account.equals(account.email)) {
                folder.account = account.email;
                if (folder.type != 6 && folder.type != 7) {
                    folder.owner = account.email;
                }
            }
            folderStore.updateFolder(folder);

            // 結果を設定
            Intent intent = getIntent();
            if (syncAccounts()) {
                intent.putExtra("request_share_account", true);
            }
            boolean update = syncSyncInfos();
            intent.putExtra("updated_sync_info", update);
            intent.putExtra("folder_path", folder.path);
            setResult(RESULT_OK, intent);
            // Updating an existing folder always reports success, whether or not any field
            // changed.
            done = true;
        }

        return done;
    }

    // 個別同期の同期処理
    private boolean syncSyncInfos() {
        // Diffs the working list against the rows stored for this path and account, matching by
        // id. For example, working ids {4, -1} against stored ids {4, 5}: 4 is updated only if its
        // schedule differs, -1 is inserted and 5 is deleted, and the result is true.
        boolean changed = false;
        // 登録済の個別同期をデータベースから読み直して比較する
        ArrayList<SyncSchedule> readSyncInfos = folderStore.getSyncInfos(folder.path, folder.account);
        for (SyncSchedule syncInfo: syncInfos) {
            boolean found = false;
            for (SyncSchedule readInfo: readSyncInfos) {
                if (readInfo.id == syncInfo.id) {
                    // 既登録済の個別同期が存在するなら、それの内容を書き換え
                    if (!syncInfo.sameSchedule(readInfo)) {
                        folderStore.updateSyncInfo(syncInfo);           // 個別同期の登録・更新
                        changed = true;
                    }
                    found = true;
                    break;
                }
            }
            if (!found) {
                // 未登録の個別同期なら新規登録
                if (syncInfo.folderPath == null || syncInfo.folderPath.isEmpty()) {
                    syncInfo.folderPath = folder.path;
                }
                // Temporary negative ids never match a stored row, so these entries always take
                // the insert path.
                folderStore.insertSyncInfo(syncInfo);           // 個別同期の登録・更新
                changed = true;
            }
        }
        // 個別同期に不要なものがあれば削除
        for (SyncSchedule readInfo: readSyncInfos) {
            boolean found = false;
            for (SyncSchedule syncInfo: syncInfos) {
                if (readInfo.id == syncInfo.id) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                folderStore.deleteSyncInfo(readInfo);           // 個別同期の削除
                changed = true;
            }
        }
        return changed;
    }

    // フォルダに関連する共有アカウントの共同処理
    private boolean syncAccounts() {
        // Returns whether the caller should set "request_share_account". The stored relations are
        // read once, and both diff loops use that snapshot.
        boolean changed = false;
        ArrayList<ShareAccount> accountRecords = folderStore.getShareAccounts(folder);
        if (originalDriveType != folder.type) {                                    // ドライブの種別が変わった?
            if ((accountRecords.size() > 0 || shareAccounts.size() > 0)) {          // 登録済共有アカウント or 処理中共有アカウントが存在する?
                // A type change counts only if shared (1) or public (2) is on either side and
                // there are accounts involved.
                if (originalDriveType == 2                                          // 変更前が公開?
                        || originalDriveType == 1                                   // 変更前が共有?
                        || folder.type == 2                                        // 変更後が公開?
                        || folder.type == 1) {                                     // 変更後が共有?
                    changed = true;
                }
            }
        }
        // 公開・共有ドライブなら、関連付けていた共有アカウントの登録処理
        if (folder.type == 2 || folder.type == 1) {
            // 共有ドライブとフォルダの登録
            for (Owner user : shareAccounts) {
                boolean existing = false;
                for (ShareAccount rec: accountRecords) {
                    // Relations are matched on the email against the rows read before this
                    // loop.
                    if (rec.email.equals(user.email)) {
                        existing = true;
                        break;
                    }
                }
                if (!existing) {
                    // A new relation is stored with an empty second field and an added count of 0.
                    // The final check in this method treats that as still pending.
                    ShareAccount newRec = new ShareAccount(user.email, "", folder.folderId, folder.path, 0);
                    folderStore.insertShareAccount(newRec);                                 // アカウント - フォルダ関係の登録
                    changed = true;
                }
            }
            // 同期対象を外した共有アカウントを削除
            for (ShareAccount rec: accountRecords) {
                // Reverse pass: stored relations whose email is no longer in the working list are
                // deleted.
                boolean existing = false;
                for (Owner user : shareAccounts) {
                    if (user.email.equals(rec.email)) {
                        existing = true;
                        break;
                    }
                }
                if (!existing) {
                    folderStore.deleteShareAccount(rec);            // アカウント - フォルダ関係の削除
                    changed = true;
                }
            }
        } else {
            // 公開・共有ドライブでないなら、関連付けていた共有アカウントの登録削除処理
            if (accountRecords.size() > 0) {
                // For every other type all stored relations are removed, and one or more removals
                // count as a change.
                for (ShareAccount rec: accountRecords) {
                    folderStore.deleteShareAccount(rec);            // アカウント - フォルダ関係の削除
                }
                changed = true;
            }
        }

        // 変更が無くても、カウント0のアカウント - フォルダ関係が残っていれば要求する
        if (!changed) {
            // The relations are re-read after any inserts. For example, with type 1 unchanged and
            // the same single account stored with added 1, this returns false. If that row's added
            // were 0, it would return true.
            accountRecords = folderStore.getShareAccounts(folder);
            for (ShareAccount rec: accountRecords) {
                if (rec.added == 0) {
                    return true;
                }
            }
        }
        return changed;
    }

    // ドライブボタンクリックイベント定義
    private View.OnClickListener driveTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int tag = (int)v.getTag();              // ドライブ種別
            folder.type = tag;
            hideKeyboard(v);
            if (folder.type == 6 || folder.type == 7) {
                updateShareTypeViews(folder.type);
            } else {
                updateDriveTypeViews(folder.type);
            }
        }
    };

    /**
     * Opens the schedule editor on an existing entry with "is_new" false. The edited or deleted
     * entry comes back under request code 10000.
     */
    @Override
    public void onItemClick(SyncSchedule info) {
        Intent intent = new Intent(this, SyncTimeActivity.class);
        intent.putExtra("is_new", false);
        intent.putExtra("sync_info", info);
        startActivityForResult(intent, 10000);
    }

    // 別のアクティビティーからの処理結果を受け取った時の動作
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 10001 reloads the account chosen in SetupActivity. Request 10000 applies an
        // edited, deleted or new schedule to syncInfos only, and nothing reaches the database
        // until submit().
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10001:
                if (resultCode == RESULT_OK) {
                    account = accountStore.getAccount(SetupActivity.accountEmail);
                    showAccountInfo();
                }
                break;

            case 10000:
                if (resultCode == RESULT_OK) {
                    SyncSchedule syncInfo = (SyncSchedule)data.getSerializableExtra("sync_info");
                    boolean isSyncInfoNew = data.getBooleanExtra("is_new", false);
                    if (!isSyncInfoNew) {
                        for (SyncSchedule info : syncInfos) {
                            // Entries are matched by id. The loop breaks right after remove(), so
                            // iteration never continues over the changed list.
                            if (info.id == syncInfo.id) {
                                boolean isDelete = data.getBooleanExtra("is_delete", false);
                                if (isDelete) {
                                    syncInfos.remove(info);
                                } else {
                                    info.copyFrom(syncInfo);
                                }
                                break;
                            }
                        }
                    } else {
                        // 新規個別同期には仮の負数IDを振る
                        syncInfo.id = newSyncInfoId;
                        syncInfos.add(syncInfo);
                        newSyncInfoId--;
                    }
                    if (syncInfoListView != null) {
                        // The adapter gets the same list object again, so its rows show the
                        // change.
                        syncInfoAdapter.setItems(syncInfos);
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of steps matters. The DAOs exist before refreshViews(), originalDriveType is
        // taken before any click can change folder.type, the period label is set before
        // loadAccount(), and loadAccount() runs last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        accountStore = new AccountDao(this);
        ownerStore = new OwnerDao(this);
        folderStore = new FolderDao(this);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing "is_new" extra counts as a new folder.
            isNewFolder = intent.getBooleanExtra("is_new", true);
            folder = (Folder)intent.getSerializableExtra("folder");
        }
        // Both getSerializableExtra("folder") and the intent must be present, since folder is
        // dereferenced from here on.
        originalDriveType = folder.type;

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null) {
            // ActionBar を Toolbar で作ったやつに変更
            // これ以降 ActionBar → Toolbar になる
            setSupportActionBar(toolbar);

            // Toolbar のタイトルを設定
            toolbar.setTitle(getIntent().getAction());
            // Toolbar に戻るボタンを表示する
            toolbar.setNavigationIcon(R.drawable.ic_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        refreshViews();

        // フォルダ登録完了ボタン
        Button btDone = (Button)findViewById(R.id.btDone);
        if (btDone != null) {
            btDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A layout without the name field ignores the button entirely.
                    EditText etName = (EditText)findViewById(R.id.etName);
                    if (etName == null) {
                        return;
                    }
                    if (submit()) {
                        onBackPressed();
                    }
                }
            });
        }
        // フォルダ名指定入力
        final EditText editText = (EditText)findViewById(R.id.etName);
        if (editText != null) {
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the field clears it when it still shows the folder_input prompt
                    // text, and marks the name as edited for submit().
                    String storedName = editText.getText().toString();
                    if (storedName.equals(v.getResources().getString(R.string.folder_input))) {
                        editText.setText("");
                    }
                    nameEdited = true;
                }
            });
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean done = false;
                    // Done or Next hides the keyboard and consumes the action. Other actions are
                    // left to the default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        hideKeyboard(editText);
                        done = true;
                    }
                    return done;
                }
            });
            // A folder that already has a name shows it read-only, and submit() then takes the
            // named branch.
            if (folder.name != null && folder.name.length() > 0) {
                editText.setText(folder.name);
                editText.setEnabled(false);
            }
        }
        // 個別同期追加
        TextView tvSyncInfoAdd = (TextView)findViewById(R.id.tvSyncInfoAdd);            // 個別同期追加
        if (tvSyncInfoAdd != null) {
            tvSyncInfoAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(RegisterActivity.this, SyncTimeActivity.class);
                    // The editor gets the folder's account and path. For a new unsaved folder the
                    // path may still be null.
                    intent.putExtra("is_new", true);
                    intent.putExtra("email", folder.account);
                    intent.putExtra("path",  folder.path);
                    startActivityForResult(intent, 10000);
                }
            });
        }
        // リピート期間選択
        final TextView periodView = (TextView)findViewById(R.id.btPeriod);
        if (periodView != null) {
            // Runs before loadAccount(), and may reset folder.movePeriod to 14 days.
            periodView.setText(millisToPeriod(folder.movePeriod));
            periodView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(RegisterActivity.this, periodView);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.popup_menu_period, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            CharSequence title = menuItem.getTitle();
                            periodView.setText(title);
                            folder.movePeriod = periodToMillis(title.toString());
                            return false;
                        }
                    });
                    popup.show();
                }
            });
        }

        // ログイン中アカウント情報表示
        loadAccount();

    }

    // 共有・公開アカウント選択ダイアログ
    public class ShareAccountDialog extends Dialog {
        private Context context = null;
        private ArrayList<Owner> candidateAccounts = null;
        private ShareAccountAdapter candidateAdapter = null;
        private int emailServerRadioId = R.id.rbGoogle;

        /**
         * Builds the candidate list in this order: all stored owners, then the app's accounts
         * merged with false, then the signed-in account removed by email, then the current
         * shareAccounts merged with true.
         */
        ShareAccountDialog(Context context) {
            super(context);
            this.context = context;
            // 共有アカウント候補作成
            candidateAccounts = ownerStore.getOwners();
            Owner.mergeChecked(accountStore.listAccounts(), candidateAccounts, false);
            Owner.removeByEmail(account.email, candidateAccounts);
            Owner.mergeChecked(shareAccounts, candidateAccounts, true);
        }

        // ダイアログ内のレイアウト定義・生成等
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_share_account);
            Window window = getWindow();
            if (window != null) {
                // The dialog is centred, as wide as the screen in pixels, and dims the activity
                // behind it.
                DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
                window.setGravity(Gravity.CENTER);
                WindowManager.LayoutParams layout = window.getAttributes();
                layout.width = metrics.widthPixels;
                layout.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                window.setAttributes(layout);
            }
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clears the activity's reference on any dismissal, whether by OK, cancel or
                    // back.
                    accountDialog = null;
                }
            });
            // 共有アカウント候補リスト表示準備
            RecyclerView accountRv = (RecyclerView)findViewById(R.id.rvAccount);
            if (accountRv != null) {
                accountRv.setHasFixedSize(true);
                final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                layoutManager.setAutoMeasureEnabled(true);
                accountRv.setLayoutManager(layoutManager);
                // 共有アカウント候補リスト表示
                candidateAdapter = new ShareAccountAdapter(folderStore, candidateAccounts, 0, folder.path);
                accountRv.setAdapter(candidateAdapter);
            }

            // OKボタン
            TextView tvOk = (TextView)findViewById(R.id.tvOk);
            tvOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // フォルダに関連する共有アカウントリストの管理
                    for (Owner item : candidateAccounts) {
                        Owner found = Owner.findByEmail(item, shareAccounts);
                        if (item.checked) {
                            if (found == null) {
                                shareAccounts.add(item);
                                // ダイアログを閉じずに共有アカウント一覧のリスト定義領域の高さを更新
                                updateAccountListHeight(shareAccounts.size());
                            }
                        } else {
                            if (found != null) {
                                shareAccounts.remove(found);
                                // ダイアログを閉じずに共有アカウント一覧のリスト定義領域の高さを更新
                                updateAccountListHeight(shareAccounts.size());
                            }
                        }
                    }
                    dismiss();
                }
            });
            // キャンセルボタン
            TextView tvCancel = (TextView)findViewById(R.id.tvCancel);
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // 候補アカウント追加処理
            TextView tvConfirm = (TextView)findViewById(R.id.tvConfirm);
            tvConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 入力されたアカウントを候補に追加
                    EditText etEmail = (EditText) findViewById(R.id.etEmail);
                    if (etEmail != null) {
                        String email = etEmail.getText().toString();
                        if (!email.isEmpty()) {
                            // With the Google option selected, the default_email_account_dlg
                            // string is appended to the typed text. The direct option uses the
                            // text as entered.
                            if (emailServerRadioId == R.id.rbGoogle) {
                                email += getString(R.string.default_email_account_dlg);
                            }
                            // The new candidate starts checked, so OK adds it to shareAccounts. An
                            // email already among the candidates is refused with a toast.
                            Owner newAccount = new Owner(email, null, null, true);
                            Owner sameItem = Owner.findByEmail(newAccount, candidateAccounts);
                            if (sameItem == null) {
                                candidateAccounts.add(newAccount);
                                candidateAdapter.notifyDataSetChanged();
                                etEmail.getText().clear();
                                hideKeyboard(v);
                            } else {
                                Toast.makeText(RegisterActivity.this, R.string.account_same_warning, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(RegisterActivity.this, R.string.input_retry_error_account_dlg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            // メールサーバー選択
            final View layoutServer = findViewById(R.id.layoutEmailServer);
            layoutServer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View targetView) {
                    // The tapped row's screen y coordinate is passed so the server dialog opens
                    // level with it.
                    int[] coords = new int[2];
                    targetView.getLocationOnScreen(coords);
                    new EmailServerDialog(RegisterActivity.this, emailServerRadioId, coords[1], new OnServerSelectedListener() {
                        @Override
                        public void onServerSelected(int radioId) {
                            emailServerRadioId = radioId;
                            TextView tvEmailServer = (TextView)findViewById(R.id.tvEmailServer);
                            if (emailServerRadioId == R.id.rbGoogle) {
                                tvEmailServer.setText(R.string.default_email_account_dlg);
                            } else {
                                tvEmailServer.setText(R.string.direct_account_dlg);
                            }
                        }
                    }).show();
                }
            });
        }
    }

    // メールサーバー選択ダイアログ
    public interface OnServerSelectedListener {
        void onServerSelected(int radioId);
    }
    /**
     * A small picker placed at the top-end corner and moved down by yOffset. It pre-checks the
     * current option, and a click on either radio reports that view's id and closes the picker.
     */
    public class EmailServerDialog extends Dialog implements View.OnClickListener {
        private int selectedRadioId = 0;
        private int yOffset = 0;
        private OnServerSelectedListener listener = null;

        EmailServerDialog(Context context, int selectedRadioId, int yOffset, OnServerSelectedListener listener) {
            super(context);
            this.selectedRadioId = selectedRadioId;
            this.yOffset = yOffset;
            this.listener = listener;
        }
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_email_server);
            RadioButton rb = (RadioButton)findViewById(R.id.rbGoogle);
            rb.setOnClickListener(this);
            rb = (RadioButton)findViewById(R.id.rbDirect);
            rb.setOnClickListener(this);
            Window window = getWindow();
            if (window != null) {
                window.setGravity(Gravity.TOP | Gravity.END);
                WindowManager.LayoutParams layout = window.getAttributes();
                // The offset is added to whatever y the window attributes already hold.
                layout.y += yOffset;
                window.setAttributes(layout);
            }
            checkSelectedServer();
        }

        @Override
        public void onClick(View v) {
            // Without a listener a click neither reports nor dismisses.
            if (listener != null) {
                listener.onServerSelected(v.getId());
                dismiss();
            }
        }

        private void checkSelectedServer() {
            // When the stored id is not in this layout, findViewById returns null and nothing is
            // checked.
            RadioButton rb = (RadioButton)findViewById(selectedRadioId);
            if (rb != null) {
                rb.setChecked(true);
            }
        }
    }
}
