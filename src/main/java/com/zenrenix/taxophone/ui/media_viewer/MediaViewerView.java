/*
 * Declares the presenter of a media viewer. It attaches to an ImageViewerView, loads images or
 * asks for permission first, and tracks selected images and filter text. It exposes a top-bar
 * action and reports button style, retry, close and loaded URLs through MediaViewerCallback.
 */
package com.zenrenix.taxophone.ui.media_viewer;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import analytics.AnalyticsTracker;

import address.model.ButtonStyle;

import base.BaseView;

public interface MediaViewerView extends BaseView {

    void attachView(imageviewer.ImageViewerView view);

    boolean isImageShown();

    void setFilterText(String text);

    void onViewHidden();

    void resetViewState();

    void loadImagesOrRequestPermission();

    /**
     * Needs the activity so the permission request can be made from it.
     */
    void requestPermissions(AppCompatActivity activity);

    boolean hasSelectedImages();

    boolean hasFilterText();

    TopBarView.TopBarActionListener getTopBarAction();

    void releaseResources();

    void clearSelection();

    AnalyticsTracker getAnalytics();

    void setListener(MediaViewerCallback mediaViewerCallback);

    /**
     * Hooks the host implements to react to the viewer's changes.
     */
    interface MediaViewerCallback {

        void onButtonStyleChanged(ButtonStyle buttonStyle);

        void onRetry();

        void onClose();

        void onUrlLoaded(String url);
    }
}
