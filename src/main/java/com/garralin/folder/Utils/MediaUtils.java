package com.garralin.folder.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garralin.folder.AudioPlayerActivity;
import com.garralin.folder.ImageViewerActivity;
import com.garralin.folder.R;
import com.garralin.folder.UnzipActivity;
import com.garralin.folder.database.AlbumDao;
import com.garralin.folder.database.AlbumEntry;
import com.garralin.folder.database.DriveDao;
import com.garralin.folder.database.FolderDao;
import com.garralin.folder.database.MediaItem;
import com.garralin.folder.database.MediaList;
import com.garralin.folder.database.Folder;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared file, media and preference helpers. Item types are 0 folder, 1 plain file, 2 image,
 * 3 audio and 4 video.
 */
public class MediaUtils {
    /**
     * Display density, set by JmApplication; dp values are multiplied with it.
     */
    public static float density = 1f;
    /**
     * Screen width in pixels, set by JmApplication.
     */
    public static int screenWidth = 0;
    /**
     * The app's own folder on external storage; created by the callers with mkdirs when needed.
     */
    public static String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FolderSync";
    /**
     * Folder of the saved account photos, set by JmApplication; null without external storage.
     */
    public static String accountPhotoDir = null;
    /**
     * Created on first use once accountPhotoDir is set. Until then photos are neither read from
     * nor saved to it.
     */
    private static BitmapCache photoCache = null;

    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The Drive folder type gives 0, image/audio/video 2/3/4, any other type 1 and null -1.
     */
    public static int mediaTypeOf(String mimeType) {
        if (mimeType == null || mimeType.isEmpty()) {
            return -1;
        }
        if (mimeType.equals("application/vnd.google-apps.folder")) {
            return 0;
        }
        if (mimeType.startsWith("image/")) {
            return 2;
        }
        if (mimeType.startsWith("audio/")) {
            return 3;
        }
        if (mimeType.startsWith("video/")) {
            return 4;
        }
        return 1;
    }

    /**
     * Audio metadata from the media store, else from the Album table that copies are entered in;
     * never null (mediaId "", albumId -1 and artist "" when unknown).
     */
    public static AlbumEntry getMediaInfo(Context context, String path) {
        AlbumEntry entry = null;
        // Matches the DATA column exactly, so path must be the absolute path the media store
        // holds.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST},
                MediaStore.Audio.Media.DATA + " = ?", new String[]{path}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                entry = new AlbumEntry();
                // The media id is kept as a string, so "" can mark the unknown case below.
                entry.mediaId = Long.toString(cursor.getLong(0));
                entry.albumId = cursor.getLong(1);
                entry.artist = cursor.getString(2);
            }
            // Closed whether or not a row matched.
            cursor.close();
        }
        if (entry == null) {
            entry = new AlbumDao(context).getAlbumEntry(path);
        }
        if (entry == null) {
            entry = new AlbumEntry();
            entry.mediaId = "";
            entry.albumId = -1;
            entry.artist = "";
        }
        return entry;
    }

    public Uri getMediaUri(int type) {
        switch (type) {
            case 2:
                return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            case 3:
                return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            case 4:
                return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            default:
                return MediaStore.Files.getContentUri("external");
        }
    }

    // ---- names and paths

    public String getFileName(String path) {
        // A path without '/' is returned whole, because lastIndexOf gives -1.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getParentPath(String path) {
        return new File(path).getParent();
    }

    /**
     * The extension without the dot, lowercased; "" when there is none.
     */
    public String getExtension(String nameOrPath) {
        return MediaItem.getExtension(nameOrPath);
    }

    /**
     * The file name without folder and extension: "/a/b.txt.zip" gives "b.txt".
     */
    public String getBaseName(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot: ".nomedia" stays ".nomedia".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * "/a/b/c" without "/a" is "/b/c"; a path that does not start with the prefix is returned
     * as it is.
     */
    public String stripPrefix(String path, String prefix) {
        // This is a plain string prefix, not a segment match: "/ab/c" without "/a" gives "b/c".
        return path.startsWith(prefix) ? path.substring(prefix.length()) : path;
    }

    /**
     * The non-empty segments of a path: "/b/c" gives [b, c].
     */
    public ArrayList<String> splitPath(String relPath) {
        ArrayList<String> segments = new ArrayList<>();
        // Empty segments from leading, trailing or doubled slashes are dropped: "//b//c/" gives
        // [b, c].
        for (String segment : relPath.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    /**
     * An absolute path beside existing that does not exist yet. The string resource formatResId
     * holds one %d for the counter and is added in brackets before the extension of a file, or
     * after the whole name of a folder: "a.txt" gives "a (Copy 1).txt", then "a (Copy 2).txt".
     */
    public String uniqueFileName(Context context, File existing, boolean isDirectory, int startIndex, int formatResId) {
        String pattern = context.getString(formatResId);
        String name = existing.getName();
        String extension = "";
        int dot = name.lastIndexOf('.');
        // Same dot > 0 rule as getBaseName: ".hidden" gets the suffix after the whole name.
        if (!isDirectory && dot > 0) {
            extension = name.substring(dot);
            name = name.substring(0, dot);
        }
        File candidate;
        int index = startIndex;
        // Each pass tries the next number. The loop ends at the first name not found on disk.
        do {
            candidate = new File(existing.getParentFile(), name + " (" + String.format(pattern, index++) + ")" + extension);
        } while (candidate.exists());
        return candidate.getAbsolutePath();
    }

    /**
     * Removes the suffix that uniqueFileName adds with R.string.file_name_gen, keeping the
     * extension: "a (File 2).txt" gives "a.txt". Other names are returned as they are.
     */
    public String stripSuffix(Context context, String fileName) {
        // The format text is quoted so it matches literally, except %d, which is opened up to \d+
        // by closing and reopening the quote.
        String suffix = Pattern.quote(context.getString(R.string.file_name_gen)).replace("%d", "\\E\\d+\\Q");
        // Group 1 is greedy, so only the last bracket suffix goes: "a (File 1) (File 2).txt" gives
        // "a (File 1).txt". Group 2 takes only the last extension, and a name without one leaves
        // it null.
        Matcher matcher = Pattern.compile("(.*) \\(" + suffix + "\\)(\\.[^.]*)?").matcher(fileName);
        if (matcher.matches()) {
            return matcher.group(1) + (matcher.group(2) != null ? matcher.group(2) : "");
        }
        return fileName;
    }

    /**
     * A new file in folderPath for a capture (2 photo, 3 audio recording, 4 video), named after
     * the current time. The folder is created, the file is not.
     */
    public File createMediaFile(Context context, int type, String folderPath) {
        String prefix = "VID_";
        String extension = ".mp4";
        // Any type other than 2 or 3 gets a video name.
        if (type == 2) {
            prefix = "IMG_";
            extension = ".jpg";
        } else if (type == 3) {
            prefix = "REC_";
            extension = ".m4a";
        }
        File folder = new File(folderPath);
        folder.mkdirs();
        // The stamp has one-second resolution, so two captures in the same second get the numbered
        // suffix. Locale.US keeps the digits ASCII whatever the device locale.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(folder, prefix + stamp + extension);
        if (file.exists()) {
            file = new File(uniqueFileName(context, file, false, 1, R.string.file_name_gen));
        }
        return file;
    }

    /**
     * The temporary file of a download; FileDownloader.moveToTarget reads the same place. Null
     * without external storage.
     */
    public File getDownloadFile(Context context, String fileId) {
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // The file is named by the Drive id, so two downloads with the same file name do not share
        // a file.
        return folder != null ? new File(folder, fileId) : null;
    }

    public String getDownloadPath(Context context, String fileId) {
        File file = getDownloadFile(context, fileId);
        return file != null ? file.getAbsolutePath() : null;
    }

    // ---- file operations

    /**
     * Adds root if it is a file, else everything below it and then root itself, so that a folder
     * comes after its contents.
     */
    public void listFilesRecursive(File root, ArrayList<File> out) {
        // listFiles gives null for a file or an unreadable folder, so both end up as leaves.
        File[] children = root.listFiles();
        if (children != null) {
            for (File child : children) {
                listFilesRecursive(child, out);
            }
        }
        // Deleting the entries in list order therefore never meets a folder that still has
        // contents.
        out.add(root);
    }

    public long getDirSize(String path) {
        long size = 0;
        // A plain file or unreadable path gives 0. Folder entries add no size of their own.
        File[] children = new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                size += child.isDirectory() ? getDirSize(child.getAbsolutePath()) : child.length();
            }
        }
        return size;
    }

    /**
     * Copies one file into destDir through FileCopyTask, under a unique name if the name is taken.
     */
    public void copyFileToDir(Context context, File src, String destDir) {
        MediaItem item = new MediaItem(src);
        File target = new File(destDir, item.name);
        if (target.exists()) {
            // Only item.name changes. FileCopyTask writes the copy under that name in destDir.
            item.name = new File(uniqueFileName(context, target, false, 1, R.string.is_copied)).getName();
        }
        ArrayList<MediaItem> items = new ArrayList<>();
        items.add(item);
        new FileCopyTask(context, items, destDir).copyFiles();
    }

    /**
     * Moves src into destDir under newName, or its own name when newName is null, and returns the
     * new path. A taken name is made unique; across volumes the file is copied and deleted.
     */
    public String moveFile(Context context, File src, String destDir, String newName) {
        File target = new File(destDir, newName != null ? newName : src.getName());
        if (target.exists()) {
            target = new File(uniqueFileName(context, target, false, 1, R.string.is_moved));
        }
        // The type is read before the move, while src still exists under its old name.
        int type = MediaItem.detectType(src.getName(), src);
        String oldPath = src.getAbsolutePath();
        new File(destDir).mkdirs();
        // renameTo fails across mount points. The copy-and-delete branch handles that case.
        if (src.renameTo(target)) {
            if (type == 3) {
                new AlbumDao(context).updatePath(oldPath, target.getAbsolutePath());
            }
        } else {
            MediaItem item = new MediaItem(src);
            item.name = target.getName();
            ArrayList<MediaItem> items = new ArrayList<>();
            items.add(item);
            new FileCopyTask(context, items, destDir).copyFiles();
            // If the copy did not produce the target, src is left in place and the old path is
            // returned. Nothing is scanned or updated.
            if (!target.exists()) {
                return oldPath;
            }
            // The source is deleted only after the target exists. In this branch the Album row of
            // the old path is removed, not moved.
            src.delete();
            if (type == 3) {
                new AlbumDao(context).deleteByPath(oldPath);
            }
        }
        // Both paths are scanned: the old one to drop its entry, the new one to add it.
        scanFile(context, type, src);
        scanFile(context, type, target);
        updateLatest(new FolderDao(context), oldPath, target.getAbsolutePath());
        return target.getAbsolutePath();
    }

    /**
     * Deletes a file or an empty folder; the media scanner drops its entry, and for audio its
     * Album row is removed.
     */
    public boolean deleteFile(Context context, int type, File file) {
        String path = file.getAbsolutePath();
        // File.delete refuses a folder with contents. In that case false is returned and nothing
        // else changes.
        if (!file.delete()) {
            return false;
        }
        scanFile(context, type, file);
        if (type == 3) {
            new AlbumDao(context).deleteByPath(path);
        }
        return true;
    }

    /**
     * The Drive name of item changed, or a registered folder is renamed from its menu: renames its
     * local file or folder to newName beside it and moves every stored path along (Drive rows and
     * those below a folder, download path, registered folder, latest item, Album row, media
     * store). The suffix of a taken name is the one stripSuffix removes. Returns false when the
     * rename fails.
     */
    public boolean renameItem(Context context, DriveDao driveDao, FolderDao folderDao, MediaItem item, String newName) {
        File oldFile = new File(item.path);
        File newFile = new File(oldFile.getParentFile(), newName);
        boolean isDirectory = oldFile.isDirectory();
        if (newFile.exists()) {
            // A folder takes the suffix after its whole name, a file before its extension.
            newFile = new File(uniqueFileName(context, newFile, isDirectory, 1, R.string.file_name_gen));
        }
        if (!oldFile.renameTo(newFile)) {
            return false;
        }
        String oldPath = oldFile.getAbsolutePath();
        String newPath = newFile.getAbsolutePath();
        // Stored paths change only after the rename on disk has succeeded.
        driveDao.updateFilesPath(oldPath, newPath);
        driveDao.insertPath(item.fileId, newPath);
        if (isDirectory) {
            driveDao.updatePathsUnder(oldPath, newPath);
            driveDao.deletePathsUnder(oldPath);
        }
        // Looked up by the old path, which the folder row still holds at this point.
        Folder folder = folderDao.getFolderByPath(oldPath);
        if (folder != null) {
            folderDao.updateFolderName(folder, newFile.getName(), newPath);
        }
        updateLatest(folderDao, oldPath, newPath);
        if (item.type == 3) {
            new AlbumDao(context).updatePath(oldPath, newPath);
        }
        scanFile(context, item.type, oldFile);
        scanFile(context, item.type, newFile);
        // The caller's item now carries the new path.
        item.path = newPath;
        return true;
    }

    /**
     * Hands images, audio and video to the media scanner, which also drops the entry of a file
     * that no longer exists.
     */
    public void scanFile(Context context, int type, File file) {
        // Folders and plain files are never broadcast.
        if (type == 2 || type == 3 || type == 4) {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        }
    }

    private void updateLatest(FolderDao folderDao, String oldPath, String newPath) {
        // Only the folder that getFolderByLatest returns is updated.
        Folder folder = folderDao.getFolderByLatest(oldPath);
        if (folder != null) {
            folderDao.updateLatest(folder.path, newPath);
        }
    }

    // ---- texts

    public String formatSize(long bytes) {
        // 1536 gives "1.5 KB" and 1048576 gives "1.0 MB". Sizes beyond TB stay in TB, because the
        // unit stops at the last index.
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // The default locale sets the decimal separator, so some locales show "1,5 KB".
        return String.format(Locale.getDefault(), "%.1f %s", value, units[unit]);
    }

    public String formatFileSize(File file) {
        return formatSize(file.length());
    }

    public String formatFileDate(Context context, File file, boolean withTime) {
        Date date = new Date(file.lastModified());
        String text = DateFormat.getDateFormat(context).format(date);
        if (withTime) {
            text += " " + DateFormat.getTimeFormat(context).format(date);
        }
        return text;
    }

    /**
     * A play time in milliseconds as mm:ss or h:mm:ss; an unknown (negative) time shows as 00:00.
     */
    public String formatTime(long millis) {
        // 3725000 ms is 3725 s, which gives "1:02:05". A time under an hour shows as mm:ss.
        return DateUtils.formatElapsedTime(Math.max(millis, 0) / 1000);
    }

    public String formatDuration(StringBuilder recycle, long seconds) {
        // This one takes seconds, unlike formatTime, and writes into recycle.
        return DateUtils.formatElapsedTime(recycle, seconds);
    }

    /**
     * The message for a sync status code, with %s for the folder name; null when the code needs
     * none (1 done, -1 no request).
     */
    public String getErrorMessage(Context context, int code) {
        int resId;
        switch (code) {
            case -2:
            case 0:
            case 4:
                resId = R.string.sync_running;
                break;
            case 2:
            case 8:
                resId = R.string.google_error;
                break;
            case 3:
                resId = R.string.out_of_space_message;
                break;
            case 5:
                resId = R.string.drive_calcel;
                break;
            case 6:
                resId = R.string.error_file_missing;
                break;
            case 7:
                resId = R.string.error_max_request;
                break;
            case 9:
                resId = R.string.error_not_charging;
                break;
            case 10:
                resId = R.string.error_wifi_connect;
                break;
            case 11:
                resId = R.string.error_connect;
                break;
            case 12:
                resId = R.string.drive_error;
                break;
            default:
                return null;
        }
        return context.getString(resId);
    }

    // ---- lists and opening

    /**
     * Sorts the list by sort code: 0/1 name, 2/3 size, 4/5 date, odd codes descending.
     */
    public void sortItems(MediaList items, int sortType) {
        switch(sortType) {
            case 0:
                items.sortByNameAsc();
                break;
            case 1:
                items.sortByNameDesc();
                break;
            case 2:
                items.sortBySizeAsc();
                break;
            case 3:
                items.sortBySizeDesc();
                break;
            case 4:
                items.sortByModifiedAsc();
                break;
            case 5:
                // Case 5 falls through to default, which does nothing.
                items.sortByModifiedDesc();
            default:
        }
    }

    public void openFile(Context context, MediaItem item) {
        File file = new File(item.path);
        Uri uri = null;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        boolean success = false;

        // Files with no extension, or whose extension has no known MIME type, are not opened and
        // end in the error toast.
        String ext = getExtension(file.getName());
        if (!ext.isEmpty()) {
            String extension = ext.toLowerCase();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType != null && !mimeType.isEmpty()) {
                // Zip, audio and image types open in the app's own viewers when their preference
                // is on, which is the default. Otherwise they, and all other known types, go to a
                // generic ACTION_VIEW with a file URI.
                if (mimeType.contains("zip")) {
                    SharedPreferences pref = MediaUtils.getPrefs(context);
                    if (pref.getBoolean("connect_unzip", true)) {
                        ArrayList<File> files = new ArrayList<>();
                        files.add(file);
                        intent = new Intent(context, UnzipActivity.class);
                        intent.putExtra("files", files);
                        context.startActivity(intent);
                        success = true;
                    }
                } else if (mimeType.contains("audio")) {
                    SharedPreferences pref = MediaUtils.getPrefs(context);
                    if (pref.getBoolean("connect_audio", true)) {
                        intent = new Intent(context, AudioPlayerActivity.class);
                        intent.setAction("com.friedtools.folderworks.PLAY_FOLDER");
                        // The audio player and image viewer receive the containing folder plus the
                        // chosen item, with sort 0.
                        intent.putExtra("folder_path", file.getParent());
                        intent.putExtra("item_path", file.getAbsolutePath());
                        intent.putExtra("sort", 0);
                        context.startActivity(intent);
                        success = true;
                    }
                } else if (mimeType.contains("image")) {
                    SharedPreferences pref = MediaUtils.getPrefs(context);
                    if (pref.getBoolean("connect_image", true)) {
                        intent = new Intent(context, ImageViewerActivity.class);
                        intent.putExtra("folder_path", file.getParent());
                        intent.putExtra("item_path", file.getAbsolutePath());
                        intent.putExtra("sort", 0);
                        context.startActivity(intent);
                        success = true;
                    }
                }
                // Here intent is still the first ACTION_VIEW one, because it is replaced only on
                // branches that also set success.
                if (!success) {
                    uri = Uri.fromFile(file);
                    intent.setDataAndType(uri, mimeType);
                    context.startActivity(intent);
                    success = true;
                }
            }
        }

        if (!success) {
            Toast.makeText(context, R.string.error_connect_file, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The ad view is a stand-in that loads nothing, so it is hidden and the label stays shown.
     */
    public void loadAd(AdView adView, TextView loadingLabel) {
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
        if (loadingLabel != null) {
            loadingLabel.setVisibility(View.VISIBLE);
        }
    }

    // ---- pictures

    /**
     * Shows the photo saved under cacheKey, else the default picture while ImageLoadTask
     * downloads url and saves it under cacheKey.
     */
    public void loadThumbnail(ImageView view, String url, String cacheKey) {
        Bitmap photo = null;
        // The call creates the cache on demand. After that the field is read directly.
        if (cacheKey != null && getPhotoCache() != null) {
            photo = photoCache.get(cacheKey);
        }
        if (photo != null) {
            view.setImageBitmap(photo);
            return;
        }
        view.setImageResource(R.drawable.user);
        if (url != null && !url.isEmpty()) {
            // Without a url the default picture stays and nothing is loaded.
            new ImageLoadTask(view, url, cacheKey).execute();
        }
    }

    public void saveBitmap(Bitmap bitmap, String key) {
        if (key != null && getPhotoCache() != null) {
            photoCache.put(key, bitmap);
            // The photo is kept both in memory and on disk under the same key.
            photoCache.saveToDisk(key, bitmap);
        }
    }

    private static BitmapCache getPhotoCache() {
        if (photoCache == null && accountPhotoDir != null) {
            photoCache = new BitmapCache(accountPhotoDir);
        }
        return photoCache;
    }

    /**
     * The centre of src cut to the aspect ratio of frame, and with scaleToFit also scaled to its
     * size; null when src is null or frame is empty.
     */
    public Bitmap cropToFit(Bitmap src, Rect frame, boolean scaleToFit) {
        if (src == null || frame == null || frame.width() <= 0 || frame.height() <= 0) {
            return null;
        }
        int width = src.getWidth();
        int height = src.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        // Compares the aspect ratios by cross multiplication in long, with no division and no int
        // overflow. A 400x300 source in a 100x100 frame gives 40000 > 30000, so cropWidth is 300 *
        // 100 / 100 = 300.
        if ((long) width * frame.height() > (long) height * frame.width()) {
            cropWidth = (int) ((long) height * frame.width() / frame.height());
        } else {
            cropHeight = (int) ((long) width * frame.height() / frame.width());
        }
        // A very narrow frame can round one side down to 0. That case gives null.
        if (cropWidth <= 0 || cropHeight <= 0) {
            return null;
        }
        // The offsets centre the cut: the 300x300 cut from 400x300 starts at x 50, y 0.
        Bitmap cropped = Bitmap.createBitmap(src, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
        if (scaleToFit) {
            return Bitmap.createScaledBitmap(cropped, frame.width(), frame.height(), true);
        }
        return cropped;
    }
}
