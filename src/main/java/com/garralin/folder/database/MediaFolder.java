/*
 * Describes one MediaStore folder and reads its contents through the app's ContentResolver.
 * loadCover counts the folder's rows into itemCount and takes the earliest-added row as the cover.
 * queryItems returns the folder's entries newest first, and hands back objects held in
 * selectedItems in place of new ones. getFolderName derives a display name from the cover's path.
 */
package com.garralin.folder.database;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.garralin.folder.Utils.MediaUtils;

import java.io.File;
import java.util.HashMap;

/**
 * A MediaStore folder, found either by bucket id or by path prefix (media type 3); coverItem must
 * be set by loadCover before queryItems or getFolderName.
 */
public class MediaFolder {
    /**
     * LIKE prefix for DATA; set only by the path constructor.
     */
    public String pathPrefix;
    public int mediaType = -1;
    public String bucketId;
    /**
     * -1 until loadCover runs, then the number of matching rows, or 0 when no query was made.
     */
    public int itemCount = -1;
    public MediaItem coverItem = null;
    private MediaUtils fileUtils = new MediaUtils();
    /**
     * Items chosen elsewhere, keyed by MediaStore _ID as a decimal string; queryItems returns
     * these objects instead of rebuilding them.
     */
    public HashMap<String, MediaItem> selectedItems = new HashMap<String, MediaItem>();

    public MediaFolder(String bucketId, int mediaType) {
        this.bucketId = bucketId;
        this.mediaType = mediaType;
    }

    public MediaFolder(String path) {
        pathPrefix = path;
        mediaType = 3;
    }

    public MediaList queryItems(Context context, int type) {
        Uri uri;
        MediaList itemList = new MediaList();
        Cursor cursor = null;

        // A folder of media type 3 is found by path prefix, every other by bucket id
        if (mediaType != 3) {
            // The content URI comes from the cover item's type, not the folder's mediaType, for
            // every folder found by bucket id.
            uri = fileUtils.getMediaUri(coverItem.type);
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA}, "bucket_id = ?", new String[]{bucketId}, MediaStore.Images.Media.DATE_ADDED + " desc");
        } else {
            uri = fileUtils.getMediaUri(mediaType);
            // The appended % makes the LIKE a starts-with match, so files in subfolders under the
            // prefix are returned too.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA}, MediaStore.Images.Media.DATA + " like ?", new String[]{pathPrefix + "%"}, MediaStore.Images.Media.DATE_ADDED + " desc");
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(0);
                    String path = cursor.getString(1);
                    // Selected items are keyed by MediaStore id as text and reused; the others
                    // are rebuilt from the file and not stored.
                    MediaItem newItem = selectedItems.get(Long.toString(id));
                    if (newItem == null) {
                        File item = new File(path);
                        newItem = new MediaItem(item);
                    }
                    itemList.add(newItem);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return itemList;
    }

    /**
     * Returns the name of the folder directly containing the cover file. For /storage/DCIM/a.jpg
     * the parent is /storage/DCIM and the result is DCIM. For /DCIM/a.jpg the second slash sits at
     * index 0, so the result is empty. A path with no slash after index 0 is returned unchanged.
     */
    public String getFolderName() {
        String path = coverItem.path;
        int position = path.lastIndexOf("/");
        if (position > 0) {
            String parent = path.substring(0, position);
            int position2 = parent.lastIndexOf("/");
            if (position2 > 0) {
                path = parent.substring(position2 + 1, parent.length());
            } else {
                path = "";
            }
        }
        return path;
    }

    public void loadCover(Context context) {
        Uri uri;
        Cursor cursor = null;
        uri = fileUtils.getMediaUri(mediaType);

        switch (mediaType) {
            case 2:
                // Ascending DATE_ADDED puts the oldest row first, so the cover is the
                // earliest-added file, while queryItems sorts the other way.
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, MediaStore.Images.Media.BUCKET_ID + " = ?", new String[]{bucketId}, MediaStore.Images.Media.DATE_ADDED);
                break;
            case 3:
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, MediaStore.Images.ImageColumns.DATA + " like ?", new String[]{pathPrefix + "%"}, MediaStore.Images.Media.DATE_ADDED);
                break;
            case 4:
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Video.VideoColumns.DATA}, MediaStore.Video.VideoColumns.BUCKET_ID + " = ?", new String[]{bucketId}, MediaStore.Video.Media.DATE_ADDED);
                break;
            // Any other type runs no query: itemCount becomes 0 and coverItem is left as it was.
            default:
                break;
        }
        int count;
        if (cursor != null) {
            count = cursor.getCount();
            // With no rows, coverItem keeps its previous value, which is null on a new folder.
            if (cursor.moveToFirst()) {
                String coverPath = cursor.getString(0);
                File item = new File(coverPath);
                coverItem = new MediaItem(item);
            }
            cursor.close();
        } else {
            count = 0;
        }
        itemCount = count;
    }
}
