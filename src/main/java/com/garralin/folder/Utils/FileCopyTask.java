/*
 * Copies a list of media files into one destination directory on a background thread, sending
 * progress broadcasts and cleaning up after a cancelled or failed copy. For each item it sends
 * com.garralin.folder.UPDATE_FILE_STATE intents with the bytes copied so far and copies the file
 * in 4 MB channel transfers. For type 3 items it also keeps an AlbumDao row that is removed again
 * when the copy does not finish. The static cancelled flag is shared by all tasks and is reset at
 * the start of each file, so setting it stops only the file being copied at that moment. Finished
 * files of types 2, 3 and 4 are sent to the media scanner.
 */
package com.garralin.folder.Utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.garralin.folder.database.AlbumDao;
import com.garralin.folder.database.AlbumEntry;
import com.garralin.folder.database.MediaItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class FileCopyTask extends AsyncTask<Void, Void, Void>{
    /**
     * Checked after each transfer block; setting it ends the current file's copy, and the next
     * file clears it again.
     */
    public static boolean cancelled = false;
    private Context context = null;
    private ArrayList<MediaItem> items = null;
    private String destDir = null;

    public FileCopyTask(Context context, ArrayList<MediaItem> items, String destDir) {
        this.context = context;
        this.items = items;
        this.destDir = destDir;
    }

    protected Void copyFiles(Void... params) {
        AlbumDao albumDao = new AlbumDao(context);
        File dir = new File(destDir);
        // If the directory is missing and cannot be created, nothing is copied and no broadcast is
        // sent.
        if(dir.exists() || dir.mkdirs()) {
            for(MediaItem item : items) {
                Intent intent = new Intent("com.garralin.folder.UPDATE_FILE_STATE");
                // The id is the same path used for the target below, so every broadcast about one
                // file carries one id.
                intent.putExtra("id", destDir + "/" + item.name);
                intent.putExtra("name", item.name);
                intent.putExtra("path", destDir);
                intent.putExtra("total_size", item.size);
                intent.putExtra("state", 11);

                // Reset for each file, so a cancel set before this point has no effect on this
                // file.
                cancelled = false;
                File target = new File(destDir + "/" + item.name);
                FileInputStream input = null;
                FileOutputStream output = null;
                try {
                    input = new FileInputStream(item.path);
                    output = new FileOutputStream(target);
                    FileChannel inChannel = input.getChannel(), outChannel = output.getChannel();

                    long offset = 0, size = item.size;
                    // Blocks of 4 MB, with a progress broadcast after each one.
                    long block = 1024 * 1024 * 4;

                    if(item.type == 3) {
                        AlbumEntry entry = MediaUtils.getMediaInfo(context, item.path);
                        // The album row is inserted before any bytes are copied; both the cancel
                        // path and the IOException path delete it by the same target path.
                        albumDao.insertEntry(entry.mediaId, entry.albumId, entry.artist, target.getAbsolutePath());
                    }

                    // do-while runs the body once even for a zero-size item: size_block is 0 and
                    // one broadcast with size 0 is sent.
                    do {
                        long size_block = 0;
                        // The last block is trimmed to what remains: at offset 8 MB of a 10 MB
                        // file, 8 + 4 > 10, so 2 MB is copied.
                        if(offset + block > size) {
                            size_block = size - offset;
                        }
                        else {
                            size_block = block;
                        }

                        inChannel.transferTo(offset, size_block, outChannel);
                        offset += size_block;
                        // Cancel is checked after each block, before that block's progress
                        // broadcast.
                        if(cancelled) {
                            break;
                        }

                        intent.putExtra("size", offset);
                        context.sendBroadcast(intent);
                    }while(offset < size);

                    output.close();
                    input.close();

                    if(cancelled) {
                        if(target.exists()) {
                            target.delete();
                        }

                        if(item.type == 3) {
                            albumDao.deleteByPath(target.getAbsolutePath());
                        }
                    }
                    else {
                        // Only a finished copy takes the source's modification time.
                        target.setLastModified(item.lastModified);
                    }

                    if (!cancelled && (item.type == 2 || item.type == 4 || item.type == 3)) {
                        context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + target.getAbsolutePath())));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed copy leaves no partial file or album row behind, and closes its
                    // streams.
                    if(output != null) {
                        // output is set only once the target has been opened and may hold partial
                        // data; a failure while opening the input leaves any existing target
                        // untouched.
                        target.delete();
                        if(item.type == 3) {
                            albumDao.deleteByPath(target.getAbsolutePath());
                        }
                    }
                    try {
                        if(input != null) {
                            input.close();
                        }
                        if(output != null) {
                            output.close();
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        return null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return copyFiles(params);
    }
}
