/*
 * Lets the user browse folders kept in a local drive database, step into them and back out through
 * parent IDs, and hand the chosen folder back to the caller as an activity result. loadFolders
 * lists the children of selectedFolder that are not owned by the default account, sorts them
 * newest-first and feeds them to one shared adapter. Pull-to-refresh starts ServiceRequest with a
 * DriveTask, and the answer comes back as a REQUEST_DONE broadcast that handleResult turns into
 * toasts and a reload. The receiver is registered in onResume and unregistered in onPause, so
 * results are handled only while the activity is in the foreground.
 */
package com.garralin.folder;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garralin.folder.Utils.Logger;
import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.adapter.ItemAdapter;
import com.garralin.folder.database.DriveDao;
import com.garralin.folder.database.FolderDao;
import com.garralin.folder.database.MediaItem;
import com.garralin.folder.database.MediaList;
import com.garralin.folder.database.Folder;
import com.garralin.folder.drive.DriveTask;

import java.util.ArrayList;

public class DriveActivity extends AppCompatActivity implements ItemAdapter.ItemActionListener {

    /**
     * Created in onCreate, so it is non-null by the time onResume registers it.
     */
    private BroadcastReceiver resultReceiver = null;
    /**
     * Read from preferences in initViews and null when the key is absent; used both as the owner
     * to exclude when listing and as the account in refresh requests.
     */
    private String defaultAccount = null;
    private ItemAdapter folderAdapter = null;
    /**
     * Current navigation position shared by loading, titles, back handling and the Done button; an
     * empty fileId is treated as the root.
     */
    private MediaItem selectedFolder = new MediaItem();
    private DriveDao driveDao = new DriveDao(this);
    private SwipeRefreshLayout refreshLayout;

    /**
     * A status-1 result for a type-4 request only acts while the refresh spinner is showing; for
     * example changeCount 3 gives the change_true toast and a reload, while changeCount 0 gives
     * change_false and keeps the list. Any other status stops the spinner, and status 7 also shows
     * error_max_request.
     */
    private void handleResult(int status, final DriveTask request, DriveTask.TaskResult data) {
        if (status == 1) {
            switch (request.type) {
                case 4:
                    if (refreshLayout.isRefreshing()) {
                        if (data.changeCount > 0) {
                            Toast.makeText(DriveActivity.this, R.string.change_true, Toast.LENGTH_SHORT).show();
                            loadFolders();
                        } else {
                            Toast.makeText(DriveActivity.this, R.string.change_false, Toast.LENGTH_SHORT).show();
                        }
                        refreshLayout.setRefreshing(false);
                    }
                    break;
                default:
                    break;
            }
        } else {
            if (status == 7) {
                Toast.makeText(DriveActivity.this, R.string.error_max_request, Toast.LENGTH_LONG).show();
            }
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }

    }

    private void initViews() {
        setContentView(R.layout.activity_drive);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        Button btDone = (Button)findViewById(R.id.btDone);
        btDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Already-connected folders are checked first, so a duplicate is reported even
                // before the empty-selection check runs.
                FolderDao folderDao = new FolderDao(DriveActivity.this);
                if (folderDao.getFolderById(selectedFolder.fileId) != null) {
                    Snackbar.make(v, R.string.folder_exist, Snackbar.LENGTH_LONG).show();
                } else if (selectedFolder.fileId.isEmpty()) {
                    Snackbar.make(v, R.string.not_selected, Snackbar.LENGTH_LONG).show();
                } else {
                    // The launching intent is reused as the result, carrying the folder's id, name
                    // and state back to the caller.
                    Intent intent = getIntent();
                    intent.putExtra("folder_id", selectedFolder.fileId);
                    intent.putExtra("folder_name", selectedFolder.name);
                    intent.putExtra("state", selectedFolder.state);

                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });

        SharedPreferences prefs = MediaUtils.getPrefs(this);
        // Must be read before the refresh listener fires, since the listener captures this field
        // when a refresh starts.
        defaultAccount = prefs.getString("default_account", null);

        // SwipeRefreshLayout
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_wrapper);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The list is not reloaded here; it changes only when handleResult receives the
                // matching broadcast.
                DriveTask request = new DriveTask(4, defaultAccount, null, null);
                Intent intent = new Intent(DriveActivity.this, ServiceRequest.class);
                intent.setAction("com.garralin.folder.REQUEST");
                intent.putExtra("request", request);
                startService(intent);
            }
        });

    }

    private void loadFolders() {
        Folder folder = new Folder();
        // Only used when the adapter is first created; later loads pass just the path through
        // setFolder.
        folder.resetFrom(selectedFolder, 10);

        ArrayList<MediaItem> items = driveDao.listChildrenNotOwnedBy(selectedFolder.fileId, defaultAccount);

        MediaList mediaList = new MediaList();
        if (selectedFolder.fileId.isEmpty()) {
            // At the root only folders are listed
            for (MediaItem item : items) {
                if (item.type == 0) {
                    // Each entry is copied with the copy constructor rather than shared with the
                    // DAO's list.
                    mediaList.add(new MediaItem(item));
                }
            }
        } else {
            for (MediaItem item : items) {
                mediaList.add(new MediaItem(item));
            }
        }
        mediaList.sortByModifiedDesc();

        final RecyclerView folderList = (RecyclerView) findViewById(R.id.rvItemList);
        final View emptyView = findViewById(R.id.empty_view);
        if (mediaList.size() > 0) {
            folderList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            // The adapter and layout manager are set up once; later calls only swap the path and
            // list into the existing adapter.
            if (folderAdapter != null) {
                folderAdapter.setFolder(selectedFolder.path, mediaList, 0, -1, 0);
            } else {
                folderList.setHasFixedSize(true);
                folderList.setLayoutManager(new LinearLayoutManager(this));
                folderAdapter = new ItemAdapter(getBaseContext(), folder, mediaList, this, 0, -1, 0);
                folderList.setAdapter(folderAdapter);
            }
        } else {
            // With nothing to show, the empty view replaces the list, and the adapter keeps its
            // previous contents.
            folderList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void updateTitle() {
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        if (selectedFolder.name != null && !selectedFolder.name.isEmpty()) {
            // A folder named Photos gives the title 'Photos' followed by the folder_connect text;
            // an empty or null name falls back to the selection title.
            tvTitle.setText("'" + selectedFolder.name + "' " + getString(R.string.folder_connect));
        } else {
            tvTitle.setText(getString(R.string.title_activity_share_select));
        }
    }

    @Override
    public void onItemClick(MediaItem item, boolean up) {
        // Only type-0 items are navigable; clicks on other items are ignored.
        if (item.type == 0) {
            selectedFolder = item;
            loadFolders();
            updateTitle();
        }
    }

    @Override
    public void onRetryClick(MediaItem item) {
        // Do nothing
    }

    @Override
    public void onMoreClick(MediaItem item) {
        // Do nothing
    }


    @Override
    public void onBackPressed() {
        // At the root, back closes the activity; otherwise the parent is looked up by parentId and
        // becomes the new selection.
        if (selectedFolder.fileId.isEmpty()) {
            super.onBackPressed();
        } else {
            selectedFolder = driveDao.getFileById(selectedFolder.parentId);
            updateTitle();
            loadFolders();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.logInfo("DriveActivity", "onReceive() broadcast 받음");
                // Broadcasts with other actions are ignored, and only REQUEST_DONE reaches
                // handleResult.
                if (selectedFolder != null && intent != null) {
                    if (intent.getAction().equals("com.garralin.folder.REQUEST_DONE")) {
                        // A missing result extra defaults to -1, which handleResult treats as a
                        // failure and uses only to stop the spinner.
                        int status = intent.getIntExtra("result", -1);
                        DriveTask request = (DriveTask) intent.getSerializableExtra("request");
                        DriveTask.TaskResult data = (DriveTask.TaskResult) intent.getSerializableExtra("data");
                        handleResult(status, request, data);
                    }
                }
            }
        };

        // Must come after initViews, which reads defaultAccount used by the listing.
        loadFolders();
    }

    @Override
    protected void onPause() {
        if(resultReceiver != null) {
            // Paired with the registration in onResume so the receiver is never left registered
            // while paused.
            unregisterReceiver(resultReceiver);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garralin.folder.REQUEST_DONE");
        // Registered on every resume because onPause unregisters it each time.
        registerReceiver(resultReceiver, filter);
    }
}
