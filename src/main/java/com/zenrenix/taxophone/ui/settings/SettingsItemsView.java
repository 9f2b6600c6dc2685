package com.zenrenix.taxophone.ui.settings;

import base.Callback;

import bi.a_2;
import bi.l_2;

import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Settings list. Each setup method binds a callback to an item and sets whether it is visible or
 * permitted.
 */
public interface SettingsItemsView {
    void setupTopBar(TopBarView view, Callback callback);

    void setTitle(int title);

    void refreshItems();

    void setupLogoutItem(a_2 callback);

    void setChangeLanguageTitle(int resId);

    void setChangeLanguageSubtitle(String title);

    /**
     * hasPermission and isVisible are separate: an item can be shown while its action is not
     * allowed.
     */
    void setupLanguageItem(l_2 callback, boolean hasPermission, boolean isVisible);

    void setupCityItem(a_2 callback, boolean isVisible);

    void setChangeCityTitle(int resId);

    void setChangeCitySubtitle(String title);

    void setupMailItem(a_2 callback, boolean hasPermission);

    void setupAutoSwitchItem(l_2 callback, boolean isVisible);

    /**
     * isAlwaysOn and isAutoVisible set which dark mode choices the item offers.
     */
    void setupDarkModeItem(l_2 callback, boolean hasPermission, boolean isAlwaysOn, boolean isAutoVisible);

    void setupPhoneItem(a_2 callback, boolean isVisible);

    void setChangeCodeResetTitle(int resId);

    void setChangeCodeResetSubTitle(String title);

    /**
     * The subtitle follows the DarkMode value passed in.
     */
    void setChangeDayNightSubtitle(DarkMode mode);

    void setColorModeListener(l_2 listener);

    void setupSmsItem(l_2 callback, boolean hasPermission, boolean isVisible);

    void setSMSNotifyItemState(boolean isEnabled);

    void setupNotifyItem(l_2 callback, boolean isVisible);

    void setCallsNotifyItemState(boolean isEnabled);

    void setDarkMode(DarkMode mode);

    void setMailInfoItemState(boolean isEnabled);

    /**
     * Static helper that fills in a default argument for callers that leave it out.
     */
    abstract class DefaultImpls {
        // Replaces the arguments whose bits are set in mask with their default values.
        public static void setColorModeListener$default(SettingsItemsView view, l_2 listener, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setColorModeListener");
            }
            // Bit 1 replaces listener with null, so calling it with mask 1 clears the colour mode
            // listener.
            view.setColorModeListener((mask & 1) != 0 ? null : listener);
        }
    }
}
