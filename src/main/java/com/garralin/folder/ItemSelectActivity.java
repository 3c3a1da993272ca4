/*
 * Shows the items of the folder picked in MediaSelectActivity as a grid and keeps that folder's
 * selection in step with each item's check state. The folder comes from MediaSelectActivity's
 * static field, so that screen must set it before starting this one. Check changes arrive through
 * onItemChanged, update selectedItems and refresh the count in the title. Back navigation and the
 * done button both just return to the folder screen.
 */
package com.garralin.folder;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garralin.folder.adapter.MediaAdapter;
import com.garralin.folder.database.MediaFolder;
import com.garralin.folder.database.MediaItem;

/**
 * Lets the user check items in the folder chosen on the previous screen. Selections are kept in
 * that folder's selectedItems, keyed by mediaId.
 */
public class ItemSelectActivity extends AppCompatActivity implements MediaItem.ItemListener {
    private MediaFolder selectedFolder = null;

    /**
     * With items selected it formats item_select with the count, so 3 selected fills its argument
     * with 3; otherwise it shows the plain title.
     */
    private void updateTitle() {
        int nSelected = selectedFolder.selectedItems.size();
        TextView tvTitle = (TextView) this.findViewById(R.id.tvTitle);
        if (tvTitle != null)
            tvTitle.setText(nSelected > 0 ? String.format(getString(R.string.item_select), nSelected) : getString(R.string.title_activity_item_select));
    }

    @Override
    public void onItemChanged(MediaItem item) {
        // Selections are keyed by mediaId, so two items with the same mediaId count as one.
        if (item.checked) {
            if (selectedFolder.selectedItems.get(item.mediaId) == null)
                selectedFolder.selectedItems.put(item.mediaId, item);

        } else {
            if (selectedFolder.selectedItems.get(item.mediaId) != null)
                selectedFolder.selectedItems.remove(item.mediaId);
        }

        updateTitle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_select);

        // Read once. Selections change this same folder object, so the folder screen's totals
        // reflect them.
        selectedFolder = MediaSelectActivity.selectedFolder;

        Toolbar customToolbar = (Toolbar) findViewById(R.id.toolbarItem); // 툴바를 액티비티의 앱 바로 지정
        if (customToolbar != null) {
            setSupportActionBar(customToolbar);
            customToolbar.setNavigationIcon(R.drawable.ic_back);
            customToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }

        updateTitle();

        RecyclerView rv = (RecyclerView) this.findViewById(R.id.rvItemList);
        if (rv != null) {
            rv.setHasFixedSize(true);

            // Type 3 covers get a single column; all others get three.
            GridLayoutManager llm = new GridLayoutManager(this, selectedFolder.coverItem.type == 3 ? 1 : 3);
            rv.setLayoutManager(llm);

            // The adapter receives this activity, which implements the item listener.
            MediaAdapter adapter = new MediaAdapter(this.getBaseContext(), this, selectedFolder);
            rv.setAdapter(adapter);
        }

        Button btDone = (Button) this.findViewById(R.id.btDone);
        if (btDone != null) {
            btDone.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Done only goes back; the selections are already stored in the folder.
                    onBackPressed();
                }
            });
        }
    }
}
