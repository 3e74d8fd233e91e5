package com.torlaren.hzt.yuan.ui.activity.bases;

/**
 * The layers a screen can lay over its content while it works.
 */
public interface BaseFeature {
    void showProgressLayer(String text);

    void closeProgressLayer();

    void showLoadingLayer();

    void closeLoadingLayer();
}
