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
import com.garralin.folder.database.MediaFolderLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 내부 폴더를 보여주기 위한 Adapter. RecyclerView.Adapter를 사용하여 데이터를 보여주고, AsyncTask를 사용하여
 * 폴더의 대표 미디어 썸네일을 보여준다.
 */
public class MediaFolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * folders stays null until setData; getItemCount and the bind and click paths treat null as an
     * empty list.
     */
    private ArrayList<MediaFolder> folders = null;  // 내부 폴더 객체 리스트
    private FolderListener listener = null;         // 아이템 클릭 등 이벤트를 처리할 리스너 객체

    /**
     * Adapter 생성자
     * @param listener 아이템 클릭등 리스너
     */
    public MediaFolderAdapter(FolderListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.folders != null? this.folders.size(): 0;
    }

    /**
     * 지정된 위치의 폴더 데이터를 홀더에 표시하고, 썸네일은 비동기로 읽어온다.
     *
     * @param holder 폴더 항목의 ViewHolder
     * @param position 항목의 순번
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder builds only FolderViewHolder and the adapter
        // has a single view type.
        FolderViewHolder folderHolder = (FolderViewHolder)holder;
        // A position at or past the list size leaves the holder untouched, so its views keep
        // whatever they showed before.
        if (this.folders != null && this.folders.size() > position) {
            MediaFolder item = this.folders.get(position);
            // 폴더에 대응하는 미디어 아이템 개수가 정의되지 않았다면 개수를 읽어온다.
            if (item.itemCount < 0) {
                // This runs on the UI thread inside the bind, unlike the thumbnail work below.
                item.loadCover(folderHolder.countLabel.getContext());
            }
            // The count is wrapped in parentheses, for example 12 items shows "(12)"; the task
            // rewrites this label once the thumbnail arrives.
            String countLabel = "(" + item.itemCount + ")";
            folderHolder.countLabel.setText(countLabel);

            // 썸네일은 백그라운드 쓰레드에서 읽고, 뷰 갱신은 UI 쓰레드에서 실행된다.
            // 이전 작업이 남아 있다면 취소한다.
            if (folderHolder.thumbTask != null) {
                // A recycled holder may still carry the task from its previous item; cancelling
                // it, together with the isCancelled check in showThumbnail, stops that old result
                // from overwriting this item's views.
                folderHolder.thumbTask.cancel(true);
                folderHolder.thumbTask = null;
            }
            folderHolder.thumbTask = new ThumbnailTask(folderHolder);
            // One folder goes in per task; on current platform versions, execute queues tasks on a
            // single serial executor, so thumbnails load one at a time in bind order.
            folderHolder.thumbTask.execute(new MediaFolder[]{item});
            // Hides the icon until a bitmap arrives, so a recycled view does not show the previous
            // folder's thumbnail; if loading yields null the icon stays hidden.
            folderHolder.icon.setVisibility(View.INVISIBLE); // 썸네일이 로드될 때까지 숨긴다
            folderHolder.nameText.setText(item.getFolderName());

            // Shows the badge only when at least one item of the folder is selected, for example 3
            // selected items show "3"; zero hides it.
            int selectedCount = item.selectedItems.size();
            if (selectedCount > 0) {
                folderHolder.badge.setText(String.format("%d", selectedCount));
                folderHolder.badge.setVisibility(View.VISIBLE);
            } else  {
                folderHolder.badge.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 지정된 폴더가 수정된 후 다시 보여지도록 한다.
     *
     * @param folder 업데이트할 대상 Folder 객체
     */
    public void refreshFolder(MediaFolder folder) {
        // Throws if called before setData, since folders is still null here; indexOf matches with
        // MediaFolder.equals.
        int index = this.folders.indexOf(folder);
        // indexOf gives -1 for a folder not in the list, so nothing is redrawn then.
        if (index >= 0 && index < this.folders.size()) {
            this.notifyItemChanged(index);
        }
    }

    /**
     * 지정된 데이터 로더를 기반으로 현재 자신의 데이터를 업데이트한다.
     *
     * @param loader MediaFolderLoader 객체.
     */
    public void setData(MediaFolderLoader loader) {
        // Keeps the loader's list reference rather than copying it, and does not notify the
        // RecyclerView, so the caller must trigger a refresh.
        this.folders = loader.folders;
    }

    // Invoked when the RecyclerView needs a new {@link RecyclerView.ViewHolder} of the given type to represent an item.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot must be false because RecyclerView adds the item view to its parent itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media_select, parent, false);
        if (itemView != null) {
            return new FolderViewHolder(itemView);
        } else {
            return null;
        }
    }

    /**
     * 리스트를 구성할 폴더 아이템 뷰를 보관하는 ViewHolder 클래스이다.
     *
     */
    private class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView countLabel;       // 폴더에 대응하는 미디어 갯수를 표시하는 라벨
        ImageView icon;            // 폴더의 배경으로 사용될 미디어의 썸네일 이미지
        TextView badge;            // 폴더의 공유 개수를 표시하는 배지
        TextView nameText;         // 폴더명 라벨
        ThumbnailTask thumbTask;   // 패널 썸네일 비동기 로더

        /**
         * FolderViewHolder 객체 생성자. 클릭 리스너를 지정하고 하위 뷰를 찾아 둔다.
         *
         * @param view 항목을 구성할 View 객체
         */
        public FolderViewHolder(View view) {
            super(view);
            // 아이템 뷰에 클릭 및 롱클릭 리스너 객체 지정.
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            // Stays null until the first bind starts a task.
            this.thumbTask = null;
            this.countLabel = (TextView)view.findViewById(R.id.tvItemCount);
            this.icon = (ImageView)view.findViewById(R.id.ivFolder);
            this.badge = (TextView)view.findViewById(R.id.tvCount);
            this.nameText = (TextView) view.findViewById(R.id.tvFolderName);
        }

        /**
         * 폴더 아이템이 클릭되었다면 리스너의 클릭 메소드를 호출한다.
         *
         * @param v 클릭된 아이템 뷰
         */
        @Override
        public void onClick(View v) {
            int pos = this.getAdapterPosition();
            // getAdapterPosition returns NO_POSITION (-1) while the layout is pending, so -1 is
            // excluded along with positions past the end.
            if (folders != null && pos >= 0 && folders.size() > pos) {
                MediaFolder folder = folders.get(pos);
                // The listener is called without a null check, so the constructor must be given a
                // non-null listener.
                listener.onItemClick(folder);
            }
        }

        /**
         * 폴더 아이템이 롱클릭되었다면 리스너의 롱클릭 메소드를 호출한다.
         *
         * @param v 롱클릭된 아이템 뷰
         * @return 항상 true (롱클릭 이벤트 소비)
         */
        @Override
        public boolean onLongClick(View v) {
            int pos = this.getAdapterPosition();
            // The same NO_POSITION check as in onClick.
            if (folders != null && pos >= 0 && folders.size() > pos) {
                MediaFolder folder = folders.get(pos);
                listener.onItemLongClick(folder);
            }
            // Returns true even when no folder matches, so a long click never also fires onClick.
            return true;
        }
    }

    /**
     * 폴더 클릭과 롱 클릭등 이벤트를 처리할 핸들러.
     *
     */
    public interface FolderListener {
        /**
         * 폴더가 클릭되면 호출되는 메소드.
         *
         * @param folder 클릭된 아이템의 폴더 객체
         */
        void onItemClick(MediaFolder folder);

        /**
         * 폴더가 롱 클릭되면 호출되는 메소드.
         *
         * @param folder 롱 클릭된 아이템의 폴더 객체
         */
        void onItemLongClick(MediaFolder folder);
    }

    /**
     * 각 폴더의 대표 미디어 썸네일을 백그라운드 쓰레드에서 비동기적으로 로드하고
     * 현재 표시되고 있는 리스트 항목의 뷰에 설정해 준다.
     *
     */
    class ThumbnailTask extends AsyncTask {
        /**
         * A weak reference lets the holder be collected while the task still runs; showThumbnail
         * skips the update when it is gone.
         */
        private final WeakReference<FolderViewHolder> holderRef;    // 홀더 객체는 약한 참조로 관리
        /**
         * These keep their defaults until loadThumbnail fills them on the background thread.
         */
        private String name = "";           // 로드한 폴더 이름
        private int count = 0;              // 로드한 폴더에 소속된 미디어 항목의 수
        private Context context;            // 썸네일 로드에 사용할 Context 객체

        /**
         * ThumbnailTask 클래스 생성자. 현재 업데이트할 리스트 아이템의 홀더를 저장한다.
         *
         * @param holder AsyncTask의 명령수행의 대상이 되는 FolderViewHolder 객체
         */
        public ThumbnailTask(FolderViewHolder holder) {
            this.holderRef = new WeakReference<>(holder);
            // Context is taken on the UI thread at construction so the background step does not
            // touch the view.
            this.context = holder.icon.getContext();
        }

        /**
         * 백그라운드 쓰레드에서 Folder 객체의 대표 미디어 썸네일을 비트맵으로 리턴한다.
         *
         * @param params MediaFolder 객체를 가진 객체 배열. 하나만 전달됨
         * @return 썸네일 이미지 비트맵 객체
         */
        protected Bitmap loadThumbnail(MediaFolder... params) {
            // Only the first folder is used; onBindViewHolder always passes a one-element array.
            MediaFolder item = params[0];
            // Count and name are captured with the bitmap so showThumbnail rewrites the labels
            // with values matching the thumbnail.
            this.count = item.itemCount;
            this.name = item.getFolderName();
            // Runs on the background thread, so loadMediaInfo may do blocking I/O; the loaded flag
            // avoids reloading on each bind.
            if (!item.coverItem.loaded) {
                item.coverItem.loadMediaInfo(this.context);
            }
            // A null return is allowed; showThumbnail then leaves the icon hidden.
            return item.coverItem.getThumbnail(this.context);
        }

        /**
         * 백그라운드에서 loadThumbnail()을 통해 추출된 썸네일 이미지를 홀더의 뷰에 설정한다.
         *
         * @param result 썸네일 이미지 비트맵 객체, 생성실패는 null로 전달됨
         */
        protected void showThumbnail(Bitmap result) {
            // cancel(true) does not stop onPostExecute on every path, so this check drops results
            // from superseded tasks.
            if (this.isCancelled() == false) {
                FolderViewHolder holder = this.holderRef.get();
                if (holder != null) {
                    // Uses the count captured when the background work began, not the folder's
                    // current value.
                    String countLabel = "(" + this.count + ")";
                    holder.countLabel.setText(countLabel);
                    if (result != null) {
                        holder.icon.setImageBitmap(result);         // 배경 이미지 설정
                        holder.icon.setVisibility(View.VISIBLE);
                    }
                    holder.nameText.setText(this.name);
                }
            }
        }

        /**
         * Runs on the worker thread, so it must not touch views.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // The raw AsyncTask passes a MediaFolder[] from execute; the cast relies on
            // onBindViewHolder always passing exactly that array type.
            return this.loadThumbnail((MediaFolder[])params);
        }

        /**
         * Runs on the UI thread, which is why the views are set from here.
         */
        @Override
        protected void onPostExecute(Object o) {
            this.showThumbnail((Bitmap)o);
        }
    }
}
