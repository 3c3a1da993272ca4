/*
 * A RecyclerView adapter that shows one folder's media items, folders first and then files, with
 * an optional up row at index 0, and tracks local, drive, upload, download and copy state per row.
 * setFolder and rebuildList own the list order and pick the up row; onBindViewHolder sets the icon
 * and name, then hands the rest of the row to bindTransferItem or bindNormalItem depending on
 * proSize. onTransferUpdate takes progress broadcasts and updates or replaces rows in place, and
 * updateItem refreshes one row from the drive database. ItemViewHolder sends taps to the
 * ItemActionListener or cancels transfers itself.
 */
package com.garralin.folder.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garralin.folder.R;
import com.garralin.folder.Utils.ClickHorizontalScrollView;
import com.garralin.folder.Utils.FileCopyTask;
import com.garralin.folder.Utils.ImageLoadTask;
import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.database.DriveDao;
import com.garralin.folder.database.Owner;
import com.garralin.folder.database.MediaItem;
import com.garralin.folder.database.MediaList;
import com.garralin.folder.database.OwnerDao;
import com.garralin.folder.database.Folder;
import com.garralin.folder.drive.DriveBase;
import com.garralin.folder.drive.FileDownloader;
import com.garralin.folder.drive.Uploader;

import java.io.File;

/**
 * All rows come from the single items list, which onClick also reads by adapter position, so every
 * notify call here uses indexes into that list.
 */
public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context = null;
    private Folder folder = null;
    /**
     * This instance is never reassigned; rebuildList clears and refills it, so a caller's list is
     * copied in rather than kept.
     */
    private MediaList items = new MediaList();
    private OwnerDao ownerDao = null;
    private DriveDao driveDao = null;
    private MediaUtils utils = null;
    /**
     * Set only when folder.type is 10; it changes how the up row is found, which icons show and
     * whether the more button is offered.
     */
    private boolean shareMode = false;
    /**
     * The row drawn as "..", or null. Binding and clicks find it with equals, and rebuildList
     * leaves it out by identity before choosing a new one.
     */
    private MediaItem parentItem = null;
    private ItemActionListener listener = null;
    /**
     * Outside share mode, the up row is the parent directory of this path.
     */
    private String currentPath = null;
    /**
     * Outside share mode, an up row is only added when this is above 0. The value also goes to the
     * child-count scan for folder rows.
     */
    private int depth = 0;
    /**
     * typeFilter is only passed on to the child-count scan as its file-type filter (-1 for every
     * type); the order of the list comes from sortType.
     */
    private int typeFilter = -1;
    /**
     * Picks one of the six orders in MediaUtils.sortItems (0 to 5); any other value leaves each
     * group in its incoming order.
     */
    private int sortType = 4;

    /**
     * driveDao, utils, folder and shareMode must all be set before setFolder, because rebuildList
     * reads each of them on its first run.
     */
    public ItemAdapter(Context context, Folder folder, MediaList items, ItemActionListener listener, int sortType, int typeFilter, int depth) {
        this.context = context;
        this.listener = listener;
        this.driveDao = new DriveDao(context);
        this.ownerDao = new OwnerDao(context);
        this.utils = new MediaUtils();
        if(folder.type == 10) {
            this.shareMode = true;
        }
        this.folder = folder;
        setFolder(folder.path, items, sortType, typeFilter, depth);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_item, parent, false);
        ItemViewHolder holder = null;

        if(view != null) {
            holder = new ItemViewHolder(view);
        }

        return holder;
    }

    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        ItemViewHolder holder = ((ItemViewHolder)vh);

        if(items != null && items.size() > position) {
            Owner owner = null;
            boolean up = false;
            MediaItem item = items.get(position);

            if(this.parentItem != null && parentItem.equals(item)) {
                up = true;
            }

            // A recycled holder may still be loading the icon of the item it showed before.
            // Cancelling that task stops a late result from landing on this row.
            if(holder.thumbnailTask != null) {
                holder.thumbnailTask.cancel(true);
                holder.thumbnailTask = null;
            }

            // Holders are reused, so the badge is hidden first; only the shared-folder branch
            // turns it back on.
            holder.checkIcon.setVisibility(View.GONE);

            if(up) {
                holder.icon.setImageResource(R.drawable.type_folder_up);
                holder.nameText.setText("..");
            } else {
                // Media info is loaded lazily, once per item, and only for items that have a local
                // path.
                if(item.loaded == false && item.path != null && item.path.isEmpty() == false) {
                    item.loadMediaInfo(context);
                }
                // Type 0 is drawn as a folder and type 1 gets its thumbnail on the spot. Every
                // other type loads in the background so binding does not wait on decoding.
                if(item.type == 0) {
                    // In share mode a folder with no parent id but an owner is drawn with its
                    // owner's thumbnail and a share badge.
                    if(shareMode == true && (item.parentId == null || item.parentId.isEmpty() == true) && item.owner != null) {
                        owner = ownerDao.getOwner(item.owner);
                        utils.loadThumbnail(holder.icon, owner.photo, owner.email);
                        holder.checkIcon.setVisibility(View.VISIBLE);
                        holder.checkIcon.setImageResource(R.drawable.share_folder_mini);
                    } else {
                        holder.icon.setImageResource(R.drawable.type_folder);
                    }
                } else if(item.type == 1) {
                    Bitmap image = item.getThumbnail(context);
                    holder.icon.setImageBitmap(image);
                } else {
                    holder.thumbnailTask = new ImageLoadTask(holder.icon, item);
                    // The thread pool executor lets several row thumbnails load at once instead of
                    // queuing on AsyncTask's default serial executor.
                    holder.thumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
                // owner is set only in the share branch, so the owner's name is appended only
                // to shared folders.
                if(owner != null && owner.name != null && owner.name.isEmpty() == false) {
                    holder.nameText.setText(item.name + "  (" + owner.name + ")");
                } else {
                    holder.nameText.setText(item.name);
                }
            }

            // proSize above -2 marks an item with a running transfer
            if(item.proSize > -2) {
                bindTransferItem(holder, item);
            } else {
                bindNormalItem(holder, item, owner, up);
            }
        }
    }

    /**
     * Handles a transfer broadcast whose "state" picks the kind of transfer (3 download, 2 upload,
     * 11 copy). Any other state leaves item null, so the method does nothing.
     */
    public void onTransferUpdate(Intent intent) {
        String id = intent.getStringExtra("id");
        String name = intent.getStringExtra("name");
        String folderPath = intent.getStringExtra("path");
        long current_size = intent.getLongExtra("size", 0);
        long total_size = intent.getLongExtra("total_size", 0);
        int state = intent.getIntExtra("state", -1);
        MediaItem item = null;
        boolean renew = false;

        switch (state) {
            case 3: // download
                // A download matches on fileId, so "id" holds the drive key here, while for upload
                // and copy it holds a local path.
                item = items.findByFileId(id);
                if(item == null) {
                    item = new MediaItem();
                    item.fileId = id;
                    renew = true;
                }
                break;
            case 2: // upload
                item = items.findByPath(id);
                if(item == null) {
                    item = new MediaItem();
                    item.fileId = "";
                    renew = true;
                }
                break;
            case 11: // copy
                item = items.findByPath(id);
                if(item == null) {
                    item = new MediaItem();
                    item.fileId = "";
                    renew = true;
                }
                break;
        }

        // An update for an item not yet listed adds a placeholder row built from the broadcast;
        // proSize holds the bytes done so far.
        if(renew == true) {
            item.name = name;
            item.size = total_size;
            // The placeholder's path is the broadcast folder plus "/" plus the name, which is the
            // key the upload and copy branches look up later.
            item.path = folderPath + "/" + name;
            item.state = state;
            item.proSize = current_size;
            item.lastModified = System.currentTimeMillis();
            // The type is worked out from the name and the file, so the placeholder gets the right
            // icon before the transfer finishes.
            item.type = MediaItem.detectType(name, new File(item.path));
            items.add(item);
        }

        if(item != null) {
            // This is taken after any add, so a new placeholder has the last index until
            // rebuildList sorts it.
            int idx = items.indexOf(item);
            // Finished when the bytes done reach the total. For example, 1000 of 1000 swaps the
            // row for a fresh item, while 400 of 1000 only stores proSize 400 and redraws. Both at
            // 0 also counts as finished.
            if(current_size >= total_size) {
                MediaItem replace = null;
                // The finished row is rebuilt from where the result now lives: the drive record by
                // fileId after a download, the drive record by path after an upload, and the local
                // file after a copy.
                if(state == 3) {
                    MediaItem file = driveDao.getFileById(item.fileId);
                    replace = new MediaItem(file);
                } else if(state == 2) {
                    MediaItem file = driveDao.getFileByPath(item.path);
                    replace = new MediaItem(file);
                } else {
                    replace = new MediaItem(new File(item.path));
                }
                // Removing and re-adding at the same index keeps the row in place, so
                // notifyItemChanged(idx) below still points at it.
                items.remove(idx);
                items.add(idx, replace);
            } else {
                item.proSize = current_size;
                item.size = total_size;
                item.state = state;
            }
            // A new row goes through rebuildList so it lands in its sorted group and the up row is
            // chosen again; a known row only needs a redraw at its index.
            if(renew) {
                rebuildList(items);
            } else {
                notifyItemChanged(idx);
            }
        }
    }

    /**
     * The key may be a drive fileId or a local path. It is tried as a fileId first, then as a
     * path, and the drive record is fetched with whichever key matched. An unmatched key changes
     * nothing.
     */
    public void updateItem(String path) {
        if(path == null || path.isEmpty() == true) return;

        MediaItem cur = items.findByFileId(path);
        MediaItem file = null;
        if(cur == null) {
            cur = items.findByPath(path);
            file = driveDao.getFileByPath(path);
        } else {
            file = driveDao.getFileById(path);
        }

        if(cur != null) {
            int position = items.indexOf(cur);
            if(position >= 0 && position < items.size()) {
                // A drive record with a non-empty name is copied into the row; otherwise the row
                // is refreshed from the local file at its path.
                if(file.name.isEmpty() == false) {
                    cur.copyFrom(file);
                } else {
                    cur.copyFrom(new MediaItem(new File(cur.path)));
                }
                notifyItemChanged(position);
            }
        }
    }

    /**
     * Stores the new path, sort, filter and depth before rebuilding, because rebuildList reads all
     * four. Callers change folders through this method instead of making a new adapter.
     */
    public void setFolder(String folderPath, MediaList items, int sortType, int typeFilter, int depth) {
        this.currentPath = folderPath;
        this.sortType = sortType;
        this.typeFilter = typeFilter;
        this.depth = depth;
        rebuildList(items);
    }

    /**
     * Returns -1 for a null or empty path; otherwise it returns whatever MediaList.indexOf gives
     * for the row whose path matches.
     */
    public int indexOfPath(String folderPath) {
        int idx = -1;

        if(folderPath == null || folderPath.isEmpty() == true) return idx;

        MediaItem cur = items.findByPath(folderPath);
        idx = items.indexOf(cur);

        return idx;
    }

    /**
     * Rebuilds this.items from the given list: folders, then files, each sorted, then the up row
     * at index 0 if one applies. The argument may be this.items itself; it is split into copies
     * before this.items is cleared, so that works, and the old up row is left out of them.
     */
    private void rebuildList(MediaList items) {
        MediaList folders = new MediaList();
        MediaList files = new MediaList();

        for(MediaItem item : items) {
            // Skipping the old up row by identity keeps it from being sorted in among the real
            // folders when this.items is passed back in.
            if(item == this.parentItem) {
                continue;
            } else if(item.type == 0) {
                folders.add(item);
            } else {
                files.add(item);
            }
        }

        // Sorting folders and files apart keeps every folder ahead of every file, whatever order
        // sortType picks.
        utils.sortItems(folders, this.sortType);
        utils.sortItems(files, this.sortType);

        this.items.clear();
        this.items.addAll(folders);
        this.items.addAll(files);

        // Cleared before the branches below so a folder without an up row does not keep the
        // previous one.
        parentItem = null;
        // In share mode the up row comes from the drive record named by the first item's parent id,
        // or, for an empty list, from folder.folderId. A record of type -1 gets no row, but
        // parentItem still holds it.
        if(this.shareMode == true) {
            if(this.items.size() > 0) {
                MediaItem item = this.items.get(0);
                // Only the first item's parent id is read; it names the shared folder whose record
                // becomes the up row.
                if(item.parentId.isEmpty() == false) {
                    MediaItem info = driveDao.getFileById(item.parentId);
                    this.parentItem = new MediaItem(info);
                    if(this.parentItem.type != -1) {
                        this.items.add(0, this.parentItem);
                    }
                }
            } else {
                // For an empty shared list the row comes from folder.folderId, and it is added
                // here without the type -1 check used above.
                if(this.folder.folderId.isEmpty() == false) {
                    MediaItem info = driveDao.getFileById(this.folder.folderId);
                    this.parentItem = new MediaItem(info);
                    this.items.add(0, this.parentItem);
                }
            }
        } else {
            // Outside share mode, an up row needs depth above 0 and a non-empty current path; the
            // parent directory is worked out with File.getParent.
            if (this.depth > 0 && this.currentPath.isEmpty() == false) {
                File parent = new File(currentPath);
                String parentPath = parent.getParent();
                parentItem = this.items.findByPath(parentPath);
                if (parentItem != null) {
                    this.items.set(0, parentItem);
                } else {
                    // A parent that is not among the items is looked up in the drive database by
                    // path, so it can carry drive state if it has a record.
                    MediaItem driveFile = driveDao.getFileByPath(parentPath);
                    // An empty fileId means the parent path has no drive record; at the folder's
                    // root the record is looked up by folder.folderId and given the local path.
                    if (driveFile.fileId.isEmpty() == true) {
                        if(parentPath.equals(this.folder.path) == true) {
                            driveFile = driveDao.getFileById(this.folder.folderId);
                            if(driveFile.fileId != null && driveFile.fileId.isEmpty() == false) {
                                driveFile.path = parentPath;
                                this.parentItem = driveFile;
                            } else {
                                this.parentItem = new MediaItem(new File(parentPath));
                            }
                        } else {
                            this.parentItem = new MediaItem(new File(parentPath));
                        }
                    } else {
                        this.parentItem = new MediaItem(driveFile);
                    }
                    // The new up row is inserted ahead of the sorted folders and files.
                    this.items.add(0, parentItem);
                }
            }
        }

        // A full refresh, since a rebuild can change the order, the count and the up row all at
        // once.
        notifyDataSetChanged();
    }

    /**
     * One holder per row. The row, its three buttons and the name scroll view all share one click
     * handler, which branches on the tapped view's id.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView icon = null;
        ImageView checkIcon = null;
        TextView nameText = null;
        ImageView driveIcon = null;
        ImageView localIcon = null;
        TextView infoText = null;
        ProgressBar progressBar = null;
        TextView infoText2 = null;
        ImageView moreButton = null;
        ImageView cancelButton = null;
        ImageView retryButton = null;
        /**
         * The background icon load for the item now bound, kept so the next bind can cancel it.
         */
        ImageLoadTask thumbnailTask = null;

        ItemViewHolder(View v) {
            super(v);

            v.setOnClickListener(this);
            thumbnailTask = null;

            icon = (ImageView)v.findViewById(R.id.ivItem);
            checkIcon = (ImageView)v.findViewById(R.id.ivCheck);
            nameText = (TextView)v.findViewById(R.id.tvName);
            driveIcon = (ImageView)v.findViewById(R.id.ivDrive);
            localIcon = (ImageView)v.findViewById(R.id.ivLocal);
            infoText = (TextView)v.findViewById(R.id.tvInfo);
            progressBar = (ProgressBar)v.findViewById(R.id.pbUpdate);
            infoText2 = (TextView)v.findViewById(R.id.tvInfo2);
            moreButton = (ImageView)v.findViewById(R.id.ivMore);
            cancelButton = (ImageView)v.findViewById(R.id.ivCancel);
            retryButton = (ImageView)v.findViewById(R.id.ivRetry);

            // A maximum of 100 matches the percentage that bindTransferItem works out.
            progressBar.setMax(100);
            moreButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
            retryButton.setOnClickListener(this);

            // The name sits in a horizontal scroll view that would otherwise swallow taps; its
            // click listener passes them on to onClick.
            ClickHorizontalScrollView scrollView = (ClickHorizontalScrollView)v.findViewById(R.id.hsvName);
            scrollView.setClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns -1 while the adapter is being updated, and the range
            // check below drops such clicks.
            int position = getAdapterPosition();

            if(ItemAdapter.this.items != null && position >= 0 && position < ItemAdapter.this.items.size()) {
                MediaItem item = ItemAdapter.this.items.get(position);

                switch(v.getId()) {
                    case R.id.ivCancel:
                        // Cancelling a download stops the runner registered under the fileId,
                        // removes any partial file at the download path, and then resets the row
                        // from the drive record.
                        if(item.state == 3) {
                            DriveBase run = FileDownloader.downloads.get(item.fileId);
                            if(run != null) {
                                run.cancel();
                            }
                            String filePath = utils.getDownloadPath(context, item.fileId);
                            if(filePath != null && filePath.isEmpty() == false) {
                                File file = new File(filePath);
                                if(file.isFile() == true) {
                                    utils.deleteFile(context, item.type, file);
                                }
                            }
                            MediaItem temp = driveDao.getFileById(item.fileId);
                            temp = new MediaItem(temp);
                            // If the drive record still exists, the row is reset to a plain drive
                            // item (state 0, proSize -2, the no-transfer value); otherwise it
                            // takes on the empty record.
                            if(temp.fileId.isEmpty() == false) {
                                item.state = 0;
                                item.proSize = -2;
                                driveDao.updateState(item.fileId, item.state);
                                driveDao.updateProSize(item.fileId, item.proSize);
                            } else {
                                item.copyFrom(temp);
                            }
                            ItemAdapter.this.notifyItemChanged(position);
                        } else if (item.state == 2) {
                            // Cancelling an upload stops the runner registered under the local
                            // path and deletes the owner's drive record for that path. The local
                            // file stays.
                            DriveBase run = Uploader.uploads.get(item.path);
                            if(run != null) {
                                run.cancel();
                            }
                            driveDao.deleteByOwnerAndPath(item.owner, item.path);
                            item.fileId = "";
                            // State 10 with an empty fileId makes the row show as local only.
                            item.state = 10;
                            item.proSize = -2;
                            ItemAdapter.this.notifyItemChanged(position);
                        } else if (item.state == 11) {
                            // Cancelling a copy removes the row and sets a class-wide flag on
                            // FileCopyTask, not a flag tied to this one item.
                            items.remove(position);
                            FileCopyTask.cancelled = true;
                            Toast.makeText(context, R.string.user_copy_cancel,
                                    Toast.LENGTH_SHORT).show();
                            ItemAdapter.this.notifyItemRemoved(position);
                        }
                        break;
                    case R.id.ivMore:
                        if(listener != null) {
                            listener.onMoreClick(item);
                        }
                        break;
                    case R.id.ivRetry:
                        if(listener != null) {
                            listener.onRetryClick(item);
                        }
                        // The row is redrawn right after the listener call, so any state the
                        // listener changed on the item shows at once.
                        ItemAdapter.this.notifyItemChanged(position);
                        break;
                    default:
                        if(listener != null) {
                            boolean up = false;

                            // Clicking the up row passes the parent to the listener with up set to
                            // true. In share mode the parent is read again by parent id and treated
                            // as a folder when no record is found.
                            if (ItemAdapter.this.parentItem != null && ItemAdapter.this.parentItem.equals(item)) {
                                if(shareMode == true) {
                                    MediaItem file = driveDao.getFileById(item.parentId);
                                    ItemAdapter.this.parentItem = new MediaItem(file);
                                    if(parentItem.fileId.isEmpty() == true) {
                                        parentItem.type = 0;
                                    }
                                } else {
                                    ItemAdapter.this.parentItem = item;
                                }
                                item = ItemAdapter.this.parentItem;
                                up = true;
                            }

                            listener.onItemClick(item, up);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Draws a row whose transfer is running: the drive badge shows the direction, the info text
     * shows the bytes done, and only the cancel button is offered.
     */
    private void bindTransferItem(ItemViewHolder holder, MediaItem item) {
        if(holder.driveIcon.getVisibility() != View.VISIBLE) {
            holder.driveIcon.setVisibility(View.VISIBLE);
        }
        if(item.state == 2) {
            holder.driveIcon.setImageResource(R.drawable.item_state_upload);
        }
        else if(item.state == 3) {
            holder.driveIcon.setImageResource(R.drawable.item_state_download);
        }
        else {
            holder.driveIcon.setImageResource(R.drawable.item_state_copy);
        }
        // -1 means the transfer has not started yet
        if(item.proSize == -1) {
            if(item.state == 2) {
                holder.infoText.setText(R.string.upload_prepare);
            }
            else if(item.state == 3) {
                holder.infoText.setText(R.string.download_prepare);
            }
            holder.progressBar.setVisibility(View.GONE);
        }
        else {
            String sizeInfo = utils.formatSize(item.proSize);
            holder.infoText.setText(sizeInfo);
            // The float division keeps the fraction before the cast cuts it off. For example,
            // proSize 250 of size 1000 gives 0.25 * 100 = 25.
            int progress = (int)(item.proSize / (float)item.size * 100);
            if(holder.progressBar.getVisibility() != View.VISIBLE) {
                holder.progressBar.setVisibility(View.VISIBLE);
            }
            holder.progressBar.setProgress(progress);
        }
        if(holder.cancelButton.getVisibility() != View.VISIBLE) {
            holder.cancelButton.setVisibility(View.VISIBLE);
        }
        // Holders are reused, so controls that belong to ordinary rows are hidden here explicitly.
        holder.localIcon.setVisibility(View.GONE);
        holder.infoText2.setVisibility(View.GONE);
        holder.moreButton.setVisibility(View.GONE);
        holder.retryButton.setVisibility(View.GONE);
    }

    /**
     * Draws a row with no running transfer. The local badge covers states 0, 1, 4 and 10 when a
     * path exists, and 11 as a copy. The drive badge follows the state; the up row shows neither.
     */
    private void bindNormalItem(ItemViewHolder holder, MediaItem item, Owner owner, boolean up) {
        if(up == true) {
            holder.localIcon.setVisibility(View.INVISIBLE);
            holder.driveIcon.setVisibility(View.INVISIBLE);
        }
        else {
            boolean available = false;
            int resId = 0;
            switch (item.state) {
                case 0:
                case 1:
                case 4:
                    if (item.path.isEmpty() == false) {
                        available = true;
                        resId = R.drawable.item_state_local;
                    }
                    break;
                case 10:
                    if (item.path.isEmpty() == false) {
                        available = true;
                        resId = R.drawable.item_state_local;
                    }
                    break;
                case 11:
                    available = true;
                    resId = R.drawable.item_state_copy;
                    break;
                default:
                    break;
            }

            if (available == true) {
                holder.localIcon.setVisibility(View.VISIBLE);
                holder.localIcon.setImageResource(resId);
            } else {
                holder.localIcon.setVisibility(View.INVISIBLE);
            }

            available = false;
            resId = 0;
            switch (item.state) {
                case 0:
                case 1:
                case 4:
                    // In share mode a folder shows a folder icon in the drive slot instead of the
                    // drive badge.
                    resId = (item.type == 0 && this.shareMode == true) ? R.drawable.ic_folder : R.drawable.item_state_drive;
                    available = true;
                    break;
                case 2:
                    resId = R.drawable.item_state_upload;
                    available = true;
                    break;
                case 3:
                    resId = R.drawable.item_state_download;
                    available = true;
                    break;
                case 10:
                    // State 10 shows the drive badge only when a fileId exists. A cancelled upload
                    // clears fileId, so that row shows as local only.
                    if (item.fileId != null && item.fileId.isEmpty() == false) {
                        resId = R.drawable.item_state_drive;
                        available = true;
                    }
                    break;
                default:
                    break;
            }
            if (available == true) {
                holder.driveIcon.setVisibility(View.VISIBLE);
                holder.driveIcon.setImageResource(resId);
            } else {
                holder.driveIcon.setVisibility(View.INVISIBLE);
            }
        }

        String infoText = "";
        // States 2 and 3 here are unfinished transfers with no running progress. They offer cancel
        // and retry instead of the more button.
        if(item.state == 3 || item.state == 2) {
            infoText = (item.state == 3) ? context.getString(R.string.download_not_complete) : context.getString(R.string.upload_not_complete);
            holder.infoText.setText(infoText);
            holder.infoText2.setVisibility(View.GONE);
            holder.moreButton.setVisibility(View.GONE);
            if(item.state != 11) {
                holder.cancelButton.setVisibility(View.VISIBLE);
                holder.retryButton.setVisibility(View.VISIBLE);
            } else {
                holder.cancelButton.setVisibility(View.GONE);
                holder.retryButton.setVisibility(View.GONE);
            }
        }
        else {
            // remaining time until the local copy expires
            if (folder.type == 3 && item.type != 0 &&
                    folder.movePeriod > 0 && item.lastModified > 0 && item.path.isEmpty() == false) {
                long hour = DateUtils.HOUR_IN_MILLIS;
                long day = DateUtils.DAY_IN_MILLIS;
                // This is the time left until movePeriod has passed since lastModified. For
                // example, 30 hours left gives "D-1" plus the day string (30 / 24 = 1), and 90
                // minutes gives "D-1" plus the hour string. One minute or less, or already past,
                // shows zero_wait.
                long waitTime = (folder.movePeriod + item.lastModified) - System.currentTimeMillis();
                if(waitTime > day) {
                    infoText = "D-" + (waitTime / day) + context.getString(R.string.day);
                } else if(waitTime > hour) {
                    infoText = "D-" + (waitTime / hour) + context.getString(R.string.hour);
                } else if(waitTime > DateUtils.MINUTE_IN_MILLIS){
                    infoText = "D-" + (waitTime / DateUtils.MINUTE_IN_MILLIS) + context.getString(R.string.minute);
                } else {
                    infoText =context.getString(R.string.zero_wait);
                }
            } else {
                infoText = "";
            }
            holder.infoText.setText(infoText);

            String info2Text = "";
            if (item.type == 0) {
                if (parentItem != null && parentItem.equals(item) == true) {
                    if (shareMode == true) {
                        info2Text = context.getString(R.string.folder_connected);
                    } else {
                        info2Text = "";
                    }
                } else {
                    // The child count comes from a scan of the folder by owner, fileId and path,
                    // using typeFilter and depth. The scan runs inside binding, once for each
                    // folder row drawn.
                    MediaList list = new MediaList();
                    list.scanFolderDepth(context,
                            item.owner,
                            item.fileId,
                            item.path,
                            typeFilter,
                            depth,
                            false);
                    info2Text = String.format(context.getString(R.string.file_count), list.size());
                }
            } else {
                // Type 3 shows its duration; every other file type shows its size.
                if (item.type == 3) {
                    info2Text = utils.formatTime(item.duration);
                } else {
                    info2Text = utils.formatSize(item.size);
                }
            }
            holder.infoText2.setVisibility(View.VISIBLE);
            holder.infoText2.setText(info2Text);
            // The more button is hidden for the up row, for every row of a type 10 folder, and for
            // folders in share mode; INVISIBLE keeps its space in the layout.
            if (up == true || folder.type == 10 || (shareMode == true && item.type == 0)) {
                holder.moreButton.setVisibility(View.INVISIBLE);
            } else {
                holder.moreButton.setVisibility(View.VISIBLE);
            }
            holder.cancelButton.setVisibility(View.GONE);
            holder.retryButton.setVisibility(View.GONE);
        }
        // Ordinary rows never show progress, so the bar from an earlier transfer bind is hidden
        // here.
        holder.progressBar.setVisibility(View.GONE);
    }

    /**
     * Callbacks for row taps. onItemClick gets up as true with the parent item when the up row is
     * tapped. onRetryClick and onMoreClick get the tapped item.
     */
    public interface ItemActionListener {
        void onItemClick(MediaItem info, boolean up);
        void onMoreClick(MediaItem info);
        void onRetryClick(MediaItem info);
    }

}
