/*
 * Draws the 27 characters of LETTERS in equal cells down the view's height and maps a touch's y
 * position to a cell index. Each touch event reports that cell's letter, and the cell's top in the
 * parent's coordinates, to the listener. Lifting the finger or cancelling calls onLetterUp; any
 * other action calls onLetterSelected.
 */
package com.torlaren.hzt.yuan.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A column of the letters A..Z and #; touching a letter reports it with the top of its cell in
 * the parent.
 */
public class LettersSelectionBar extends View {
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";

    public interface OnLetterSelectedListener {
        void onLetterSelected(char letter, int top);

        void onLetterUp(char letter, int top);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnLetterSelectedListener listener;

    public LettersSelectionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnLetterSelectedListener(OnLetterSelectedListener listener) {
        this.listener = listener;
    }

    public void setBarTextColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each letter is centred horizontally. Its baseline is the cell's top plus half of the
        // cell height plus the text size, which roughly centres the glyph vertically.
        float cell = getHeight() / (float) LETTERS.length();
        for (int i = 0; i < LETTERS.length(); i++) {
            canvas.drawText(LETTERS, i, i + 1, getWidth() / 2f, cell * i + (cell + paint.getTextSize()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Proportional mapping: with a height of 540 each cell is 20px, so y 115 gives 115*27/540
        // = 5.75, truncated to 5, the letter F.
        int i = (int) (event.getY() * LETTERS.length() / getHeight());
        // Clamps touches dragged above or below the bar to A or #.
        i = Math.max(0, Math.min(LETTERS.length() - 1, i));
        // getTop() moves the cell's top into the parent's coordinates. With the bar at top 100, F
        // gives 100 + 5*540/27 = 200.
        int top = getTop() + i * getHeight() / LETTERS.length();
        if (listener != null) {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                listener.onLetterUp(LETTERS.charAt(i), top);
            } else {
                listener.onLetterSelected(LETTERS.charAt(i), top);
            }
        }
        // Returning true keeps the following move and up events coming to this view.
        return true;
    }
}
