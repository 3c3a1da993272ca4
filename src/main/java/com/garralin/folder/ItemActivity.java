/*
 * Shows one stored folder record as a scrollable list of its local files and Drive entries, and
 * starts downloads, uploads and retries for them. onCreate asks for storage read permission, and
 * only once it is granted does loadFolder run. loadFolder reads the Folder named by the intent's
 * folder_path, builds the BroadcastReceiver, wires the swipe flipper, sort icon and add button,
 * and calls refreshFolder, which re-reads the records and passes a freshly scanned MediaList to
 * ItemAdapter through refreshList. Transfers go as DriveTask objects to ServiceRequest through
 * startService, and their progress and outcome come back as broadcasts that the receiver,
 * registered in onResume and removed in onPause, routes to handleFileStateUpdate,
 * handleRequestDone or refreshFolder. folder, currentItem and folderStep track the position as
 * onItemClick walks into and out of subfolders, and the static selectedItem keeps a copy of the
 * tapped item so onActivityResult can still act on it after MoreActivity returns.
 */
package com.garralin.folder;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdView;
import com.garralin.folder.Utils.ImageLoadTask;
import com.garralin.folder.Utils.Logger;
import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.Utils.NetworkChecker;
import com.garralin.folder.Utils.PermissionRequest;
import com.garralin.folder.adapter.ItemAdapter;
import com.garralin.folder.database.DriveDao;
import com.garralin.folder.database.FolderDao;
import com.garralin.folder.database.Owner;
import com.garralin.folder.database.MediaItem;
import com.garralin.folder.database.MediaList;
import com.garralin.folder.database.OwnerDao;
import com.garralin.folder.database.Folder;
import com.garralin.folder.drive.DriveBase;
import com.garralin.folder.drive.DriveTask;
import com.garralin.folder.drive.FileDownloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

/**
 * 로컬 및 구글드라이브 폴더의 내용을 표시하는 액티비티
 */

public class ItemActivity extends AppCompatActivity implements ItemAdapter.ItemActionListener {

    //더보기 메뉴 및 재시도 처리 시 선택된 항목의 복사본
    private static MediaItem selectedItem = new MediaItem();
    /**
     * Assigned only when refreshList builds the adapter for the first time, and used afterwards to
     * scroll to a newly created folder.
     */
    private RecyclerView recyclerView;
    /**
     * Paused, resumed and destroyed together with the activity lifecycle in onPause, onResume and
     * onDestroy.
     */
    private AdView adView;

    //Request 종료시 알림을 받기위한 Receiver
    private BroadcastReceiver receiver = null;
    //현재 표시 중인 폴더 정보
    private Folder folder = null;
    //mediaItem 표시에 사용하는 어댑터
    private ItemAdapter adapter = null;
    //폴더 정보 DB 접근용 Store
    private FolderDao folderStore = null;

    /**
     * Shared helper instance used for ads, size formatting, thumbnail cropping, parent paths,
     * creating the recording file and opening files in other apps.
     */
    private MediaUtils appUtils = new MediaUtils();

    //mediaItem 처리 관련한 request 종류
    public final int requestMore = 10;
    /**
     * These request codes are final fields with constant initializers, which makes them constant
     * variables, so onActivityResult can use them directly as case labels.
     */
    public final int requestAdd = 11;
    public final int requestRecord = 12;

    //정렬 대화상자로부터 값을 받기위한 변수및 대화상자
    private int sortMode = 0;
    /**
     * Created lazily on the first click of the sort icon and then reused, so its own sortMode and
     * radio buttons persist between showings.
     */
    private SortDialog sortDialog = null;
    /**
     * Non-null only while a download dialog is on screen; during that time handleFileStateUpdate
     * sends progress to the dialog instead of the adapter, and the dialog's dismiss listener sets
     * this back to null.
     */
    private DownloadDialog downloadDialog = null;

    /**
     * Holds the pages that horizontal swipes move between; flipTouchListener and loadFolder both
     * change the displayed child.
     */
    private ViewFlipper flipper = null;
    //현재 표시 중인 폴더 항목과 폴더 안의 파일 목록
    private MediaItem currentItem = null;
    /**
     * Filled once in loadFolder from the root of the folder record and read only by
     * refreshShareInfo to total the sizes of synced items; onResume does not rescan it.
     */
    private MediaList itemList = new MediaList();

    //현재 위치한 폴더 depth
    private int folderStep = 0;
    /**
     * Read from the folder_depth preference with a default of 3; refreshList passes true as the
     * last scan argument only while folderStep is below this limit.
     */
    private int folderDepthLimit;

    //권한 요청 및 응답에 사용된 변수
    PermissionRequest.PermissionCallback permissionCallback = new PermissionRequest.PermissionCallback() {
        // loadFolder runs only after the permission is granted, so folder, folderStore, receiver
        // and the list all stay unset until then.
        public void onGranted() { loadFolder(); }
        // The activity is finished only when READ_EXTERNAL_STORAGE is among the denied
        // permissions; any other denied permission is ignored.
        public void onDenied(ArrayList<String> deniedList) {
            for(String deniedPermission : deniedList) {
                if (deniedPermission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Toast.makeText(ItemActivity.this, R.string.folder_permission_request, Toast.LENGTH_LONG).show();
                    ItemActivity.this.finish();
                }
            }
        }
    };

    /**
     * X positions of the most recent down and up events, kept between calls because a swipe spans
     * several touch events.
     */
    float touchDownX;
    float touchUpX;

    //녹음 액티비티에 넘겨준 녹음 파일
    private File recordFile = null;

    /**
     * Compares the X position at down with the one at up or cancel: for example, down at 300 and
     * up at 120 is a left swipe and shows the next page, while up at 450 shows the previous one.
     * An equal X, such as a plain tap, changes nothing.
     */
    View.OnTouchListener flipTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent event) {
            boolean changed = false;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchDownX = event.getX();
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                touchUpX = event.getX();

                // on swipe left
                if (touchUpX < touchDownX) {
                    flipper.setInAnimation(AnimationUtils.loadAnimation(ItemActivity.this, R.anim.push_left_in));
                    flipper.setOutAnimation(AnimationUtils.loadAnimation(ItemActivity.this, R.anim.push_left_out));
                    flipper.showNext();
                    changed = true;
                }

                // on swipe right
                if (touchUpX > touchDownX) {
                    flipper.setInAnimation(AnimationUtils.loadAnimation(ItemActivity.this, R.anim.push_right_in));
                    flipper.setOutAnimation(AnimationUtils.loadAnimation(ItemActivity.this, R.anim.push_right_out));
                    flipper.showPrevious();
                    changed = true;
                }

                // After a page change the indicator image follows the parity of the shown child:
                // even children show select1 and odd children show select2, matching the select2
                // image loadFolder sets when it opens on the other page.
                ImageView selectImage = (ImageView) findViewById(R.id.ivSelect);
                if (changed && selectImage != null ) {
                    int imgId = 0;
                    switch(flipper.getDisplayedChild() % 2) {
                        case 0 : imgId = R.drawable.select1; break;
                        case 1 : imgId = R.drawable.select2; break;
                    }
                    if (imgId != 0) {
                        selectImage.setImageResource(imgId);
                    }
                }
            }

            // Returning true consumes ACTION_DOWN as well, which Android requires before it keeps
            // sending the later ACTION_UP or ACTION_CANCEL that the swipe test reads.
            return true;
        }
    };

    /**
     * 요청 처리 완료 이벤트를 받은 후 처리하는 루틴
     * 파일 목록을 보여주는 화면에서는 요청 결과를 표시하기 위해 이 처리가 반드시 필요함.
     */
    private void handleRequestDone(
            final int result,
            final DriveTask request,
            final DriveTask.TaskResult data) {
        // Called from the receiver for each REQUEST_DONE broadcast, with the DriveTask that was
        // sent to ServiceRequest and the optional TaskResult that describes any error.
        Logger.logInfo(LOG_TAG, "onRequestDone : Request 처리 결과 result = "
                + result + ", 요청 type = " + request.type);
        // A result of 1 means success. Type 1 is a download and type 2 is an upload, matching the
        // DriveTask types created in this class; after a Drive delete (3) or rename (10) the list
        // is read again.
        if (result == 1) {

            switch (request.type) {
                case 1:
                    // A finished download redraws only the row whose id matches the task's
                    // remoteId; the whole list is not rescanned.
                    if (adapter != null) {
                        adapter.updateItem(request.remoteId);
                    }
                    break;
                case 2:
                    // After an upload, a folder with no folder id is reloaded by path so that it
                    // picks up the id assigned to it.
                    if (folder.folderId.isEmpty()) folder = folderStore.getFolderByPath(folder.path);
                    if (adapter != null) {
                        adapter.updateItem(request.remoteId);
                    }
                    break;
                case 3:
                case 10:
                    refreshFolder();
                    break;
                default:
                    break;
            }
        } else {
            // Result 7 gets its own toast and ignores data; every other failure that carries a
            // TaskResult is described by showErrorToast from its cancelled flag and exception.
            if (result == 7) {
                Toast.makeText(this, R.string.error_max_request, Toast.LENGTH_LONG).show();
            } else if (data != null)
                showErrorToast(data.cancelled, data.error);

            // For every failure except result 5, the row named by remoteId is redrawn so its
            // transfer state no longer shows the request as running; tasks without a remoteId are
            // skipped.
            if (result != 5) {
                if (adapter != null && request.remoteId != null)
                    adapter.updateItem(request.remoteId);
            }
        }

    }

    //다운로드 상태 표시를 위해 어댑터에 상태 값을 보냄.
    private void sendDownloadState(MediaItem item, final String localPath)
    {
        // The extras are written onto the activity's own launch intent, which is then handed to
        // the adapter as if it were a state broadcast, so these keys stay on getIntent()
        // afterwards. loadFolder reads only folder_path, which is never overwritten here. State 3
        // with size -1 marks a download that has not written anything yet.
        final Intent intent = getIntent();
        intent.putExtra("id", item.fileId);
        intent.putExtra("state", 3);
        intent.putExtra("name", item.name);
        intent.putExtra("path", localPath);
        intent.putExtra("total_size", item.size);
        intent.putExtra("size", -1L);
        adapter.onTransferUpdate(intent);
    }

    /**
     * Rescans currentItem on every call. The first call, when no adapter exists yet, sets up the
     * RecyclerView and creates ItemAdapter; later calls only pass the new list, location and sort
     * mode to adapter.setFolder, so location matters only in that branch.
     */
    private void refreshList(String location) {
        MediaList mediaList = new MediaList();
        if (folderStep < folderDepthLimit) {
            // With a limit of 3, for example, steps 0 to 2 scan with true and step 3 or deeper
            // scans with false; the owner, folder id and path come from the folder record and the
            // item being shown.
            mediaList.scanFolderDepth(this, folder.owner, currentItem.fileId, currentItem.path, -1, folderStep, true);
        } else {
            mediaList.scanFolderDepth(this, folder.owner, currentItem.fileId, currentItem.path, -1, folderStep, false);
        }
        if (adapter == null) {
            recyclerView = (RecyclerView) findViewById(R.id.rvItem);

            if (recyclerView != null) {
                recyclerView.setHasFixedSize(true);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                layoutManager.setAutoMeasureEnabled(true);
                recyclerView.setLayoutManager(layoutManager);
                adapter = new ItemAdapter(getBaseContext(), folder, mediaList, this, sortMode, -1, folderStep);
                recyclerView.setAdapter(adapter);

                // Turning off change animations stops rows from cross-fading each time a transfer
                // update or updateItem rebinds them.
                final RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
                if (itemAnimator instanceof SimpleItemAnimator) {
                    ((SimpleItemAnimator)itemAnimator).setSupportsChangeAnimations(false);
                }

                adapter.notifyDataSetChanged();
            }
        } else {
            adapter.setFolder(location, mediaList, sortMode, -1, folderStep);
        }
    }

    /**
     * Runs only when NetworkChecker reports a connection allowed by the settings. The row is
     * marked as downloading first, then a type 1 DriveTask with the account, Drive file id and
     * target local directory is sent to ServiceRequest, and its outcome returns later as a
     * REQUEST_DONE broadcast.
     */
    private void startDownload(MediaItem item, final String localPath) {
        final NetworkChecker checker = new NetworkChecker(this);
        final boolean isConnected = checker.isConnectedWithSettings();
        if (isConnected) {
            Logger.logInfo(LOG_TAG, "다운로드 요청 : " + item.name);

            sendDownloadState(item, localPath);

            DriveTask request = new DriveTask(
                    1, folder.account, item.fileId, localPath);

            final Intent serviceIntent = new Intent(this, ServiceRequest.class);
            serviceIntent.setAction("com.garralin.folder.REQUEST");
            serviceIntent.putExtra("request", request);
            startService(serviceIntent);
        } else {
            showConnectError();
        }
    }

    /**
     * 새 폴더 이름을 입력받아 폴더를 생성하는 대화상자를 표시함.
     */
    private void showNewFolderDialog(final String folderPath) {

        // Nothing is shown when folderPath is not an existing directory.
        final File parentDir = new File(folderPath);
        if (parentDir.isDirectory()) {
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            final String inputHint = getString(R.string.msg_new_folder);
            final EditText edittext = new EditText(this);
            dialogBuilder.setView(edittext);
            dialogBuilder
                    .setMessage(inputHint)
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_done, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The new path is the parent plus a slash plus the typed name, for
                            // example /sdcard/Music with Live gives /sdcard/Music/Live. An empty
                            // name makes File drop the trailing slash, so the path equals the
                            // parent itself, which exists, and the error toast is shown.
                            final String inputtedText = edittext.getText().toString();
                            final File newFolder = new File(folderPath + "/" + inputtedText);
                            if (newFolder.exists()) {
                                Toast.makeText(edittext.getContext(),
                                        R.string.error_new_folder, Toast.LENGTH_LONG).show();
                            } else {
                                // When mkdirs fails, the dialog closes with no message and the
                                // list is left as it was.
                                if (newFolder.mkdirs()) {
                                    refreshFolder();
                                    // The list is rescanned before the lookup so the new folder is
                                    // already in the adapter; a negative index means it was not
                                    // found and no scroll happens.
                                    int position = adapter.indexOfPath(newFolder.getAbsolutePath());
                                    if (position >= 0) {
                                        recyclerView.scrollToPosition(position);
                                    }
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
                    });
            final AlertDialog dialog = dialogBuilder.create();
            dialog.setTitle(R.string.title_new_folder);
            dialog.setIcon(R.drawable.file_menu_new_folder);
            dialog.show();
        }
    }

    /**
     * While the download dialog is open, only the dialog receives progress and the adapter row is
     * not updated; a missing size extra counts as 0 bytes written.
     */
    private void handleFileStateUpdate(Intent intent) {
        if (downloadDialog != null) {
            final long writtenSize = intent.getLongExtra("size", 0);
            downloadDialog.updateProgress(writtenSize);
        } else {
            adapter.onTransferUpdate(intent);
        }
    }

    /**
     * Uses the same connection check and service call as startDownload, but the type 2 task names
     * the local file path and folder.path, the root of the folder record, as the destination,
     * whereas the row state is given currentItem.path.
     */
    private void startUpload(MediaItem item) {
        final NetworkChecker checker = new NetworkChecker(this);
        final boolean isConnected = checker.isConnectedWithSettings();
        if (isConnected) {
            Logger.logInfo(LOG_TAG, "업로드 요청 : " + item.path);

            sendUploadState(item, currentItem.path);

            DriveTask request = new DriveTask(
                    2, folder.account, item.path, folder.path);

            final Intent serviceIntent = new Intent(this, ServiceRequest.class);
            serviceIntent.setAction("com.garralin.folder.REQUEST");
            serviceIntent.putExtra("request", request);
            startService(serviceIntent);
        } else {
            showConnectError();
        }
    }

    //업로드 상태 표시를 위해 어댑터에 상태 값을 보냄.
    private void sendUploadState(MediaItem item, final String localPath)
    {
        // Mirrors sendDownloadState with state 2, and uses the item's local path as the id because
        // an upload is tracked by its file path.
        final Intent intent = getIntent();
        intent.putExtra("id", item.path);
        intent.putExtra("state", 2);
        intent.putExtra("name", item.name);
        intent.putExtra("path", localPath);
        intent.putExtra("total_size", item.size);
        intent.putExtra("size", -1L);
        adapter.onTransferUpdate(intent);
    }

    /**
     * Called through onRetryClick with the static selectedItem copy, so the task describes the
     * item as it was when tapped.
     */
    private void startSyncRequest(MediaItem item) {
        final NetworkChecker checker = new NetworkChecker(this);
        final boolean isConnected = checker.isConnectedWithSettings();
        if (isConnected) {
            DriveTask request = null;
            // State 3 is retried as a download into the current local path, and 2 as an upload
            // to the folder. Any other state shows the account message and sends nothing.
            if (item.state == 3) {
                // The retried download targets the directory currently shown, not the folder root.
                sendDownloadState(item, currentItem.path);

                request = new DriveTask(
                        1, folder.account, item.fileId, currentItem.path);

            } else if (item.state == 2){

                sendUploadState(item, folder.path);

                request = new DriveTask(
                        2, folder.account, item.path, folder.path);
            } else {
                Toast.makeText(this, R.string.error_change_account,  Toast.LENGTH_LONG).show();
            }


            if (request != null) {
                final Intent serviceIntent = new Intent(this, ServiceRequest.class);
                serviceIntent.setAction("com.garralin.folder.REQUEST");
                serviceIntent.putExtra("request", request);
                startService(serviceIntent);
            }
        } else {
            showConnectError();
        }

    }

    /**
     * Gives a Drive folder item a local directory. When the directory is missing and mkdirs
     * succeeds, the new path is stored in DriveDao under the item's file id and on the item; when
     * mkdirs fails, item.path is left unchanged. When the directory already exists, only the
     * in-memory item is updated and the DAO record is not written.
     */
    private void ensureLocalFolder(final MediaItem item, String requestPath) {
        File mediaFolder = new File(requestPath);
        if (!mediaFolder.exists()) {
            if (mediaFolder.mkdirs()) {
                final DriveDao driveDao = new DriveDao(this);
                driveDao.updateFilePath(item.fileId, requestPath);
                item.path = requestPath;
            }
        } else {
            item.path = requestPath;
        }
    }

    /**
     * Constructing and showing the dialog is what sends the download, because
     * DownloadDialog.onCreate builds and sends the DriveTask itself.
     */
    private void showDownloadDialog(MediaItem item) {
        final NetworkChecker checker = new NetworkChecker(this);
        final boolean isConnected = checker.isConnectedWithSettings();
        if (isConnected) {
            downloadDialog = new DownloadDialog(this, folder, item);
            downloadDialog.show();
        } else {
            showConnectError();
        }
    }

    /**
     * The wifi_only preference, true by default, decides whether the message tells the user to
     * connect to Wi-Fi or just reports a connection error.
     */
    private void showConnectError() {
        final SharedPreferences preferences = MediaUtils.getPrefs(this);
        final boolean wifiOnly = preferences.getBoolean("wifi_only", true);
        if (wifiOnly) {
            Toast.makeText(this, R.string.error_wifi_connect, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.error_connect, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * folderStore has to exist before anything else here, because the folder lookup,
     * refreshShareInfo and later refreshes all go through it.
     */
    private void loadFolder() {
        folderStore = new FolderDao(this);

        flipper = (ViewFlipper) findViewById(R.id.viewFlipper);

        Intent intent = getIntent();
        final String folderPath = intent.getStringExtra("folder_path");
        folder = folderStore.getFolderByPath(folderPath);
        // A record with an empty path skips the scan, the share info and the currentItem setup;
        // currentItem then stays null, so refreshFolder lists nothing.
        if (!folder.path.isEmpty()) {

            //폴더 Scan 후 정보 표시를 위해 폴더 안에 속하는 파일을 scan 한다.
            itemList.scanFolder(this, folder.owner, folder.folderId, folder.path, -1);
            refreshShareInfo();

            File file = new File(folder.path);
            // The list starts at the folder root, with the folder's Drive id as its file id, so
            // refreshFolder can reload the same entry from DriveDao.
            currentItem = new MediaItem(file);
            currentItem.fileId = folder.folderId;

            // Types 5, 6 and 7 open on the other flipper page with select2 shown. Types 5 and 6
            // also block adding items through the FAB.
            if (folder.type == 6
                    || folder.type == 7
                    || folder.type == 5) {
                ImageView selectImage = (ImageView) findViewById(R.id.ivSelect);
                selectImage.setImageResource(R.drawable.select2);
                // From child 0, showPrevious wraps round to the last child; with two pages that is
                // child 1, the odd child the swipe handler also pairs with select2.
                flipper.showPrevious();
            }
        }

        // Read before the first refreshFolder so the first list already uses the stored sort
        // order.
        sortMode = folder.sortType;

        final SharedPreferences preferences = MediaUtils.getPrefs(this);
        folderDepthLimit = preferences.getInt("folder_depth", 3);

        TextView titleView = (TextView) findViewById(R.id.tvTitle);
        if (titleView != null) {
            titleView.setText(folder.name);
        }

        // Types 5 and 6 only get a toast; any other type opens AddItemActivity with the folder,
        // the current path and the current depth, and its choice returns through onActivityResult
        // as requestAdd.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //depth 조사 후 추가가 가능한 경우에만 추가 엑티비티를 실행시킨다.
                    if (folder.type == 6) {
                        Toast.makeText(ItemActivity.this, R.string.error_add_item, Toast.LENGTH_LONG).show();
                    } else if (folder.type == 5) {
                        Toast.makeText(ItemActivity.this, R.string.error_add_item, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(ItemActivity.this, AddItemActivity.class);
                        intent.putExtra("folder", folder);
                        intent.putExtra("path", currentItem.path);
                        intent.putExtra("folder_depth", folderStep);
                        startActivityForResult(intent, requestAdd);
                        overridePendingTransition(R.anim.show_from_bottom, R.anim.hide_to_bottom);
                    }
                }
            });
        }

        //Request 종료시 알림을 받기위한 Receiver 생성
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.logInfo(LOG_TAG, "onReceive() broadcast 받음");
                if (intent == null) {
                    return;
                }
                // Every action here is one of the three that onResume adds to the IntentFilter;
                // anything else falls through to default and is ignored.
                switch (intent.getAction()) {
                    // 업로드 및 다운로드 진행 상태 갱신 이벤트
                    case "com.garralin.folder.UPDATE_FILE_STATE" :
                        // Progress is applied only when the broadcast's path equals the directory
                        // being shown, so transfers into other folders do not touch this list or
                        // dialog.
                        final String targetPath = intent.getStringExtra("path");
                        if (targetPath != null &&
                                currentItem != null && targetPath.equals(currentItem.path)) {
                            handleFileStateUpdate(intent);
                        }
                        break;
                    case "com.garralin.folder.REQUEST_DONE" :
                        // A missing result extra becomes -1, which handleRequestDone treats as a
                        // failure.
                        final int result = intent.getIntExtra("result", -1);
                        final DriveTask request =
                                (DriveTask) intent.getSerializableExtra("request");
                        final DriveTask.TaskResult data =
                                (DriveTask.TaskResult) intent.getSerializableExtra("data");
                        handleRequestDone(result, request, data);
                        break;

                    case "com.garralin.folder.FOLDER_SYNC_UPDATE" :
                        final Folder updatedFolder =
                                (Folder) intent.getSerializableExtra("folder");
                        // A sync update refreshes the list only once the adapter exists and only
                        // when the broadcast names this activity's folder path.
                        if (adapter != null && updatedFolder != null &&
                                updatedFolder.path != null && updatedFolder.path.equals(folder.path)) {
                            refreshFolder();
                        }
                        break;
                    default:
                        break;
                }

            }
        };

        if (flipper != null) {
            flipper.setOnTouchListener(flipTouchListener);
        }
        final ImageView sortImage = (ImageView) findViewById(R.id.ivSort);
        if (sortImage != null) {
            sortImage.setOnClickListener(sortClickListener);
        }

        // This first call builds the adapter through refreshList, since adapter is still null
        // here.
        refreshFolder();

        // For types 5, 6 and 7 with a named owner, the folder id is looked up in DriveDao; when
        // the returned item has an empty fileId, the share_folder_disconnect snackbar is shown on
        // the title view.
        if (folder.type == 6
                || folder.type == 7
                || folder.type == 5) {

            OwnerDao ownerDao = new OwnerDao(this);
            Owner ownerInfo = ownerDao.getOwner(folder.owner);
            if (ownerInfo != null) {
                if (ownerInfo.name != null && !ownerInfo.name.isEmpty()) {
                    DriveDao filesDao = new DriveDao(this);
                    MediaItem driveFolder = filesDao.getFileById(folder.folderId);
                    if (driveFolder.fileId.isEmpty()) {
                        if (titleView != null) {
                            Snackbar.make(titleView, R.string.share_folder_disconnect, Snackbar.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills two optional panels. The first shows the most recently opened file, and the second
     * shows the owner and the total size of synced items; each panel is skipped when its layout is
     * absent.
     */
    private void refreshShareInfo() {
        boolean isUsed = false;
        //현재 drive 인지 아닌지 여부는 고려하지 않음. 즉, 로컬 영역 표시 할 때에도 수행됨.
        final View oldLayoutInfo = findViewById(R.id.layout_first_info);
        if (oldLayoutInfo != null) {
            // A latest file that no longer exists on disk is cleared both in the store and in
            // memory, and the panel then falls back to the no_file_used text.
            if (folder.latest != null && !folder.latest.path.isEmpty()) {
                final File recentFile = new File(folder.latest.path);
                if (!recentFile.exists()) {
                    folderStore.updateLatest(folder.path, null);
                    folder.latest = null;
                } else {
                    isUsed = true;
                    // Media details are loaded once, only when the latest entry has not loaded
                    // them yet, before its name and thumbnail are read.
                    if  (! folder.latest.loaded) folder.latest.loadMediaInfo(this);
                    TextView mediaName = (TextView) oldLayoutInfo.findViewById(R.id.tvFileName);
                    if (mediaName != null) {
                        mediaName.setText(folder.latest.name);
                    }
                    ImageView latestImage = (ImageView) oldLayoutInfo.findViewById(R.id.ivPlay);
                    if (latestImage != null) {
                        latestImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (folder.latest != null) {
                                    // Tapping play reuses onItemClick, so the latest file opens
                                    // through the same viewer or player choice as a list tap.
                                    onItemClick(folder.latest, false);
                                }
                            }
                        });
                    }

                    latestImage = (ImageView) oldLayoutInfo.findViewById(R.id.ivLatest);
                    if (latestImage != null) {
                        Rect frameRect = new Rect();
                        latestImage.getDrawingRect(frameRect);
                        // The thumbnail is cropped to the ImageView's current drawing rectangle,
                        // and the ImageView is left unchanged when cropping returns null.
                        Bitmap latestBitmap = appUtils.cropToFit(folder.latest.getThumbnail(this), frameRect, true);
                        if (latestBitmap != null) {
                            latestImage.setImageBitmap(latestBitmap);
                        }
                    }
                }
            }

            if (! isUsed) {
                TextView mediaName = (TextView) oldLayoutInfo.findViewById(R.id.tvFileName);
                if (mediaName != null) {
                    mediaName.setText(R.string.no_file_used);
                }
            }
        }

        final View layoutInfo = findViewById(R.id.layout_share_info);
        if (layoutInfo != null) {
            if (layoutInfo.getVisibility() == View.GONE) {
                layoutInfo.setVisibility(View.VISIBLE);
            }

            OwnerDao ownerDao = new OwnerDao(this);
            // The owner panel is filled only for folders that have an owner id; the photo is
            // loaded by ImageLoadTask from the owner's photo value and email.
            if (folder.owner != null) {
                Owner ownerInfo = ownerDao.getOwner(folder.owner);
                if (ownerInfo.photo != null) {
                    ImageView ownerImage = (ImageView) layoutInfo.findViewById(R.id.ivOwner);
                    final ImageLoadTask loadTask = new ImageLoadTask(ownerImage, ownerInfo.photo, ownerInfo.email);
                    loadTask.execute();
                }

                TextView shareInfo = (TextView) layoutInfo.findViewById(R.id.tvOwnerName);
                if (shareInfo != null) {
                    shareInfo.setText(ownerInfo.name);
                }
                shareInfo = (TextView) layoutInfo.findViewById(R.id.tvOwnerEmail);
                if (shareInfo != null) {
                    shareInfo.setText(ownerInfo.email);
                }

                //공유 폴더 안에 있는 항목 중 동기화 상태가 3, 0, 1, 4 인 항목의 size 합계 표시
                long totalSize = 0;
                // Only states 3, 0, 1 and 4 are counted. For example, items of 10 MB in state 3, 5
                // MB in state 2 and 1 MB in state 0 give 11 MB. The items come from the root scan
                // in loadFolder, not from the subfolder on screen.
                for(MediaItem item : itemList) {
                    if (item.state == 3 ||
                            item.state == 0 ||
                            item.state == 1 ||
                            item.state == 4) {
                        totalSize += item.size;
                    }
                }
                shareInfo = (TextView) layoutInfo.findViewById(R.id.tvShareFolderSize);
                if (shareInfo != null) {
                    shareInfo.setText(appUtils.formatSize(totalSize));
                }
            }
        }
    }

    private void refreshFolder() {
        // Records without a folder id are not reloaded by id, because there is nothing to look
        // them up with.
        if (folder != null && !folder.folderId.isEmpty()) {
            folder = folderStore.getFolderById(folder.folderId);
        }
        // The shown entry is re-read from DriveDao and replaced only when the returned record has
        // the same file id, so a lookup that finds nothing keeps the in-memory item.
        if (currentItem != null && ! currentItem.fileId.isEmpty()) {
            DriveDao driveDao = new DriveDao(this);
            final MediaItem item = driveDao.getFileById(currentItem.fileId);
            if (item.fileId.equals(currentItem.fileId)) {
                currentItem = item;
            }
        }
        // Without a usable local path nothing is rescanned and the adapter keeps its old list.
        if (currentItem != null && currentItem.path != null && !currentItem.path.isEmpty())
            refreshList(currentItem.path);
    }
    /**
     * 폴더 정렬 기능을 선택하는 버튼이 클릭 될 때의 이벤트를 처리하기 위한 변수
     * 정렬 방식이 바뀌면 폴더 테이블에 저장하고 목록을 다시 읽음.
     */
    View.OnClickListener sortClickListener = new View.OnClickListener() {
        // Every radio click that changes the mode saves it and refreshes at once through
        // onSortChanged, while the dialog is still open; the dismiss listener then copies the
        // dialog's final mode back.
        public void onClick(View v) {
            if (sortDialog == null) {
                sortDialog = new ItemActivity.SortDialog(ItemActivity.this, sortMode, new SortListener() {
                    public void onSortChanged(int newSortMode) {
                        sortMode = newSortMode;
                        folderStore.updateSortType(folder.path, sortMode);
                        refreshFolder();
                    }
                });
                sortDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        sortMode = sortDialog.sortMode;
                    }
                });
            }
            sortDialog.show();
        }
    };

    /**
     * 파일 항목의 우측 상태 아이콘을 클릭한 경우 보여주는 메뉴를 클릭한 경우 처리를 위한 이벤트 처리 루틴
     */
    @Override
    public void onMoreClick(MediaItem item) {
        // The item is copied into the static selectedItem before MoreActivity starts, so
        // onActivityResult can act on the chosen item after returning; MoreActivity gets type 1,
        // the item and the folder path.
        selectedItem.copyFrom(item);
        final Intent intent = new Intent(this, MoreActivity.class);
        intent.putExtra("type", 1);
        intent.putExtra("dfile", item);
        intent.putExtra("folder_path", folder.path);
        startActivityForResult(intent, requestMore);
    }

    @Override
    public void onItemClick(MediaItem item, boolean isBackTouch) {
        // Type 0 items are folders: they change the depth and the listing, and all other types are
        // opened or downloaded.
        if (item.type == 0) {

            if (isBackTouch) {
                // A back touch goes one level up and any other tap goes one level down; for
                // example, tapping a subfolder from the root sets folderStep to 1 and shows the
                // depth toast.
                folderStep--;
            } else {
                folderStep++;
            }

            //로컬 경로가 없는 항목은 현재 경로 아래에 새 경로를 지정함.
            if (item.path.isEmpty() && (item.state == 0
                    || item.state == 1
                    || item.state == 4)){
                // A folder without a local path gets one under the current directory; for state 4
                // with a Drive id, the directory is also created and recorded. The list is then
                // built straight from newPath without the DriveDao reload that refreshFolder does.
                final String newPath = currentItem.path + "/" + item.name;
                if (item.state == 4) {
                    if (item.fileId != null && !item.fileId.isEmpty()) {
                        ensureLocalFolder(item, newPath);
                    }
                }
                item.path = newPath;
                currentItem = item;
                refreshList(newPath);
            } else {
                currentItem = item;
                refreshFolder();
            }
            if (folderStep > 0) {
                Toast.makeText(this, String.format(getString(R.string.folder_step), folderStep), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Files are copied into selectedItem as well, so a later MoreActivity or retry result
            // refers to the last item touched.
            selectedItem.copyFrom(item);

            if (item.path != null && !item.path.isEmpty()) {
                boolean handled = false;

                //오디오 및 이미지의 경우 자체 플레이어 기능을 사용할지 여부를 결정함.
                //외부 player를 사용하기 위해 환경설정에서 설정 변경이 가능함.
                switch (item.type) {
                    // Images open in ImageViewerActivity when connect_image is on, with sort 0;
                    // audio opens in AudioPlayerActivity when connect_audio is on, with the parent
                    // directory and the current sortMode. Any other type, or a preference switched
                    // off, falls through to appUtils.openFile.
                    case 2: {
                        SharedPreferences preferences = MediaUtils.getPrefs(this);
                        if (preferences.getBoolean("connect_image", true)) {
                            final Intent imageIntent = new Intent(this, ImageViewerActivity.class);
                            imageIntent.putExtra("folder_path", folder.path);
                            imageIntent.putExtra("item_path", item.path);
                            imageIntent.putExtra("sort", 0);
                            startActivity(imageIntent);

                            handled = true;
                        }
                        break;
                    }
                    case 3: {
                        SharedPreferences preferences = MediaUtils.getPrefs(this);
                        if (preferences.getBoolean("connect_audio", true)) {
                            final Intent audioIntent = new Intent(this, AudioPlayerActivity.class);
                            audioIntent.setAction("com.friedtools.folderworks.PLAY_ITEM");
                            audioIntent.putExtra("folder_path", appUtils.getParentPath(item.path));
                            audioIntent.putExtra("item_path", item.path);
                            audioIntent.putExtra("sort", sortMode);

                            startActivity(audioIntent);
                            handled = true;
                        }
                        break;
                    }
                    default :
                        break;
                }
                if (!handled) {
                    appUtils.openFile(this, item);
                }
                // Each opened file becomes the folder's latest entry, which refreshShareInfo in
                // onResume shows after returning from the viewer.
                folderStore.updateLatest(folder.path, item.path);


            } else {
                // A file with no local path is downloaded through the progress dialog only in
                // states 0, 1 and 4; in any other state the tap does nothing.
                if (item.state == 0
                        || item.state == 1
                        || item.state == 4) {
                    showDownloadDialog(item);
                }
            }
        }

    }

    /**
     * Network-level failures such as SSLException and UnknownHostException reuse the same Wi-Fi or
     * general connection message as showConnectError, and FileNotFoundException gets the
     * google_error message.
     */
    void showErrorToast(boolean cancelled, Exception error) {
        if (error instanceof SSLException || error instanceof UnknownHostException) {

            final SharedPreferences preferences = MediaUtils.getPrefs(this);
            final boolean wifiOnly = preferences.getBoolean("wifi_only", true);
            if (wifiOnly) {
                Toast.makeText(this, R.string.error_wifi_connect, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error_connect, Toast.LENGTH_LONG).show();
            }
        } else if (error instanceof FileNotFoundException){
            Toast.makeText(this, R.string.google_error, Toast.LENGTH_LONG).show();
        } else {
            // Other errors that arrive with the cancelled flag set are reported as a cancellation.
            if (cancelled) {
                Toast.makeText(this, R.string.drive_calcel, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.drive_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRetryClick(MediaItem item) {
        // The retry works on the static copy rather than the adapter's item, the same copy that
        // onMoreClick fills.
        selectedItem.copyFrom(item);
        startSyncRequest(selectedItem);
    }

    /**
     * 더보기 메뉴, 항목 추가, 녹음 액티비티의 결과를 처리함.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // requestMore acts on selectedItem, requestAdd on the option chosen in AddItemActivity,
        // and requestRecord on recordFile; results other than RESULT_OK are ignored for these
        // three.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case requestMore :

                if (resultCode == RESULT_OK) {
                    // Menu 0 gives a folder item a local directory under the current path and
                    // downloads a file item into the current path, menu 1 uploads the item, menu 2
                    // only refreshes, and any other value, including the default -1, is ignored.
                    final int menuId = data.getIntExtra("menu", -1);
                    switch (menuId) {
                        case 0:
                            if (selectedItem.type == 0) {
                                ensureLocalFolder(selectedItem, currentItem.path + "/" + selectedItem.name);
                            } else {
                                startDownload(selectedItem, currentItem.path);
                            }
                            break;
                        case 1:
                            startUpload(selectedItem);
                            break;
                        case 2:
                            refreshFolder();
                            break;
                        default :
                            break;
                    }
                }

                break;
            case requestAdd :
                if (resultCode == RESULT_OK) {
                    // The returned id is a view id from AddItemActivity, compared against
                    // R.id.add_folder and R.id.add_rec_audio.
                    final int id = data.getIntExtra("id", 0);
                    if (id == R.id.add_folder) {
                        showNewFolderDialog(currentItem.path);
                    } else if (id == R.id.add_rec_audio) {
                        Intent intent = new Intent(ItemActivity.this, RecActivity.class);
                        // A media file of kind 3 is created under the folder root, and its
                        // absolute path is passed to RecActivity as the intent action; recordFile
                        // keeps it so requestRecord can check it afterwards.
                        recordFile = appUtils.createMediaFile(getBaseContext(), 3, folder.path);
                        intent.setAction(recordFile.getAbsolutePath());
                        startActivityForResult(intent, requestRecord);
                    }
                }
                break;
            case requestRecord :
                if (resultCode == RESULT_OK) {
                    // The list is refreshed only when a recording file was prepared before
                    // RecActivity started.
                    if (recordFile != null && !recordFile.getAbsolutePath().isEmpty()) {
                        refreshFolder();
                    }
                }
                break;
            // Request code 7000 always triggers a refresh, whatever the result code.
            case 7000 : refreshFolder(); break;
        }
    }

    /**
     * Called by SortDialog each time a radio click changes the mode, with the new encoded value.
     */
    public interface SortListener {
        void onSortChanged(int sortMode);
    }

    /**
     * 정렬순서 변경을 위한 Dialog 클래스
     */
    public class SortDialog  extends Dialog implements View.OnClickListener{
        /**
         * The mode is encoded as key plus direction: (mode / 2) * 2 picks the key, 0 for name, 2
         * for size and 4 for date, and an odd value means descending, so 5 is date descending.
         */
        private int sortMode = 0;
        private SortListener sortListener = null;

        SortDialog(Context context, int sortMode, SortListener sortListener) {
            super(context);
            this.sortMode = sortMode;
            this.sortListener = sortListener;
        }

        /**
         * For example, mode 3 gives (3 / 2) * 2 = 2, so rbSize is checked, and 3 % 2 = 1, so
         * rbDesc is checked.
         */
        private void applySortSelection() {
            RadioButton typeRb = null, sortTypeRb = null;

            switch ((sortMode / 2) * 2) {
                case 0 :
                    typeRb = (RadioButton) findViewById(R.id.rbName); break;
                case 2 :
                    typeRb = (RadioButton) findViewById(R.id.rbSize); break;
                case 4 :
                    typeRb = (RadioButton) findViewById(R.id.rbDate); break;
            }
            if (typeRb != null) {
                typeRb.setChecked(true);
            }

            if (sortMode % 2 == 1) {
                sortTypeRb = (RadioButton) findViewById(R.id.rbDesc);
            } else {
                sortTypeRb = (RadioButton) findViewById(R.id.rbAsc);
            }
            sortTypeRb.setChecked(true);
        }

        /**
         * A key button keeps the direction bit and a direction button keeps the key. From 4, date
         * ascending, rbDesc gives 5; from 5, rbSize gives 5 % 2 + 2 = 3. The listener is called
         * only when the value actually changes.
         */
        public void onClick(View v) {
            int oldSortMode = sortMode;
            switch (v.getId()) {
                case R.id.rbName :
                    sortMode = (sortMode % 2) + 0; break;
                case R.id.rbDate :
                    sortMode = (sortMode % 2) + 4; break;
                case R.id.rbSize :
                    sortMode = (sortMode % 2) + 2; break;
                case R.id.rbAsc :
                    sortMode = (sortMode / 2) * 2; break;
                case R.id.rbDesc :
                    sortMode = (sortMode / 2) * 2 + 1; break;
            }
            if (oldSortMode != sortMode && sortListener != null) {
                sortListener.onSortChanged(sortMode);
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Dialog.onCreate runs only when the dialog is first shown, so the listeners and the
            // checked buttons are set once for the reused dialog. applySortSelection has to follow
            // setContentView, because it looks up the buttons.
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_sort);

            ((RadioButton) findViewById(R.id.rbName)).setOnClickListener(this);
            ((RadioButton) findViewById(R.id.rbDate)).setOnClickListener(this);
            ((RadioButton) findViewById(R.id.rbSize)).setOnClickListener(this);
            ((RadioButton) findViewById(R.id.rbAsc)).setOnClickListener(this);
            ((RadioButton) findViewById(R.id.rbDesc)).setOnClickListener(this);

            Window wnd= getWindow();
            if (wnd != null) {
                wnd.setGravity(Gravity.END|Gravity.TOP);
                WindowManager.LayoutParams params = wnd.getAttributes();
                // The dialog is shifted down by 26 units scaled by MediaUtils.density, so it
                // sits below the top-end corner where the sort icon is.
                params.y = (int) ( params.y + 26 * MediaUtils.density );
                wnd.setAttributes(params);
            }

            applySortSelection();
        }
    }

    /**
     * Shows the name and the progress of a single download that the dialog starts itself, and lets
     * the user cancel it; handleFileStateUpdate feeds it with updateProgress while it is open.
     */
    public class DownloadDialog extends Dialog {
        private TextView infoText;
        private ProgressBar progressBar;
        private MediaItem item;
        private DriveTask request;

        DownloadDialog(Context context, Folder folder, MediaItem item) {
            super(context);
            // The folder argument is stored in the activity's folder field rather than in the
            // dialog, so the task built in onCreate uses that account.
            ItemActivity.this.folder = folder;
            this.item = item;
        }

        /**
         * Example: 2,500,000 of 10,000,000 bytes gives 25. At exactly 100 the dialog closes and
         * the list is refreshed. With an item size of 0, a write of 0 gives NaN, which casts to 0,
         * and a positive write gives Infinity, which casts to Integer.MAX_VALUE, so the dialog is
         * not closed.
         */
        void updateProgress(long writtenSize) {
            String sizeInfo = appUtils.formatSize(writtenSize) + "/" + appUtils.formatSize(item.size);
            infoText.setText(sizeInfo);

            int percentage = (int) ((writtenSize / (float)(item.size)) * 100);

            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(percentage);
            if (percentage == 100) {
                dismiss();
                refreshFolder();
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The type 1 task is sent as soon as the dialog is created, targeting the directory
            // currently shown, and the task is kept so that cancel can find the running download
            // by its remoteId.
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_download);

            request = new DriveTask(
                    1, folder.account, item.fileId, currentItem.path);

            final Intent serviceIntent = new Intent(ItemActivity.this, ServiceRequest.class);
            serviceIntent.setAction("com.garralin.folder.REQUEST");
            serviceIntent.putExtra("request", request);
            startService(serviceIntent);

            ((TextView) findViewById(R.id.tvName)).setText(item.name);

            ((TextView) findViewById(R.id.tvCancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //진행 중인 다운로드 작업을 취소함.
                    final DriveBase downloader = FileDownloader.downloads.get(request.remoteId);
                    if (downloader != null) {
                        downloader.cancel();
                    }

                    dismiss();
                }
            });

            infoText = (TextView) findViewById(R.id.tvInfo);
            infoText.setText(R.string.download_prepare);

            progressBar = (ProgressBar) findViewById(R.id.pbUpdate);
            progressBar.setProgress(0);

            Window wnd= getWindow();
            if (wnd != null) {
                wnd.setGravity(Gravity.CENTER);
                WindowManager.LayoutParams params = wnd.getAttributes();

                DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();

                //화면 너비에서 16dp 를 뺀 너비로 설정
                params.width =  (int)(metrics.widthPixels - ((16 * metrics.density)));
                wnd.setAttributes(params);
            }

            setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Clearing the field lets later progress broadcasts go back to the adapter
                    // rows.
                    downloadDialog = null;
                }
            });

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up only the toolbar, the ad and the help link here; the folder itself is loaded in
        // loadFolder once permissionCallback reports the read permission as granted.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // The toolbar title comes from the launching intent's action string.
            toolbar.setTitle(getIntent().getAction());

            toolbar.setNavigationIcon(R.drawable.ic_back_white);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        adView = (AdView)findViewById(R.id.adView);
        TextView loadingText = (TextView) findViewById(R.id.tvAdLoading);
        appUtils.loadAd(adView, loadingText);

        ImageView helpImage = (ImageView) findViewById(R.id.ivHelp);
        helpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_item_help)));
                startActivity(intent);
            }
        });

        new PermissionRequest()
                .setTitleAndMessage(
                        getString(R.string.folder_permission_explain), getString(R.string.folder_permission_request))
                .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                .setCallback(permissionCallback)
                .request(this);
    }

    @Override
    public void onDestroy() {
        // The adapter reference is dropped here; later transfer updates are not routed to it.
        if (adView != null) {
            adView.destroy();
        }
        adapter = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }

        // Unregistering here pairs with the registration in onResume, so broadcasts are handled
        // only while the activity is in the foreground.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        // The receiver listens for the same three actions that its onReceive switch handles.
        super.onResume();

        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.garralin.folder.UPDATE_FILE_STATE");
        filter.addAction("com.garralin.folder.REQUEST_DONE");
        filter.addAction("com.garralin.folder.FOLDER_SYNC_UPDATE");
        registerReceiver(receiver, filter);

        if (adView != null) {
            adView.resume();
        }

        final SharedPreferences preferences = MediaUtils.getPrefs(this);
        // The update preference flag triggers one refresh, and it is reset to false straight away
        // so that later resumes skip it.
        if (preferences.getBoolean("update", false)) {
            refreshFolder();
            SharedPreferences.Editor editor = MediaUtils.getPrefs(this).edit();
            editor.putBoolean("update", false);
            editor.apply();
        }

        Logger.logInfo(LOG_TAG, "OnResume");

        if (folder != null && folderStore != null) {
            // The folder record is re-read by path and the share panel rebuilt, so a file opened
            // in a viewer appears as the latest entry after returning.
            Folder latestFolder = folderStore.getFolderByPath(folder.path);

            if (latestFolder != null) {
                folder = latestFolder;
                refreshShareInfo();
            }
        }
    }

    /**
     * Tag passed to every Logger.logInfo call in the activity.
     */
    private static final String LOG_TAG = "ItemActivity";
}
