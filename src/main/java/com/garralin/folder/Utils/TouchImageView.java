/*
 * Draws its image through one Matrix that is fitted and centred whenever a bitmap or a new view
 * size arrives, then changed in place by gestures. Every touch goes to a ScaleGestureDetector and
 * a GestureDetector. A pinch scales the matrix about the fingers' focus, and a drag translates it
 * only while zoomed. Each change is followed by keepInView. The zoom field is shared by the
 * gesture callbacks and onTouchEvent, and single taps are passed to the listener given to
 * setTouchEventListener.
 */
package com.garralin.folder.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view of the image viewer: pinch to zoom (1x to 4x of the fitted size), drag to pan while
 * zoomed. A tap in the left or right fifth asks for the previous or next page, a tap in between
 * closes the viewer.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;
    private TouchEventListener listener = null;
    private final Matrix imageMatrix = new Matrix();
    /**
     * Scale relative to the fitted image, kept between 1 and MAX_ZOOM by onScale; fitImage resets
     * it to 1.
     */
    private float zoom = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public interface TouchEventListener {
        void closeActivity();
        void navigatePage(boolean isLeft);
    }

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so zoom stays within 1 to MAX_ZOOM. At zoom 3, a factor of 2
                // becomes min(2, 4/3), about 1.33, giving zoom 4. At zoom 1, a factor of 0.5
                // becomes max(1, 0.5) = 1, so the image never shrinks below its fitted size.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                zoom *= factor;
                imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInView();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) {
                    // With a width of 1000, a tap left of 200 goes back, one right of 800 goes
                    // forward, and one in the middle closes. Without a listener the tap is still
                    // consumed.
                    if (e.getX() < getWidth() / 5f) {
                        listener.navigatePage(true);
                    } else if (e.getX() > getWidth() * 4f / 5f) {
                        listener.navigatePage(false);
                    } else {
                        listener.closeActivity();
                    }
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (zoom > 1f) {
                    // distanceX and distanceY are the old position minus the new one, so negating
                    // them moves the image with the finger.
                    imageMatrix.postTranslate(-distanceX, -distanceY);
                    keepInView();
                }
                return true;
            }
        });
    }

    public void setTouchEventListener(TouchEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and returning true keeps the rest of the gesture coming
        // to this view.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed, drags pan the image instead of swiping the pager.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(zoom > 1f);
        }
        return true;
    }

    /**
     * Shows the whole image centred in the view, at zoom 1.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // Skips until both an image and a measured size exist. Both setImageBitmap and
        // onSizeChanged call this, so whichever comes last does the fit.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageMatrix.setRectToRect(source, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        zoom = 1f;
        setImageMatrix(imageMatrix);
    }

    /**
     * Centres an image side smaller than the view and keeps a larger one covering the view.
     */
    private void keepInView() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Maps the image's intrinsic rectangle through the matrix to get its bounds in view
        // coordinates.
        imageMatrix.mapRect(bounds);
        imageMatrix.postTranslate(offset(bounds.left, bounds.right, getWidth()), offset(bounds.top, bounds.bottom, getHeight()));
        setImageMatrix(imageMatrix);
    }

    private static float offset(float start, float end, float size) {
        // If the image is no larger than the view, it is centred: bounds 0 to 200 in a size of 400
        // give (400-200-0)/2 = 100. If larger, a gap at the start is closed back to 0, or a gap at
        // the end out to size: bounds -50 to 350 in 400 give 50.
        if (end - start <= size) {
            return (size - end - start) / 2f;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }
}
