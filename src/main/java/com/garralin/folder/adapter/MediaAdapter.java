/*
 * Shows one folder's media of a single type, the cover item's type, as selectable rows: audio
 * (type 3) with title and artist, anything else as an image thumbnail. The constructor queries the
 * items and pre-checks those already in the folder's selectedItems. Binding starts a ThumbnailTask
 * that loads the bitmap off the UI thread and keeps the thumbnail invisible until it arrives. A
 * tap flips the item's checked flag and reports it to the ItemListener.
 */
package com.garralin.folder.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garralin.folder.R;
import com.garralin.folder.database.MediaFolder;
import com.garralin.folder.database.MediaItem;
import com.garralin.folder.database.MediaItem.ItemListener;
import com.garralin.folder.database.MediaList;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context = null;
    private MediaList items = new MediaList();
    private ItemListener listener = null;
    /**
     * Fixed at construction and shared by all rows, so one layout choice in onCreateViewHolder
     * fits the whole list.
     */
    private int mediaType = -1;

    /**
     * Lists the folder's items of the cover item's type and marks the ones already in
     * selectedItems as checked.
     */
    public MediaAdapter(Context context, ItemListener listener, MediaFolder folder) {
        this.context = context;
        this.listener = listener;
        // The cover item's type sets both the query filter and the layout.
        mediaType = folder.coverItem.type;

        HashMap<String, MediaItem> selectedItems = folder.selectedItems;
        items = folder.queryItems(context, mediaType);
        if(items.size() > 0) {
            for (MediaItem item: items) {
                // containsValue goes through every selected value for each item, so this loop grows
                // with both list sizes.
                if(selectedItems.containsValue(item) == true) {
                    item.checked = true;
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder = null;

        // No getItemViewType override exists, so every row has the same view type and the layout
        // is picked by mediaType alone.
        if(this.mediaType == 3) {
            View view = inflater.inflate(R.layout.item_audio, parent, false);
            if(view != null) {
                holder = new AudioViewHolder(view);
            }
        }
        else {
            View view = inflater.inflate(R.layout.item_image, parent, false);
            if(view != null) {
                holder = new ImageViewHolder(view);
            }
        }

        return holder;
    }

    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        // This cast works for audio rows too, because AudioViewHolder extends ImageViewHolder.
        ImageViewHolder holder = ((ImageViewHolder)vh);

        if(items != null && items.size() > position) {
            MediaItem item = items.get(position);
            if(item.loaded == false) {
                item.loadMediaInfo(context);
            }
            // A recycled holder may still have a load running for its earlier item; cancelling it
            // stops an old bitmap from appearing here.
            if(holder.loadTask != null) {
                holder.loadTask.cancel(true);
                holder.loadTask = null;
            }
            holder.loadTask = new ThumbnailTask(holder.thumbnail);
            holder.loadTask.execute(new MediaItem[]{item});
            // The thumbnail stays hidden until showThumbnail sets a bitmap. A null result leaves
            // it hidden.
            holder.thumbnail.setVisibility(View.INVISIBLE);
            if(mediaType == 3) {
                AudioViewHolder audio = ((AudioViewHolder)vh);
                audio.titleText.setText(item.name);
                audio.artistText.setText(item.artist);
            }
            if(item.checked == true) {
                holder.checkIcon.setVisibility(View.VISIBLE);
            } else {
                holder.checkIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    private class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView thumbnail = null;
        ImageView checkIcon = null;
        ThumbnailTask loadTask = null;

        public ImageViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            loadTask = null;

            thumbnail   = (ImageView)v.findViewById(R.id.ivItem);
            checkIcon   = (ImageView)v.findViewById(R.id.ivCheck);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();

            if(MediaAdapter.this.items != null && position >= 0 && MediaAdapter.this.items.size() > position) {
                MediaItem item = MediaAdapter.this.items.get(position);
                // The flag lives on the MediaItem, so a row bound again later shows the same check
                // state. The listener gets the item after the toggle.
                item.checked = !item.checked;
                if(item.checked == true) {
                    checkIcon.setVisibility(View.VISIBLE);
                }
                else {
                    checkIcon.setVisibility(View.INVISIBLE);
                }
                listener.onItemChanged(item);
            }
        }
    }

    private class AudioViewHolder extends ImageViewHolder {
        TextView titleText  = null;
        TextView artistText = null;

        public AudioViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);

            titleText   = (TextView)v.findViewById(R.id.tvName);
            artistText  = (TextView)v.findViewById(R.id.tvArtist);
        }
    }

    /**
     * doInBackground runs on a worker thread, and onPostExecute brings the bitmap back on the UI
     * thread to set it.
     */
    class ThumbnailTask extends AsyncTask {
        // Using a weak reference means you won't prevent garbage collection
        private final WeakReference<ImageView> imageRef;

        public ThumbnailTask(ImageView image) {
            imageRef = new WeakReference<ImageView>(image);
        }

        /**
         * Only the first item passed to execute is used.
         */
        protected Bitmap loadThumbnail(MediaItem... items) {
            MediaItem item = items[0];
            return (item != null) ? item.getThumbnail(context) : null;
        }

        protected void showThumbnail(Bitmap image) {
            // A cancelled task drops its bitmap, so a row rebound to another item is left alone.
            if (isCancelled()) {
                image = null;
            }
            if (image != null) {
                final ImageView view = imageRef.get();
                if (view != null) {
                    view.setImageBitmap(image);
                    view.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadThumbnail((MediaItem[])objects);
        }

        @Override
        protected void onPostExecute(Object image) {
            Bitmap result = (Bitmap)image;
            showThumbnail(result);
        }
    }

}
