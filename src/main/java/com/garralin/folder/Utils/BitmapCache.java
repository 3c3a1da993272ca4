/*
 * Caches decoded bitmaps by string key, both in an in-memory map and as JPEG files named key plus
 * ".jpg" in a cache directory. get checks the map first and falls back to decoding the file, but a
 * bitmap read from disk is not added to the map. put stores a bitmap only while the heap is under
 * 70% of its limit, and saveToDisk writes the file separately, so callers choose which layer to
 * fill. clear recycles every bitmap held in memory, so bitmaps already handed out from the map can
 * no longer be drawn.
 */
package com.garralin.folder.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public class BitmapCache {
    /**
     * Ends with a slash when set; stays null when there is no context or no usable external cache
     * directory.
     */
    private String cacheDir = null;
    private HashMap<String, Bitmap> memoryCache = new HashMap<>();

    public BitmapCache(Context context) {
        if(context != null) {
            File extCacheDir = context.getExternalCacheDir();
            // mkdirs runs only when the directory is missing; if it fails, cacheDir stays null.
            if (extCacheDir != null && (extCacheDir.exists() || extCacheDir.mkdirs())) {
                cacheDir = extCacheDir.getAbsolutePath() + "/";
            }
        }
    }

    /**
     * A cache whose files are kept in dir.
     */
    public BitmapCache(String dir) {
        cacheDir = dir + "/";
    }

    public Bitmap get(String key) {
        Bitmap value = memoryCache.get(key);
        if(value == null) {
            // On a memory miss the file is decoded but not stored in memoryCache, so each later
            // miss for the key decodes the file again.
            return loadFromDisk(key);
        }

        return value;
    }

    public void clear() {
        for(Bitmap b : memoryCache.values()) {
            // Recycling frees the pixel memory of each cached bitmap, including any that are still
            // shown in a view.
            b.recycle();
        }

        memoryCache.clear();
        System.gc();
    }

    public void put(String key, Bitmap value) {
        long max = Runtime.getRuntime().maxMemory();
        long total = Runtime.getRuntime().totalMemory();

        // Heap reserved so far against the heap limit, e.g. 140 MB of 256 MB is about 0.55, so the
        // bitmap is stored; at 200 MB the ratio is about 0.78 and the put is dropped without
        // notice.
        float ratio = (float)total / (float)max;
        if(ratio < 0.7) {
            memoryCache.put(key, value);
        }
    }

    public Bitmap loadFromDisk(String key) {
        Bitmap value = null;
        // The key is used as given inside the file name.
        File cacheFile = new File(cacheDir + key + ".jpg");
        if(cacheFile.exists()) {
            value = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
        }

        return value;
    }

    public void saveToDisk(String key, Bitmap value) {
        File cacheFile = new File(cacheDir + key + ".jpg");
        // An existing file is never overwritten, so the first saved version for a key is kept; a
        // failed write removes its file.
        if(!cacheFile.exists()) {
            OutputStream outputStream = null;
            try {
                if(cacheFile.createNewFile()) {
                    outputStream = new FileOutputStream(cacheFile);
                    // Quality is 50 of 100; compress returns false when it could not write the
                    // image, and the file is then removed.
                    if(!value.compress(Bitmap.CompressFormat.JPEG, 50, outputStream)) {
                        cacheFile.delete();
                    }
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
                cacheFile.delete();
            }
            finally {
                if(outputStream != null) {
                    try {
                        outputStream.close();
                    }
                    catch(IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
