package com.torlaren.hzt.yuan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaren.hzt.yuan.R;

/**
 * The title bar as one view: a left button, the title and a right button, each click reported
 * to the listener.
 */
public class TitleActionBar extends RelativeLayout {

    public enum TitleButton {
        LEFT, RIGHT
    }

    public interface TitleActionBarListener {
        void onActionButtonClicked(TitleButton clicked);
    }

    private TitleActionBarListener listener;
    private final View right;

    public TitleActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.common_title_bar, this, true);
        findViewById(R.id.re_common_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onActionButtonClicked(TitleButton.LEFT);
                }
            }
        });
        right = findViewById(R.id.re_right_container);
        right.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onActionButtonClicked(TitleButton.RIGHT);
                }
            }
        });
    }

    /**
     * Sets the bar up: the left button is shown when leftShown is not 0, with its text and icon;
     * the title with its icon; the right button with its text and icon. A 0 icon or null text is
     * left out.
     */
    public void setTitleActionBar(int leftShown, String leftText, int leftIcon, String title, int titleIcon,
                                  String rightText, int rightIcon) {
        findViewById(R.id.re_common_cancel).setVisibility(leftShown != 0 ? VISIBLE : INVISIBLE);
        setText(R.id.back_label_text, leftText, 0);
        ImageView back = (ImageView) findViewById(R.id.btn_back_img);
        if (leftIcon != 0) {
            back.setImageResource(leftIcon);
        }
        setText(R.id.title_bar_name, title, titleIcon);
        setText(R.id.title_right_bar, rightText, rightIcon);
        right.setVisibility(rightText != null || rightIcon != 0 ? VISIBLE : INVISIBLE);
    }

    private void setText(int id, String text, int icon) {
        TextView view = (TextView) findViewById(id);
        view.setText(text);
        view.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }

    public void setTitleActionBarListener(TitleActionBarListener listener) {
        this.listener = listener;
    }

    public void setRightButtonClickable(boolean clickable) {
        right.setEnabled(clickable);
        findViewById(R.id.title_right_bar).setEnabled(clickable);
    }
}
