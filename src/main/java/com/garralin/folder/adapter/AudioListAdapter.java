/*
 * Shows a MediaList as a RecyclerView of audio rows and highlights one selected item. Rows are
 * bound from the list on demand: each item's media info is loaded the first time it is shown, and
 * every bind starts a thumbnail task. The selection changes either on a row tap, which first
 * notifies the listener, or through setSelectedItem. Both paths redraw only the previously
 * selected row and the new one. Selection is compared by reference, so the selected item must be
 * the same object that the list holds.
 */
package com.garralin.folder.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garralin.folder.R;
import com.garralin.folder.Utils.ImageLoadTask;
import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.database.MediaItem;
import com.garralin.folder.database.MediaList;

/**
 * 오디오 리스트 아답터
 */
public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private MediaList items = null;
    /**
     * Compared with == in onBindViewHolder, so only the identical object held in items is drawn
     * highlighted.
     */
    private MediaItem selectedItem = null;
    private Context context = null;
    private OnItemSelectedListener listener = null;
    private MediaUtils formatter = new MediaUtils();

    private class AudioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView thumbnail;
        TextView titleView;
        TextView artistView;
        TextView durationView;
        ImageLoadTask thumbnailTask;

        AudioViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            thumbnailTask = null;
            thumbnail = (ImageView) itemView.findViewById(R.id.ivItem);
            titleView = (TextView) itemView.findViewById(R.id.tvName);
            artistView = (TextView) itemView.findViewById(R.id.tvArtist);
            durationView = (TextView) itemView.findViewById(R.id.tvTime);
        }

        @Override
        public void onClick(View v) {
            int index = getAdapterPosition();
            // The adapter position can lag behind a list that has just changed, or be NO_POSITION
            // (-1) during a pending layout, so it is range checked before use.
            if (items != null && index >= 0 && items.size() > index) {
                MediaItem item = items.get(index);
                // The selection only changes when a listener is set; without one, a tap does
                // nothing.
                if (listener != null) {
                    listener.onItemSelected(item);

                    // indexOf gives -1 when nothing was selected or the old item is no longer in
                    // the list; in that case only the new row is redrawn.
                    int prevIndex = items.indexOf(selectedItem);
                    if ((prevIndex >= 0) && (prevIndex < items.size())) {
                        AudioListAdapter.this.notifyItemChanged(prevIndex);
                    }
                    selectedItem = item;
                    AudioListAdapter.this.notifyItemChanged(index);
                }
            }
        }
    }

    /**
     * 아이템 선택 리스너
     *
     */
    public interface OnItemSelectedListener {
        void onItemSelected(MediaItem item);
    }


    public AudioListAdapter(Context ctx, MediaList items, OnItemSelectedListener listener, MediaItem selected) {
        super();
        this.context = ctx;
        this.items = items;
        this.selectedItem = selected;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        int cnt = 0;
        if (items != null)
            cnt = items.size();

        return cnt;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioViewHolder audioHolder = (AudioViewHolder) holder;

        if (items != null && items.size() > position) {
            MediaItem item = items.get(position);
            // Reference comparison: an equal but distinct MediaItem is not highlighted.
            if (item == selectedItem) {
                audioHolder.itemView.setBackgroundResource(R.color.colorLayout);
            }
            else {
                audioHolder.itemView.setBackgroundResource(R.color.colorPrimary);
            }

            // Media info is loaded lazily during binding, only while the item's loaded flag is
            // false.
            if (!item.loaded) {
                item.loadMediaInfo(context);
            }

            // A recycled holder may still be running the task for the row it showed before;
            // cancelling it means AsyncTask does not deliver that earlier result through
            // onPostExecute.
            if (audioHolder.thumbnailTask != null) {
                audioHolder.thumbnailTask.cancel(true);
                audioHolder.thumbnailTask = null;
            }

            audioHolder.thumbnailTask = new ImageLoadTask(audioHolder.thumbnail, item);
            audioHolder.thumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // The thumbnail view is hidden at the start of every bind; nothing in this method
            // makes it visible again.
            audioHolder.thumbnail.setVisibility(View.INVISIBLE);

            // 파일 명 설정
            audioHolder.titleView.setText(item.name);

            // 아티스트 이름 설정
            audioHolder.artistView.setText(item.artist);

            // 시간 설정
            audioHolder.durationView.setText(formatter.formatTime(item.duration));
        }
    }

    /**
     * 선택된 아템 설정
     * @param item 선택되었어야 할 아템
     */
    public void setSelectedItem(MediaItem item) {
        // An item that is not in the list leaves the selection unchanged, and unlike a tap, this
        // path never calls the listener.
        int currIndex = items.indexOf(item);
        if (currIndex >= 0 && currIndex < items.size()) {
            int prevIndex = items.indexOf(selectedItem);
            if ((prevIndex >= 0) && (prevIndex < items.size())) {
                notifyItemChanged(prevIndex);
            }
            selectedItem = item;
            notifyItemChanged(currIndex);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView =
                LayoutInflater.
                        from(parent.getContext()).
                        inflate(R.layout.item_audio_player, parent, false);

        RecyclerView.ViewHolder holder = null;
        if (itemView != null)
            holder = new AudioViewHolder(itemView);

        return holder;
    }
}
