package com.torlaren.hzt.yuan.ui.widget;

/**
 * The listeners of the app's pull-to-refresh view: pulling past the top asks for a refresh,
 * scrolling past the bottom reports the overscroll.
 */
public class ElasticRefreshView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnScrollOverListener {
        void onScrollOvered();
    }
}
