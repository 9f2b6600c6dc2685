package com.zenrenix.taxophone.ui.media_viewer;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import analytics.AnalyticsTracker;

import address.model.ButtonStyle;

import mvp.BaseView;

/**
 * View for a single photo or video, with optional download.
 */
public interface MediaViewerView extends BaseView {

    boolean isVideo();

    void loadMedia(String url);

    void hideLoader();

    void closeViewer();

    void showLoader();

    void showDialog(AppCompatActivity activity);

    boolean isPlaying();

    boolean isDownloadEnabled();

    TopBarView.TopBarActionListener getTopBarActionListener();

    AnalyticsTracker getAnalytics();

    void setCallback(MediaViewerCallback mediaViewerCallback);

    interface MediaViewerCallback {

        /**
         * Reports top bar button style changes so the host can restyle to fit the media.
         */
        void onButtonStyleChanged(ButtonStyle buttonStyle);

        void onRetry();

        void onClose();

        /**
         * Fired with the url once the media has finished loading.
         */
        void onUrlLoaded(String url);
    }
}
