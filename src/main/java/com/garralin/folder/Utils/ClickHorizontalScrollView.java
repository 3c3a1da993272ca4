/*
 * Horizontal scroll view that also reports a tap as a click: a touch that goes down and comes up
 * without moving far enough to count as a drag calls the listener set by setClickListener. Every
 * event is still passed to HorizontalScrollView.onTouchEvent, so scrolling works as usual and the
 * click fires in addition.
 */
package com.garralin.folder.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class ClickHorizontalScrollView extends HorizontalScrollView {
    private float downX = 0f;
    private float downY = 0f;
    /**
     * Set on ACTION_DOWN and cleared by a large enough move; read only on ACTION_UP.
     */
    private boolean clickPending = false;
    private OnClickListener clickListener = null;

    public ClickHorizontalScrollView(Context context) {
        super(context);
    }

    public ClickHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // getAction is compared unmasked, so pointer-down and pointer-up events from an extra
        // finger match none of these cases.
        switch(ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                clickPending = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if(clickPending) {
                    // A move past 20 units times MediaUtils.density on either axis cancels the
                    // pending click, so a drag never fires onClick.
                    if(Math.abs(downX - ev.getX()) > 20f* MediaUtils.density) {
                        clickPending = false;
                    }
                    else if(Math.abs(downY - ev.getY()) > 20f*MediaUtils.density) {
                        clickPending = false;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // clickPending is not reset here; the next ACTION_DOWN sets it again.
                downX = 0f;
                downY = 0f;
                if(clickPending && clickListener != null) {
                    // Fires with this view as the argument, before the superclass handles the same
                    // up event.
                    clickListener.onClick(this);
                }
                break;
        }

        return super.onTouchEvent(ev);
    }

    public void setClickListener(OnClickListener l) {
        clickListener = l;
    }
}
