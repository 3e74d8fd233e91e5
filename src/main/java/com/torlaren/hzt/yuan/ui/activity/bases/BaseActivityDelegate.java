/*
 * Adds full-screen overlay views to the activity's android.R.id.content container and removes them
 * again. Each layer is built on its first show and reused while it stays open. Closing a layer
 * detaches it and nulls its field, so the next show builds a new layer. The two layers have
 * separate fields, so both can be open at once.
 */
package com.torlaren.hzt.yuan.ui.activity.bases;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torlaren.hzt.yuan.ui.BaseActivity;

/**
 * Lays a progress layer (a spinner with a text) or a loading layer (a spinner) over a screen's
 * content; each layer also keeps touches from reaching the content below it.
 */
public class BaseActivityDelegate implements BaseFeature {
    private final BaseActivity activity;
    private View progressLayer;
    private View loadingLayer;

    public BaseActivityDelegate(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void showProgressLayer(String text) {
        // Only the first call builds the layer. Later calls while it is open only replace the
        // text, so repeated shows never stack layers.
        if (progressLayer == null) {
            progressLayer = addLayer(text);
        }
        ((TextView) progressLayer.findViewWithTag("text")).setText(text);
    }

    @Override
    public void closeProgressLayer() {
        progressLayer = removeLayer(progressLayer);
    }

    @Override
    public void showLoadingLayer() {
        if (loadingLayer == null) {
            loadingLayer = addLayer(null);
        }
    }

    @Override
    public void closeLoadingLayer() {
        loadingLayer = removeLayer(loadingLayer);
    }

    private View addLayer(String text) {
        LinearLayout layer = new LinearLayout(activity);
        layer.setOrientation(LinearLayout.VERTICAL);
        layer.setGravity(Gravity.CENTER);
        layer.setBackgroundColor(0x88000000);
        // A clickable layer consumes touches, so the views beneath cannot be pressed while it
        // shows.
        layer.setClickable(true);
        layer.addView(new ProgressBar(activity));
        if (text != null) {
            TextView textView = new TextView(activity);
            // The tag lets showProgressLayer find this view again. A layer built with null text
            // has no such view.
            textView.setTag("text");
            textView.setTextColor(0xFFFFFFFF);
            layer.addView(textView);
        }
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(layer,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layer;
    }

    private View removeLayer(View layer) {
        if (layer != null) {
            ((ViewGroup) layer.getParent()).removeView(layer);
        }
        // Returns null so that callers clear their field in the same statement. Closing a layer
        // that is not shown does nothing.
        return null;
    }
}
