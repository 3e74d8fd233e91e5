/*
 * Draws a grey full ring as the track, then a blue arc over it whose sweep is progress/max of 360
 * degrees. setMax and setProgress store the value and invalidate, so the next onDraw shows it.
 */
package com.torlaren.hzt.yuan.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise with the progress.
 */
public class RoundProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by 8 pixels on each side, the stroke width, so the stroke stays inside the view.
        oval.set(8, 8, getWidth() - 8, getHeight() - 8);
        paint.setColor(0xFFDDDDDD);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(0xFF2E9BD6);
        // -90 degrees is the top, so with max 100 and progress 25 the sweep is 90 degrees, a
        // quarter ring ending at the right. A max of 0 draws no arc.
        canvas.drawArc(oval, -90, max == 0 ? 0 : 360f * progress / max, false, paint);
    }
}
