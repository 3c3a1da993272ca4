/*
 * Holds the list of chosen files, shown as items with thumbnails and names, and removes an item
 * when it is tapped. The owner changes the list through updateSelection, toggleFile and
 * clearSelection, and each removal by tap is reported to the listener with the removed file. A
 * single file added by toggleFile goes to the front, while files from updateSelection are appended
 * at the end. getSelectedFiles returns the live list, so changes made through it bypass the
 * adapter's notifications.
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

import java.io.File;
import java.util.ArrayList;

/**
 * 파일 탐색기 내부에서 상단에 선택된 파일 목록을 보여준다.
 */
public class SelectedFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<File> selectedFiles = new ArrayList<>();
    private OnFileRemovedListener listener;
    private MediaUtils formatter;

    private class SelectedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView thumbnail;
        TextView nameView;
        ImageLoadTask thumbnailTask;

        public SelectedViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            thumbnailTask = null;
            thumbnail = (ImageView) itemView.findViewById(R.id.ivFile);
            nameView = (TextView) itemView.findViewById(R.id.tvName);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A second tap while the removal is pending gives NO_POSITION (-1).
            if (position >= 0 && position < selectedFiles.size()) {
                // The file is removed before the listener runs, so the listener already sees the
                // list without it.
                File file = selectedFiles.remove(position);
                SelectedFileAdapter.this.notifyItemRemoved(position);

                if (listener != null) {
                    listener.onFileRemoved(file);
                }
            }
        }
    }

    /**
     * 선택된 파일 제거 리스너
     *
     */
    public interface OnFileRemovedListener {
        void onFileRemoved(File file);
    }

    public SelectedFileAdapter(Context ctx, OnFileRemovedListener listener) {
        super();
        this.context = ctx;
        this.listener = listener;
        this.formatter = new MediaUtils();
    }

    @Override
    public int getItemCount() {
        return selectedFiles.size();
    }

    /**
     * 선택된 파일(들)을 업데이트한다.
     * @param files 업데이트(추가 또는 제거)할 파일 목록
     * @param add 제거(false) / 추가(true)를 선택
     */
    public void updateSelection(ArrayList<File> files, boolean add) {
        // Removing first keeps each given file at most once in the list: with add true the files
        // move to the end, with add false they are dropped. Example: [a, b, c] with ([b], true)
        // gives [a, c, b].
        for (File file : files) {
            if (selectedFiles.indexOf(file) != -1)
                selectedFiles.remove(file);
        }
        if (add)
            selectedFiles.addAll(files);

        notifyDataSetChanged();
    }

    /**
     * 선택된 파일을 리스트에 추가하거나 삭제한다.
     * @param file 추가 혹은 삭제할 파일.
     */
    public void toggleFile(File file) {
        if (selectedFiles.contains(file)) {
            int index = selectedFiles.indexOf(file);
            // indexOf and remove(Object) both act on the first equal entry, so the notified index
            // is the row that was removed.
            selectedFiles.remove(file);
            notifyItemRemoved(index);
        }
        else {
            // The newest pick is inserted at the front, so it shows first.
            selectedFiles.add(0, file);
            notifyItemInserted(0);
        }
    }

    /**
     * 선택된 파일 목록을 모두 제거한다.
     */
    public void clearSelection() {
        selectedFiles.clear();

        notifyDataSetChanged();
    }

    /**
     * 선택된 파일들의 목록을 리턴한다.
     * @return 선택된 파일 목록
     */
    public ArrayList<File> getSelectedFiles() {
        return selectedFiles;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SelectedViewHolder selectedHolder = (SelectedViewHolder) holder;
        File file = null;
        if (position < selectedFiles.size()) {
            file = selectedFiles.get(position);
        }
        if (file != null) {
            selectedHolder.nameView.setText(file.getName());

            // Cancels the task left from the holder's previous file so that AsyncTask does not
            // deliver its result for the new row through onPostExecute.
            if (selectedHolder.thumbnailTask != null) {
                selectedHolder.thumbnailTask.cancel(true);
                selectedHolder.thumbnailTask = null;
            }

            // A new thumbnail task starts on every bind, on the shared thread pool so that loads
            // run in parallel.
            selectedHolder.thumbnailTask = new ImageLoadTask(selectedHolder.thumbnail, new MediaItem(file));
            selectedHolder.thumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView =
                LayoutInflater.
                        from(parent.getContext()).
                        inflate(R.layout.item_explorer_select_file, parent, false);

        RecyclerView.ViewHolder holder = null;
        if (itemView != null)
            holder = new SelectedViewHolder(itemView);

        return holder;
    }
}
