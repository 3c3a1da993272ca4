/*
 * Builds the list of media folders for one media type from the Android MediaStore, and loadFolders
 * replaces the public folders list with one MediaFolder per result. For music (type 3), each
 * folder path comes from stripping the display name out of each track's data path. Only folders
 * that exist on disk are kept, and folders under the public Music directory are moved to the
 * front. For images (2) and videos (4), distinct bucket ids are read and buckets under DCIM are
 * moved to the front. Buckets whose earliest-added file no longer exists are dropped.
 */
package com.garralin.folder.database;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

public class MediaFolderLoader {
    /**
     * Context whose content resolver serves the music queries; reloadFolders also passes it to the
     * static getFolderIds.
     */
    private Context context;
    /**
     * Rebuilt by each loadFolders call: cleared first, then filled in query order, so a caller
     * reading it before a load finishes sees the previous result.
     */
    public ArrayList<MediaFolder> folders = new ArrayList<MediaFolder>();

    public MediaFolderLoader(Context context) {
        this.context = context;
    }

    private ArrayList<String> getMusicFolderPaths() {
        // Removes the file name from the data path, so a track at /a/b/song.mp3 named song.mp3
        // gives /a/b/ with its trailing separator; distinct then yields one row per folder.
        String field = "replace(" + MediaStore.Audio.Media.DATA + ", " + MediaStore.Audio.Media.DISPLAY_NAME + ", '')";
        String[] projection = new String[] { "distinct " + field };
        ArrayList<String> items = new ArrayList<String>();

        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, "album asc");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String path = cursor.getString(0);
                    // Only folders still present on disk are kept, since the media index can list
                    // paths whose files are gone.
                    if ((new File(path)).exists()) {
                        items.add(path);
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        // i is the next front slot: each Music-directory folder found in items is removed and
        // reinserted at i, e.g. items [X, M1, Y, M2] with music paths [M2, M1] become [M2, M1, X,
        // Y], the rest keeping their album order.
        int i = 0;
        ArrayList<String> musicDirPaths = getMusicDirPaths(context);
        for (String dirPath : musicDirPaths) {
            if (items.contains(dirPath)) {
                if (items.remove(dirPath)) {
                    items.add(i++, dirPath);
                }
            }
        }

        return items;
    }

    /********************************************************************************************************
     * 기기 음악 저장 경로
     */

    private static ArrayList<String> getMusicDirPaths(Context context) {
        // Uses the same folder expression as getMusicFolderPaths so the strings compare equal in
        // its contains check; these rows skip the existence check, but only those already in the
        // checked list get moved.
        String field = "replace(" + MediaStore.Audio.Media.DATA + ", " + MediaStore.Audio.Media.DISPLAY_NAME + ", '')";
        String[] projection = new String[] { "distinct " + field };
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // Prefix match on the data path selects tracks in the public Music directory or any folder
        // below it.
        String selection = MediaStore.Audio.Media.DATA + " like '" + path.getPath() + "%'";
        ArrayList<String> items = new ArrayList<String>();

        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, "album asc");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    items.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return items;
    }

    /**
     * Returns distinct bucket ids for type 2 (images) or 4 (videos) in three steps: read, move
     * DCIM buckets forward, drop buckets whose files are gone; only these two types get a
     * projection and sort order.
     */
    public static ArrayList<Long> getFolderIds(Context context, int type) {
            String field = null;
            String[] projection = null;
            String sortOrder = null;

        Uri contentUri = (new com.garralin.folder.Utils.MediaUtils()).getMediaUri(type);
        switch (type) {
            case 2:
                field = MediaStore.Images.ImageColumns.BUCKET_ID;
                projection = new String[]{"distinct " + field};
                sortOrder = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " asc";
                break;
            case 4:
                field = MediaStore.Video.VideoColumns.BUCKET_ID;
                projection = new String[]{"distinct " + field};
                sortOrder = MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME + " asc";
                break;
        }

        ArrayList<Long> items = new ArrayList<Long>();

        Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, sortOrder);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    items.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        int i = 0;
        // id is a Long, so remove(Object) is chosen and removes by value rather than by index;
        // DCIM buckets end up first in the order getDcimBucketIds returned them.
        ArrayList<Long> dcimFolderIds = getDcimBucketIds(context, type);
        for (Long id : dcimFolderIds) {
            if (items.contains(id)) {
                if (items.remove(id)) {
                    items.add(i++, id);
                }
            }
        }

        // Missing ids are collected and removed after the loop, because removing from items inside
        // its for-each loop would throw ConcurrentModificationException.
        ArrayList<Long> missingIds = new ArrayList<Long>();
        for (Long id : items) {
            // Fetches one data path per bucket, the first by date_added, i.e. the earliest added;
            // the LIMIT is appended through the sort order argument.
            cursor = context.getContentResolver().query(contentUri, new String[]{ "_data" }, MediaStore.Images.ImageColumns.BUCKET_ID + " = " + id, null, "date_added LIMIT 1");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String path = cursor.getString(0);
                    File file = new File(path);
                    // An existing file is replaced by its parent folder, and any other path is
                    // tested as is, so the bucket survives only if that path exists on disk.
                    if (file.isFile()) {
                        file = file.getParentFile();
                    }

                    if (!file.exists()) {
                        missingIds.add(id);
                    }
                }

                cursor.close();
            }
        }

        for (Long id : missingIds) {
            items.remove(id);
        }

        return items;
    }

    /**
     * Returns the distinct bucket ids of type 2 or 4 whose data paths start with the public DCIM
     * directory, sorted by bucket name.
     */
    private static ArrayList<Long> getDcimBucketIds(Context context, int type) {
        Uri contentUri = (new com.garralin.folder.Utils.MediaUtils()).getMediaUri(type);
        String field = null;
        String[] projection = null;
        String selection = null;
        String sortOrder = null;

        File path = null;
        switch (type) {
            case 2:
                field = MediaStore.Images.ImageColumns.BUCKET_ID;
                projection = new String[] { "distinct " + field };
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                selection = MediaStore.Images.ImageColumns.DATA + " like '" + path.getPath() + "%'";
                sortOrder = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " asc";
                break;

            case 4:
                field = MediaStore.Video.VideoColumns.BUCKET_ID;
                projection = new String[] { "distinct " + field };
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                selection = MediaStore.Video.VideoColumns.DATA + " like '" + path.getPath() + "%'";
                sortOrder = MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME + " asc";
                break;
        }

        ArrayList<Long> items = new ArrayList<Long>();
        Cursor cursor = context.getContentResolver().query(contentUri, projection, selection, null, sortOrder);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    items.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return items;
    }

    /********************************************************************************************************
     * reloadFolders : 포토, 동영상, 음악 폴더 리스트 구성
     */

    private void reloadFolders(int type) {
        folders.clear();

        // Type 3 is keyed by folder path; every other type is keyed by bucket id, passed as a
        // string together with the type.
        if (type == 3) {
            ArrayList<String> folderPaths = getMusicFolderPaths();
            for (String path : folderPaths) {
                MediaFolder folder = new MediaFolder(path);
                folders.add(folder);
            }
        }
        else {
            ArrayList<Long> folderIds = getFolderIds(context, type);
            for (Long id : folderIds) {
                MediaFolder folder = new MediaFolder(Long.toString(id), type);
                folders.add(folder);
            }
        }
    }

    /**
     * The queries run synchronously on the calling thread, so folders holds the new result once
     * this returns.
     */
    public void loadFolders(int type) {
        reloadFolders(type);
    }
}
