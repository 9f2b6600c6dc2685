/*
 * Declares the settings item list that a presenter drives. Each setup call binds a Kotlin callback
 * plus visibility or permission flags to one item, and separate setters change titles, subtitles,
 * toggle states and the dark mode. Function1 callbacks receive a Boolean or a DarkMode, while
 * Function0 callbacks take nothing. DefaultImpls lets callers leave out the color mode listener,
 * which is then passed as null.
 */
package com.zenrenix.taxophone.ui.settings;

import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface SettingsItemsView {
    void setupTopBar(TopBarView view, VoidCallback callback);

    void setTitle(int title);

    void refreshItems();

    void applyData();

    void setupLogoutItem(Function0<Unit> callback);

    /**
     * The Title setters take int resource ids, and the Subtitle setters take Strings, except
     * setChangeDayNightSubtitle, which takes a DarkMode.
     */
    void setChangeLanguageTitle(int resId);

    void setChangeLanguageSubtitle(String title);

    void setupLanguageItem(Function1<? super Boolean, Unit> callback, boolean hasPermission, boolean isVisible);

    void setupCityItem(Function0<Unit> callback, boolean isVisible);

    void setChangeCityTitle(int resId);

    void setChangeCitySubtitle(String title);

    void setupMailItem(Function0<Unit> callback, boolean hasPermission);

    void setupAutoSwitchItem(Function1<? super Boolean, Unit> callback, boolean isVisible);

    /**
     * Besides hasPermission, it takes isAlwaysOn and isAutoVisible, and its callback receives a
     * Boolean.
     */
    void setupDarkModeItem(Function1<? super Boolean, Unit> callback, boolean hasPermission, boolean isAlwaysOn, boolean isAutoVisible);

    void setupPhoneItem(Function0<Unit> callback, boolean isVisible);

    void setChangeCodeResetTitle(int resId);

    void setChangeCodeResetSubTitle(String title);

    void setChangeDayNightSubtitle(DarkMode mode);

    void setColorModeListener(Function1<? super DarkMode, Unit> listener);

    void setupSmsItem(Function1<? super Boolean, Unit> callback, boolean hasPermission, boolean isVisible);

    void setSMSNotifyItemState(boolean isEnabled);

    void setupNotifyItem(Function1<? super Boolean, Unit> callback, boolean isVisible);

    void setCallsNotifyItemState(boolean isEnabled);

    void setDarkMode(DarkMode mode);

    void setMailInfoItemState(boolean isEnabled);

    abstract class DefaultImpls {
        // Replaces the arguments whose bits are set in mask with their default values.
        public static void setColorModeListener$default(SettingsItemsView view, Function1<? super DarkMode, Unit> listener, int mask, Object superCall) {
            // A non-null superCall throws UnsupportedOperationException before the view is
            // reached.
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setColorModeListener");
            }
            // Bit 1 is the listener itself. So mask 1 calls setColorModeListener(null), and mask 0
            // passes the listener unchanged.
            view.setColorModeListener((mask & 1) != 0 ? null : listener);
        }
    }
}
