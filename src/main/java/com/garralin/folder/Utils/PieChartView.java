/*
 * Draws a donut chart from a list of percentages: each value becomes a slice colored from a
 * seven-color palette, a white disk covers the center, and percentage labels are drawn in the
 * ring. setData replaces the list but does not redraw, so a change shows only after invalidate.
 * onDraw uses bounds and diameter, which onSizeChanged sets from the view's smaller side.
 */
package com.garralin.folder.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.garralin.folder.R;

import java.util.ArrayList;
import java.util.Locale;

public class PieChartView extends View {
    private Paint paint = new Paint();
    private RectF bounds;
    private ArrayList<Float> percentages = new ArrayList<>();
    private int diameter = 0;

    /**
     * Static, so each new instance reloads the same seven colors into one shared array.
     */
    private static final int[] colors = new int[7];

    public PieChartView(Context context) {
        super(context);
        loadColors();
    }

    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadColors();
    }

    private void loadColors() {
        Context ctx = getContext();
        colors[0] = android.support.v4.content.ContextCompat.getColor(ctx, R.color.colorPieChart0);
        colors[1] = android.support.v4.content.ContextCompat.getColor(ctx, R.color.colorPieChart1);
        colors[2] = android.support.v4.content.ContextCompat.getColor(ctx, R.color.colorPieChart2);
        colors[3] = android.support.v4.content.ContextCompat.getColor(ctx, R.color.colorPieChart3);
        colors[4] = android.support.v4.content.ContextCompat.getColor(ctx, R.color.colorPieChart4);
        colors[5] = android.support.v4.content.ContextCompat.getColor(ctx, R.color.colorPieChart5);
        colors[6] = android.support.v4.content.ContextCompat.getColor(ctx, R.color.colorPieChart6);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float angle = 0;
        int cidx = 0;
        for(float p : percentages) {
            // Colors cycle: the eighth slice reuses colors[0].
            paint.setColor(colors[cidx++]);
            if(cidx == colors.length) {
                cidx = 0;
            }

            // e.g. 25% gives a 90 degree sweep; each slice starts 2 degrees late and is 2 degrees
            // shorter, leaving a gap before it.
            float sweep = 360f*p/100f;
            // Zero or negative values draw nothing and do not move the angle.
            if(sweep > 0f) {
                canvas.drawArc(bounds, angle + 2f, sweep - 2f, true, paint);
                angle += sweep;
            }
        }

        paint.setColor(Color.WHITE);
        // Center is half the diameter on each axis and the radius is 80% of half the diameter,
        // e.g. diameter 200 gives center (100, 100) and radius 80, leaving a ring 20 wide.
        canvas.drawCircle(bounds.right / 2f, bounds.bottom / 2f, (int)(0.8 * (diameter/2)), paint);

        // draw value label
        paint.setColor(Color.BLACK);
        paint.setFakeBoldText(true);
        float lsize = 10f * MediaUtils.density;
        paint.setTextSize(lsize);
        float sangle = 0f;
        float langle = 0f;

        cidx = 0;
        for(float p : percentages) {
            // Each label takes its slice's color, cycling as above.
            paint.setColor(colors[cidx++]);
            if(cidx == colors.length) {
                cidx = 0;
            }

            langle = 360f * p / 100f;
            // Slices of 2 degrees or less get no label, but sangle still passes every drawn
            // slice, as the slices above do.
            if (langle > 2f) {
                // Labels sit at the slice's middle angle, halfway out from the center: with
                // diameter 200 and a slice from 0 to 90 degrees, the angle is 45 and x = y = 100 +
                // 50 × cos 45° ≈ 135.
                double angleInRadians = (sangle + langle / 2f) * Math.PI / 180f;
                int x = (int) (bounds.right / 2f + bounds.right / 2f * 0.5 * Math.cos(angleInRadians));
                int y = (int) (bounds.right / 2f + bounds.right / 2f * 0.5 * Math.sin(angleInRadians));

                // Labels in the left half shift right, 12 density units for a full 100% slice and
                // 3 otherwise.
                if (x < bounds.width() / 2f) {
                    if(p >= 100f) {
                        x += 12f * MediaUtils.density;
                    }
                    else {
                        x += 3f * MediaUtils.density;
                    }
                }

                // One decimal under Locale.KOREA, e.g. 40 gives "40.0%".
                String s = String.format(Locale.KOREA, "%.1f", p) + "%";
                // Text is centered horizontally by half its width and vertically by half of ascent
                // plus descent.
                canvas.drawText(s, x - paint.measureText(s) / 2f, y - (paint.ascent() + paint.descent())/2f, paint);
            }
            if (langle > 0f) {
                sangle += langle;
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The chart uses the smaller side, so it stays circular in a non-square view and sits at
        // the top left.
        diameter = w > h? h:w;
        bounds = new RectF(0, 0, diameter, diameter);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    public void setData(ArrayList<Float> percentages) {
        // The list is kept by reference, so later changes to it show up on the next draw.
        this.percentages = percentages;
    }
}
