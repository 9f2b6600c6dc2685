package com.zenrenix.taxophone.ui.favorite;

import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.view.View;

import app.favorite.AddressScreenMode;

import analytics.AnalyticsTracker;

import app.dialog2.AppDialogFragment;

import mvp.BaseView;

/**
 * Favorite address view; the mode decides whether items can be edited or are read-only.
 */
public interface FavoriteView extends BaseView {

    boolean isReadOnly();

    AddressScreenMode getAddressMode();

    void setAddressMode(AddressScreenMode addressMode);

    void navigateBack();

    boolean isEditable();

    void showFavorites();

    void clearFavorites();

    void setFavoriteEnabled(boolean enabled);

    void showAddAddress();

    void showDeleteConfirm();

    void dismissDialog();

    void refreshList();

    /**
     * Check this before addShortcut, since shortcut support depends on the device.
     */
    boolean isShortcutSupported();

    void addShortcut(ShortcutManager shortcutManager);

    void showError();

    AnalyticsTracker getAnalytics();

    void setCallback(FavoriteCallback callback);

    interface FavoriteCallback {

        /**
         * Builds the intent for one saved item, keyed by its long id.
         */
        Intent buildIntent(long itemId);

        void call();

        void onShowKeyboard(View view);

        void onHideKeyboard(View view);

        /**
         * Dialogs are shown through the callback together with a tag, so the host can find them
         * again later.
         */
        void showDialog(AppDialogFragment dialog, String tag);

        /**
         * Called only after the user confirms the dialog from showDeleteConfirm.
         */
        void onDeleteConfirmed();
    }
}
