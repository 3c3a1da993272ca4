/*
 * Binds a list of Folder records to RecyclerView rows and sends taps on each row back to a
 * FolderActionListener. Binding looks up the folder's owner through OwnerDao and checks that the
 * folder's latest media file still exists, clearing it through FolderDao when it does not. It then
 * starts an ImageLoadTask for the preview and fills in size, bookmark, colour and the play or sync
 * icon. The adapter keeps the caller's list by reference, and both binding and refreshItem change
 * Folder objects in place. A tap on the sync icon is handled inside the holder, which shows a
 * toast about the folder's sync state instead of calling the listener.
 */
package com.garralin.folder.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garralin.folder.R;
import com.garralin.folder.Utils.ImageLoadTask;
import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.database.Owner;
import com.garralin.folder.database.FolderDao;
import com.garralin.folder.database.Folder;
import com.garralin.folder.database.OwnerDao;
import com.garralin.folder.database.SyncSchedule;

import java.io.File;
import java.util.ArrayList;

public class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * Caller's list, held by reference and never copied; null is allowed and shows zero rows.
     */
    private ArrayList<Folder> folders = null;
    private Context context = null;
    private FolderActionListener listener = null;
    private OwnerDao ownerDao = null;
    private FolderDao folderDao = null;
    /**
     * One MediaUtils serves every row for thumbnails, directory sizes, size text and sync error
     * messages.
     */
    private MediaUtils utils = new MediaUtils();

    public FolderAdapter(Context context, ArrayList<Folder> folders,FolderActionListener listener) {
        this.context = context;
        this.folders = folders;
        this.listener = listener;
        ownerDao = new OwnerDao(context);
        folderDao = new FolderDao(context);
    }

    @Override
    public int getItemCount() {
        return folders!=null?folders.size():0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        FolderViewHolder holder = (FolderViewHolder)viewHolder;
        // Skips binding when the list is null or shorter than the requested position, so a stale
        // bind leaves the row untouched.
        if(folders!=null && folders.size()>position){

            Folder folder = folders.get(position);

            if (folder.latest != null
                    && !folder.latest.path.isEmpty()) {

                // If the latest item's file is gone, the record is cleared in the database and in
                // memory, so the checks further down fall through to the empty preview and hide
                // the play icon.
                File file = new File(folder.latest.path);
                if (file.exists() == false) {
                    folderDao.updateLatest(folder.path, null);
                    folder.latest = null;
                } else {
                    // 지연로딩... 포토정보조회
                    if (folder.latest.loaded == false) {
                        folder.latest.loadMediaInfo(context);
                    }
                }
            }

            Owner owner = null;

            if(folder.owner!=null && !folder.owner.isEmpty()){

                // Looks the owner up by the folder's owner key; with no key, a blank Owner is used
                // instead, whose null name makes the label fall back to the raw owner key.
                owner = ownerDao.getOwner(folder.owner);
            }else{
                owner= new Owner();
            }

            // Each known type code picks a drive icon drawable.
            switch(folder.type){
                case 0:
                    holder.ivDrive.setImageResource(R.drawable.drive_nomal);
                    break;
                case 1:
                    holder.ivDrive.setImageResource(R.drawable.drive_share);
                    break;
                case 2:
                    holder.ivDrive.setImageResource(R.drawable.drive_public);
                    break;
                case 3:
                    holder.ivDrive.setImageResource(R.drawable.drive_save_space);
                    break;
                case 5:
                    holder.ivDrive.setImageResource(R.drawable.drive_disconnect);
                    break;
                case 6:
                    holder.ivDrive.setImageResource(R.drawable.drive_share_connect);
                    break;
                case 7:
                    holder.ivDrive.setImageResource(R.drawable.drive_public_connect);
                    break;
            }

            if(owner.name==null) {
                holder.tvOwner.setText(folder.owner);
            }else{
                holder.tvOwner.setText(owner.name);
            }

            // The owner's photo and email are both handed over so the thumbnail can be drawn from
            // either.
            utils.loadThumbnail(holder.ivPhoto,owner.photo,owner.email);

            // Holders are recycled, so any load started for the row's previous folder is cancelled
            // before a new one may be started for this folder.
            if(holder.loadTask != null) {
                holder.loadTask.cancel(true);
                holder.loadTask = null;
            }

            // A preview is loaded only when the latest item has a non-empty media id; otherwise
            // the placeholder image and background are set explicitly so a recycled row does not
            // keep an old picture.
            if(folder.latest!=null &&
                    folder.latest.mediaId != null && !folder.latest.mediaId.isEmpty()){
                holder.loadTask = new ImageLoadTask(holder.ivItem,folder.latest);
                holder.loadTask.setScaleToFit(false);
                holder.loadTask.execute();
            }else{
                holder.ivItem.setImageResource(R.drawable.empty);
                holder.ivItem.setBackgroundResource(R.drawable.folder_image_background);
            }

            if(folder.bookmarked){
                holder.ivBookMark.setVisibility(View.VISIBLE);
            }else{
                holder.ivBookMark.setVisibility(View.GONE);
            }

            holder.tvFolderName.setText(folder.name);

            holder.tvFolderName.setBackgroundColor(folder.color);

            // A size of 0 triggers a directory scan, and the result is cached on the Folder
            // object; an empty folder whose scan also returns 0 is scanned again on every bind.
            if(folder.size==0) {
                folder.size = utils.getDirSize(folder.path);
            }

            holder.tvFolderSize.setText(utils.formatSize(folder.size));

            // Any sync id other than -1 (a schedule id of 0 or more, or -2) shows the sync-state
            // icon in place of the play icon.
            if (folder.syncId!=-1) {
                holder.ivPlay.setVisibility(View.GONE);
                holder.ivSyncState.setVisibility(View.VISIBLE);
            } else {
                // The play icon needs both a known type on the latest item (type not -1) and the
                // folder being playable.
                if(folder.latest!=null &&
                        folder.latest.type != -1){
                    if(folder.playable){
                        holder.ivPlay.setVisibility(View.VISIBLE);
                    }else
                        holder.ivPlay.setVisibility(View.GONE);
                }else{
                    // 폴더 동영상 정보가 업는 경우
                    holder.ivPlay.setVisibility(View.GONE);
                }
                holder.ivSyncState.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Finds the first folder in the list with the same path, reloads it from the database and
     * copies the stored values into the existing object, then redraws just that row. Nothing
     * happens if no path matches or the database has no row for it.
     */
    public void refreshItem(Folder folder){
        Folder targetFolder = null;
        int position = -1;
        for(int i=0;i<folders.size();i++) {
            targetFolder = folders.get(i);
            if(folder.path.equals(targetFolder.path)) {
                position = i;
                break;
            }
        }

        // The position check keeps targetFolder from being used when the loop ended without a
        // match, because it then still holds the last folder examined.
        if(position>=0 && position<folders.size()) {

            FolderDao folderDao = new FolderDao(context);
            Folder dbFolder = folderDao.getFolderByPath(folder.path);
            if(dbFolder!=null) {
                targetFolder.copyFrom(dbFolder);
                notifyItemChanged(position);
            }

        }
    }

    /**
     * Swaps in a new list reference (null allowed) and rebinds every row.
     */
    public void setFolders(ArrayList<Folder> folders){
        this.folders = folders;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = null;

        final LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        // attachToRoot is false because RecyclerView attaches the row view itself.
        view = inflater.inflate(R.layout.item_folder,viewGroup,false);

        if(view!=null){
            return new FolderViewHolder(view);
        }else{
            return null;
        }
    }

    /**
     * Callbacks for row taps; the sync-state icon has no callback because the holder handles it
     * directly.
     */
    public interface FolderActionListener{

        public void onFolderClick(Folder folder);
        public void onPlayClick(Folder folder);
        public void onDriveClick(Folder folder);
        public void onMoreClick(Folder folder);
    }

    /**
     * Caches the row's views and the preview load currently running for it; one click handler
     * serves all five clickable views.
     */
    private class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageLoadTask loadTask = null;
        View layoutSelect;
        TextView tvOwner;
        ImageView ivBookMark;
        TextView tvFolderSize;
        ImageView ivPlay;
        ImageView ivSyncState;
        ImageView ivDrive;
        ImageView ivPhoto;
        ImageView ivItem;
        TextView tvFolderName;
        ImageView ivMore;

        FolderViewHolder(View itemView) {
            super(itemView);

            layoutSelect = itemView.findViewById(R.id.layoutSelect);
            tvOwner = (TextView)itemView.findViewById(R.id.tvOwner);
            ivBookMark = (ImageView)itemView.findViewById(R.id.ivBookMark);
            tvFolderSize = (TextView)itemView.findViewById(R.id.tvFolderSize);
            ivPlay = (ImageView)itemView.findViewById(R.id.ivPlay);
            ivSyncState = (ImageView)itemView.findViewById(R.id.ivSyncState);
            ivDrive = (ImageView)itemView.findViewById(R.id.ivDrive);
            ivPhoto = (ImageView)itemView.findViewById(R.id.ivPhoto);
            ivItem = (ImageView)itemView.findViewById(R.id.ivItem);
            tvFolderName = (TextView)itemView.findViewById(R.id.tvFolderName);
            ivMore = (ImageView)itemView.findViewById(R.id.ivMore);

            layoutSelect.setOnClickListener(this);
            ivDrive.setOnClickListener(this);
            ivMore.setOnClickListener(this);
            ivPlay.setOnClickListener(this);
            ivSyncState.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            int vID = v.getId();

            // The position is read at click time, not at bind time, so it reflects any moves made
            // since the row was bound.
            int pos = getAdapterPosition();

            // Guards against a click that arrives after the list was replaced with a shorter one, or
            // during a pending layout, when the position is NO_POSITION (-1).
            if(folders!=null && pos>=0 && folders.size()>pos) {
                Folder folder = folders.get(pos);

                // With no listener set, every tap is ignored, including the sync icon even though
                // it does not use the listener.
                if (listener != null) {
                    if(vID== R.id.ivMore){

                        listener.onMoreClick(folder);
                    }else if(vID==R.id.ivPlay){

                        listener.onPlayClick(folder);
                    }else if(vID==R.id.ivSyncState){

                        // Error code stays -1 unless the folder's sync entry is found or its
                        // sync id is -2; either way a message is looked up, falling back to the
                        // generic sync text.
                        String errorMessage = null;
                        int errorCode = -1;
                        // For example, sync id 3 reads schedule 3 and uses its syncState when the
                        // entry has a folder path; sync id -2 passes -2 on directly.
                        if(folder.syncId>=0){

                            SyncSchedule syncInfo = null;

                            syncInfo = folderDao.getSyncInfo(folder.syncId);

                            if (syncInfo.folderPath != null) {

                                errorCode = syncInfo.syncState;

                            }
                        }else if(folder.syncId==-2){

                            errorCode = folder.syncId;
                        }

                        // A null result falls back to the generic folder sync string.
                        errorMessage = utils.getErrorMessage(context, errorCode);

                            if(errorMessage==null) {
                                errorMessage = context.getString(R.string.folder_sync);

                            }

                        // The message is treated as a format pattern with the folder name as its
                        // argument; a pattern without a placeholder simply ignores the name.
                        errorMessage = String.format(errorMessage,folder.name);

                        Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();


                    }else if(vID==R.id.ivDrive){

                        listener.onDriveClick(folder);
                    }else {

                        // Any other registered view, which here is only layoutSelect, counts as a
                        // tap on the folder itself.
                        listener.onFolderClick(folder);
                    }
                }
            }
        }
    }
}
