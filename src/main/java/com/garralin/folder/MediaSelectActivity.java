/*
 * Lists the media folders of the requested type in a two-column grid and lets the user select
 * items across them. Tapping a folder opens ItemSelectActivity on it through the static
 * selectedFolder. A long press checks or unchecks all of a folder's items at once. Each folder
 * keeps its own selectedItems, so the title sums them. folderManager is public and static, so its
 * folders and selections stay reachable after this screen returns RESULT_OK.
 */
package com.garralin.folder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garralin.folder.adapter.MediaFolderAdapter;
import com.garralin.folder.database.MediaFolder;
import com.garralin.folder.database.MediaFolderLoader;
import com.garralin.folder.database.MediaItem;
import com.garralin.folder.database.MediaList;

public class MediaSelectActivity extends AppCompatActivity implements MediaFolderAdapter.FolderListener {
    private MediaFolderAdapter folderAdapter = null;

    /**
     * Set just before ItemSelectActivity starts; that screen reads it in onCreate.
     */
    public static MediaFolder selectedFolder = null;
    public static MediaFolderLoader folderManager;

    /**
     * Taken from the type extra; -1 when none was given.
     */
    private int mediaType = -1;

    /**
     * Counts the selections across all folders, since each folder keeps its own selectedItems.
     */
    private void updateTitle() {
        int nSelected = 0;
        for (MediaFolder folder : folderManager.folders)
            nSelected += folder.selectedItems.size();

        TextView tvTitle = (TextView) this.findViewById(R.id.tvTitle);
        if (tvTitle != null)
            tvTitle.setText(nSelected > 0 ? String.format(getString(R.string.item_select), nSelected) : getString(R.string.title_activity_folder_select));
    }

    @Override
    public void onItemClick(MediaFolder folder) {
        Intent intent = new Intent(this, ItemSelectActivity.class);
        selectedFolder = folder;
        this.startActivity(intent);
    }

    /**
     * Uses the cover item's checked flag as the folder's state. If unchecked, every queried item
     * not yet selected is added; if checked, they are removed; then the flag flips. Example: a
     * folder of 5 items with 2 already selected gains 3 to reach 5.
     */
    @Override
    public void onItemLongClick(MediaFolder folder) {
        if (folder != null && folder.coverItem != null) {
            // Items are queried with this screen's media type.
            MediaList items = folder.queryItems(this, mediaType);
            if (!folder.coverItem.checked) {
                for (MediaItem item : items) {
                    // mediaId is the selection key, so media info is loaded before it is used.
                    if (!item.loaded)
                        item.loadMediaInfo(this);

                    if (folder.selectedItems.get(item.mediaId) == null)
                        folder.selectedItems.put(item.mediaId, item);
                }

                folder.coverItem.checked = true;
            } else {
                for (MediaItem item : items) {
                    if (!item.loaded)
                        item.loadMediaInfo(this);

                    if (folder.selectedItems.get(item.mediaId) != null)
                        folder.selectedItems.remove(item.mediaId);
                }

                folder.coverItem.checked = false;
            }

            // Redraws only this folder's cell, then the overall count.
            folderAdapter.refreshFolder(folder);
            updateTitle();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_select);

        Toolbar customToolbar = (Toolbar) findViewById(R.id.toolbar); // 툴바를 액티비티의 앱 바로 지정
        if (customToolbar != null) {
            setSupportActionBar(customToolbar);

            // The toolbar title is the intent's action string.
            customToolbar.setTitle(getIntent().getAction());
            customToolbar.setNavigationIcon(R.drawable.ic_back);
            customToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Back and done both set RESULT_OK; the selections themselves stay in
                    // folderManager.
                    setResult(Activity.RESULT_OK);
                    onBackPressed();
                }
            });
        }

        RecyclerView rv = (RecyclerView) this.findViewById(R.id.rvFolderList);
        if (rv != null) {
            rv.setHasFixedSize(true);

            GridLayoutManager llm = new GridLayoutManager(this, 2);
            rv.setLayoutManager(llm);

            folderAdapter = new MediaFolderAdapter(this);
            rv.setAdapter(folderAdapter);
        }

        Button btDone = (Button) this.findViewById(R.id.btDone);
        if (btDone != null) {
            btDone.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    setResult(Activity.RESULT_OK);
                    onBackPressed();
                }
            });
        }

        Intent intent = getIntent();
        mediaType = intent.getIntExtra("type", -1);

        // setData below relies on folderAdapter having been created with the list view above.
        folderManager = new MediaFolderLoader(this.getBaseContext());
        folderManager.loadFolders(mediaType);
        folderAdapter.setData(folderManager);
    }

    /**
     * Also runs when returning from ItemSelectActivity, so changed selections show in the cells
     * and the total.
     */
    @Override
    public void onResume() {
        super.onResume();
        folderAdapter.notifyDataSetChanged();
        updateTitle();
    }

}
