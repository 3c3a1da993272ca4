/*
 * Loads a bitmap on a background thread and shows it in an ImageView when done, either by
 * downloading it from a URL (mode 0) or by asking a MediaItem for its thumbnail (mode 1); the
 * constructor used sets the mode. The view is held weakly, so a task that finishes after the view
 * is gone shows nothing. Downloaded bitmaps are also passed to MediaUtils.saveBitmap under the
 * cache key. Each bitmap goes through MediaUtils.cropToFit for the view's current drawing rect
 * before display, and the uncropped bitmap is used when that returns null.
 */
package com.garralin.folder.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.garralin.folder.database.MediaItem;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;

public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
    /**
     * Weak, so a pending task does not keep the view or its activity in memory.
     */
    private final WeakReference<ImageView> imageRef;
    private int mode = 0;
    private String url = null;
    private String cacheKey = null;
    private Context context = null;
    private MediaItem fileItem = null;
    private boolean scaleToFit = true;

    public ImageLoadTask(ImageView imageView, String url, String cacheKey) {
        imageRef = new WeakReference<>(imageView);
        this.url = url;
        this.cacheKey = cacheKey;
        mode = 0;
    }

    public ImageLoadTask(ImageView imageView, MediaItem item) {
        imageRef = new WeakReference<>(imageView);
        context = imageView.getContext();
        fileItem = item;
        mode = 1;
    }

    protected Bitmap loadBitmap(Void... params) {
        Bitmap image = null;
        switch (mode) {
            case 0:
                if(this.url != null) {
                    try {
                        URL url = new URL(this.url);
                        // Any IOException, including a malformed URL, leaves image null, so
                        // nothing is shown.
                        image = BitmapFactory.decodeStream(url.openStream());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 1:
                if(fileItem != null) {
                    // Media info is loaded first whenever the item's loaded flag is false.
                    if(!fileItem.loaded) {
                        fileItem.loadMediaInfo(context);
                    }

                    image = fileItem.getThumbnail(context);
                }
                break;
        }

        return image;
    }

    protected void showBitmap(Bitmap bitmapData) {
        // A null result, a cancelled task or a recycled bitmap leaves the view unchanged.
        if(bitmapData != null && !isCancelled()) {
            if (!bitmapData.isRecycled()) {
                final ImageView imageView = imageRef.get();
                MediaUtils utils = new MediaUtils();
                if (imageView != null) {
                    if (mode == 0) {
                        // Only downloads are saved under the cache key; thumbnails from a
                        // MediaItem are not.
                        utils.saveBitmap(bitmapData, cacheKey);
                    }

                    Rect imageViewRect = new Rect();
                    imageView.getDrawingRect(imageViewRect);
                    Bitmap bitmapFittedData = utils.cropToFit(bitmapData, imageViewRect, scaleToFit);
                    if(bitmapFittedData != null) {
                        imageView.setImageBitmap(bitmapFittedData);
                    }
                    else {
                        imageView.setImageBitmap(bitmapData);
                    }

                    if (imageView.getVisibility() != View.VISIBLE) {
                        // A view hidden while loading becomes visible once its image is set.
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Read when the result is shown, so it takes effect if called before the task finishes.
     */
    public void setScaleToFit(boolean scaleToFit) {
        this.scaleToFit = scaleToFit;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return loadBitmap(params);
    }

    @Override
    protected void onPostExecute(Bitmap bitmapData) {
        showBitmap(bitmapData);
    }
}
