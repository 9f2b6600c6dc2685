/*
 * Screen measurement helpers on Android. dp values become pixels through the system display
 * metrics, while height, width and density dpi are read from a WindowManager's default display.
 * The status bar height comes from the platform dimension resource, and a small-screen test
 * combines height and density. Most lookups use the application instance's window service, and
 * every WindowManager-based method returns 0 when that service is null.
 */
package app.util3;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.zenrenix.taxophone.TaxophoneApplication;

public abstract class DisplayUtils {

    /**
     * Multiplies by the system display density, e.g. 16 dp at density 2.0 gives 32.0 px.
     */
    public static float dpToPx(float dpi) {
        return (dpi * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The cast truncates toward zero, so 3 dp at density 1.5 gives 4 (from 4.5), not 5.
     */
    public static int dpToPxInt(int dpi) {
        return (int) (dpi * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Same steps as getDensityDpi, with the window service taken from the application instance;
     * the int densityDpi is widened to float.
     */
    public static float getScreenDensityDpi() {
        WindowManager wm = (WindowManager) TaxophoneApplication.instance().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return 0f;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        return metrics.densityDpi;
    }

    private static float getDensityDpi(WindowManager wm) {
        if (wm == null) {
            return 0f;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        return metrics.densityDpi;
    }

    /**
     * Pixels as reported by Display.getSize on the default display.
     */
    public static int getScreenHeight() {
        return getDisplaySize((WindowManager) TaxophoneApplication.instance().getSystemService(Context.WINDOW_SERVICE), 1);
    }

    public static int getScreenHeightFor(Context context) {
        return getDisplaySize((WindowManager) context.getSystemService(Context.WINDOW_SERVICE), 1);
    }

    /**
     * Получить размер экрана (ширина/высота)
     *
     * @param wm        сервис окна
     * @param sizeValue 1 — высота, иначе ширина
     * @return размер экрана в пикселях
     */
    private static int getDisplaySize(WindowManager wm, int sizeValue) {
        if (wm == null) {
            return 0;
        }

        Display display = wm.getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);
        if (sizeValue == 1) {
            return size.y;
        }
        return size.x;
    }

    public static int getScreenWidth() {
        return getDisplaySize((WindowManager) TaxophoneApplication.instance().getSystemService(Context.WINDOW_SERVICE), 0);
    }

    /**
     * Reads the platform status_bar_height dimension through the given context and, only if that
     * throws (for example on a null context), through the application's resources; the result
     * stays 0 when the identifier is not found.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        try {
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId);
            }
        } catch (Exception e) {
            Resources resources = TaxophoneApplication.getApplication().getResources();
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * Small means a default-display height of at most 800 px together with density of at least
     * DENSITY_HIGH (240), e.g. 800 px at 240 dpi is small and 800 px at 160 dpi is not; a null
     * window service gives 0 for both and so false.
     */
    public static boolean isSmallScreen() {
        WindowManager wm = (WindowManager) TaxophoneApplication.instance().getSystemService(Context.WINDOW_SERVICE);
        float dpi = getDensityDpi(wm);

        return getDisplaySize(wm, 1) <= 800 && dpi >= DisplayMetrics.DENSITY_HIGH;
    }
}
