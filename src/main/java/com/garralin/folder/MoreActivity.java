/*
 * Shows the actions for one registered folder or one of its items, picked by the "type" extra, and
 * carries them out. onCreate loads the folder from the "folder_path" extra and the item from the
 * "dfile" extra, then shows only the entries that fit. A folder gets the folder actions; an item
 * gets download, upload or the Drive actions depending on whether it has a drive id, a local path,
 * or both. A click changes the folder row through FolderDao, opens a rename dialog, or hands a
 * DriveTask to ServiceRequest. Each completed action ends in finishWith, while a rejected or
 * failed rename leaves the screen open with a toast.
 */
package com.garralin.folder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.database.DriveDao;
import com.garralin.folder.database.FolderDao;
import com.garralin.folder.database.MediaItem;
import com.garralin.folder.database.Folder;
import com.garralin.folder.drive.DriveTask;

import java.io.File;

/**
 * The "more" menu of a registered folder (type 0) or of an item in it (type 1). It returns RESULT_OK
 * with the int extra "menu": 0 download, 1 upload, 2 refresh after a change made here.
 */
public class MoreActivity extends Activity implements View.OnClickListener {
    /**
     * The seven label colours, which moreColor steps through in this order, wrapping from the last
     * back to the first.
     */
    private static final int[] labelColors = {R.color.colorPieChart0, R.color.colorPieChart1,
            R.color.colorPieChart2, R.color.colorPieChart3, R.color.colorPieChart4,
            R.color.colorPieChart5, R.color.colorPieChart6};

    private FolderDao folderDao = null;
    private Folder folder = null;
    private MediaItem item = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);

        folderDao = new FolderDao(this);
        // The folder supplies the path and account for every action, including the Drive requests
        // made for an item.
        folder = folderDao.getFolderByPath(getIntent().getStringExtra("folder_path"));
        item = (MediaItem) getIntent().getSerializableExtra("dfile");

        // A Drive item has a drive id, a local one a path; a folder gets only the folder actions.
        boolean isFolder = getIntent().getIntExtra("type", 0) == 0;
        boolean onDrive = !isFolder && item.fileId != null && !item.fileId.isEmpty();
        boolean local = !isFolder && item.path != null && !item.path.isEmpty();
        showMenu(R.id.moreBookmark, isFolder);
        showMenu(R.id.moreColor, isFolder);
        showMenu(R.id.morePlay, isFolder);
        showMenu(R.id.moreRename, isFolder);
        showMenu(R.id.moreDelete, isFolder);
        // Download is offered only for a Drive item without a local copy, and upload only for a
        // local file without a drive id.
        showMenu(R.id.moreDownload, onDrive && !local);
        showMenu(R.id.moreUpload, local && !onDrive);
        showMenu(R.id.moreDriveRename, onDrive);
        showMenu(R.id.moreDriveDelete, onDrive);
        // The area outside the menu falls to the default case, which finishes without setting a
        // result.
        findViewById(R.id.layoutEmpty).setOnClickListener(this);
    }

    private void showMenu(int id, boolean visible) {
        View view = findViewById(id);
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Hidden entries also get the listener, so any menu view routes to onClick.
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.moreBookmark:
                folderDao.updateBookmark(folder.path, !folder.bookmarked);
                finishWith(2);
                break;
            case R.id.moreColor: {
                int next = 0;
                for (int i = 0; i < labelColors.length; i++) {
                    // If no colour matches, next stays 0 and the first colour is used. If
                    // folder.color equals colorPieChart6 (i = 6), next is (6 + 1) % 7 = 0.
                    if (getResources().getColor(labelColors[i]) == folder.color)
                        next = (i + 1) % labelColors.length;
                }
                folderDao.updateColor(folder.path, getResources().getColor(labelColors[next]));
                finishWith(2);
                break;
            }
            case R.id.morePlay:
                folderDao.updatePlay(folder.path, !folder.playable);
                finishWith(2);
                break;
            case R.id.moreRename:
                askName(folder.name, false);
                break;
            case R.id.moreDelete:
                // Both the folder row and its sync info for that account are removed before the
                // refresh result is returned.
                folderDao.deleteFolder(folder.path);
                folderDao.deleteSyncInfos(folder.path, folder.account);
                finishWith(2);
                break;
            case R.id.moreDownload:
                finishWith(0);
                break;
            case R.id.moreUpload:
                finishWith(1);
                break;
            case R.id.moreDriveRename:
                askName(item.name, true);
                break;
            case R.id.moreDriveDelete:
                // Request type 3 is sent with the item's drive id; sendRequest finishes right away
                // without waiting for the service.
                sendRequest(new DriveTask(3, folder.account, item.fileId, null));
                break;
            default:
                finish();
                break;
        }
    }

    /**
     * Asks for a new name: a Drive rename is sent as request type 10, a folder rename renames the
     * local directory and moves its stored paths along (MediaUtils.renameItem).
     */
    private void askName(String name, final boolean onDrive) {
        final EditText input = new EditText(this);
        input.setText(name);
        new AlertDialog.Builder(this).setTitle(R.string.title_rename).setView(input)
                .setPositiveButton(R.string.button_done, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String newName = input.getText().toString();
                        if (onDrive) {
                            sendRequest(new DriveTask(10, folder.account, item.fileId, newName));
                            return;
                        }
                        // The target sits beside the folder's current directory, so only the last
                        // path segment changes.
                        File target = new File(new File(folder.path).getParentFile(), newName);
                        MediaItem renamed = new MediaItem(new File(folder.path));
                        // The folder's Drive id is set as the item id so that renameItem re-links
                        // the Drive path of that id to the new path.
                        renamed.fileId = folder.folderId;
                        // An empty or taken name is refused here with a toast, so renameItem never
                        // falls back to a generated unique name for a folder renamed from this
                        // menu.
                        if (newName.isEmpty() || target.exists()) {
                            Toast.makeText(MoreActivity.this, R.string.exist_rename, Toast.LENGTH_LONG).show();
                        } else if (new MediaUtils().renameItem(MoreActivity.this, new DriveDao(MoreActivity.this), folderDao, renamed, newName)) {
                            finishWith(2);
                        } else {
                            Toast.makeText(MoreActivity.this, R.string.error_rename, Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, null).show();
    }

    private void sendRequest(DriveTask request) {
        Intent intent = new Intent(this, ServiceRequest.class);
        intent.setAction("com.garralin.folder.REQUEST");
        intent.putExtra("request", request);
        startService(intent);
        finishWith(2);
    }

    private void finishWith(int menu) {
        // The result is the launching intent with "menu" added, so the caller gets its own extras
        // back.
        setResult(RESULT_OK, getIntent().putExtra("menu", menu));
        finish();
    }
}
