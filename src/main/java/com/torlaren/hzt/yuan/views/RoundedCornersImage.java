/*
 * Clips the canvas to a rounded rectangle covering the whole view before ImageView draws, with a
 * corner radius of one eighth of the width.
 */
package com.torlaren.hzt.yuan.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture is clipped to rounded corners.
 */
public class RoundedCornersImage extends ImageView {
    private final Path clip = new Path();
    private final RectF bounds = new RectF();

    public RoundedCornersImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For example, a view 96px wide gets 12px corners.
        float radius = getWidth() / 8f;
        bounds.set(0, 0, getWidth(), getHeight());
        clip.reset();
        clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        // The clip must be set before super.onDraw, which paints the image inside it.
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }
}
