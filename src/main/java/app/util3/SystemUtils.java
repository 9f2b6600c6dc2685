/*
 * These static checks read the configuration, the locale, the audio service and the build version.
 * Each one reads fresh state on every call and caches nothing.
 */
package app.util3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.zenrenix.taxophone.TaxophoneApplication;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Device and system state: theme, layout direction, digits of the locale, ringer, OS version.
 */
public abstract class SystemUtils {

    public static boolean isDarkThemeActive() {
        return isDarkThemeActiveIn(TaxophoneApplication.instance());
    }

    public static boolean isDarkThemeActiveIn(Context context) {
        // Masking keeps only the night bits, so an undefined night mode counts as not dark.
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isLayoutRtl() {
        // The direction comes from the default locale, not from any view's own setting.
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isLayoutLtr() {
        return !isLayoutRtl();
    }

    /** The locale writes numbers with the ASCII digits 0-9. */
    public static boolean isWesternDigits() {
        // The check compares the locale's zero digit. A locale with yet another digit set answers
        // false both here and in isArabicDigits.
        return DecimalFormatSymbols.getInstance(Locale.getDefault()).getZeroDigit() == '0';
    }

    /** The locale writes numbers with Arabic-Indic digits (٠-٩). */
    public static boolean isArabicDigits() {
        return DecimalFormatSymbols.getInstance(Locale.getDefault()).getZeroDigit() == '\u0660';
    }

    /** The selected-value colour reads well on the light theme only. */
    public static boolean useSelectedTextColor() {
        return !isDarkThemeActive();
    }

    public static boolean isRingerSilent() {
        AudioManager audioManager = (AudioManager) TaxophoneApplication.instance().getSystemService(Context.AUDIO_SERVICE);
        // Any mode other than normal counts, so vibrate counts as silent as well. A missing audio
        // service gives false.
        return audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    public static boolean isQOrHigher() {
        // Q is API level 29.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** MIUI keeps its own autostart screen; its presence tells a MIUI device. */
    public static boolean hasMiuiAutostartSettings() {
        Intent intent = new Intent().setComponent(new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        // resolveActivity gives null when no installed activity matches the explicit component,
        // which makes the result false.
        return intent.resolveActivity(TaxophoneApplication.instance().getPackageManager()) != null;
    }
}
