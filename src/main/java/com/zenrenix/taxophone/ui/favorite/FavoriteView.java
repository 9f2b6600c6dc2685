/*
 * Declares the presenter of the favourite addresses screen. It switches among AddressScreenMode
 * values and controls search and the top bar. When there are unsaved changes it handles back
 * through a data-loss dialog. It keeps launcher shortcuts in step through ShortcutManager and logs
 * open events. It calls back into its host for intents, keyboard, dialogs and shortcut updates.
 */
package com.zenrenix.taxophone.ui.favorite;

import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.view.View;

import app.favorite.AddressScreenMode;

import analytics.AnalyticsTracker;

import app.dialog2.AppDialogFragment;

import base.BaseView;

public interface FavoriteView extends BaseView {

    boolean isSaved();

    AddressScreenMode currentMode();

    void changeMode(AddressScreenMode addressMode);

    void closeSearch();

    boolean isSearchActive();

    void showTopBar();

    void destroy();

    void setSyncErrorVisible(boolean visible);

    void applyMode();

    void showDataLossDialog();

    void handleBack();

    void bindHandlers();

    /**
     * True while there are unsaved changes; back then asks through showDataLossDialog.
     */
    boolean canSave();

    void updateShortcuts(ShortcutManager shortcutManager);

    void logOpenEvent();

    void logFavoritesOpen();

    /**
     * Takes the view as a plain Object, so its type is not checked at compile time.
     */
    void attachView(Object view);

    AnalyticsTracker analytics();

    void setListener(FavoriteCallback callback);

    /**
     * Host-side hooks; the presenter relies on these for platform work such as intents, keyboard
     * visibility and showing dialogs.
     */
    interface FavoriteCallback {

        /**
         * Builds an Intent for the favourite with this id, for example as a shortcut target.
         */
        Intent createFavoriteIntent(long itemId);

        void call();

        void onShowKeyboard(View view);

        void onHideKeyboard(View view);

        void showDialog(AppDialogFragment dialog, String tag);

        /**
         * Called whenever the list of favourites has been shown again, so launcher shortcuts can
         * follow it.
         */
        void updateShortcuts();
    }
}
