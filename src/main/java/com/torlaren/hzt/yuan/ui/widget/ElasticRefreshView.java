package com.torlaren.hzt.yuan.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A scroll view that can be pulled past its ends: pulling past the top asks for a refresh,
 * scrolling past the bottom reports the overscroll.
 */
public class ElasticRefreshView extends ScrollView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnScrollOverListener {
        void onScrollOvered();
    }

    public ElasticRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
