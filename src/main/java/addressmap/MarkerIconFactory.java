/*
 * Produces ImageView icons for map markers from offscreen-rendered views: bus stop and suggested
 * stop icons, route point pins, and a duration bubble stacked on a pin. createConfiguredPinView
 * picks a pin's look from its point type and, for the departure, from whether it lies in the
 * service area; getCachedPinBitmap then renders it and scales it by type. Two static arrays cache
 * rendered pins, one by highlight flag and one by point type, and clearBitmapCache empties both so
 * the next request renders again. Point types must stay within 0 to 4 to index the type cache.
 */
package addressmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.PinView;

import auth.AuthProvider;
import app.company.TaxiCompanyRepository;
import app.map.MapSettings;
import app.order.OrderController;
import app.garlavex.GarlaVexManager;
import ui.map.markers.BusStopMarkerView;
import ui.map.markers.InfoMarkerView;
import ui.map.markers.SuggestedBusStopMarkerView;

@SuppressWarnings("WeakerAccess")
public abstract class MarkerIconFactory {

    /**
     * Slot 0 holds the highlighted pin and slot 1 the plain one (see getPinBitmap).
     */
    private static final int PIN_BITMAP_CACHE_SIZE = 2;
    private static final Bitmap[] pinBitmapCache = new Bitmap[PIN_BITMAP_CACHE_SIZE];

    /**
     * Indexed by point type 0 to 4; type 0 is never stored.
     */
    private static final int PIN_BITMAP_BY_TYPE_CACHE_SIZE = 5;
    private static final Bitmap[] pinBitmapsByType = new Bitmap[PIN_BITMAP_BY_TYPE_CACHE_SIZE];

    /**
     * Until this runs, each cached pin is reused exactly as it was first drawn.
     */
    public static void clearBitmapCache() {
        for (int i = 0; i < PIN_BITMAP_CACHE_SIZE; i++) {
            pinBitmapCache[i] = null;
        }

        for (int i = 0; i < PIN_BITMAP_BY_TYPE_CACHE_SIZE; i++) {
            pinBitmapsByType[i] = null;
        }
    }

    public static ImageView createSimpleIconView(final Context context) {

        // The ImageView is sized to the rendered bitmap, so it shows at its natural pixel size.
        Bitmap pivot = BitmapUtils.viewToBitmap(new BusStopMarkerView(context));

        ImageView item = new ImageView(context);
        item.setLayoutParams(new LinearLayout.LayoutParams(pivot.getWidth(),pivot.getHeight()));
        item.setScaleType(ImageView.ScaleType.FIT_CENTER);
        item.setImageBitmap(pivot);

        return item;
    }

    public static ImageView createDurationIconView(final Context context) {

        // The bitmap is a snapshot of the order controller's duration at call time.
        InfoMarkerView durationView = new InfoMarkerView(context);
        durationView.setDurationMinutes(OrderController.getInstance().getDurationMinutes());
        durationView.updateView();
        Bitmap textBitmap = BitmapUtils.viewToBitmap(durationView);

        // The duration bubble sits above a type-1 pin; both are drawn unscaled here and scaled
        // once, with the type-1 factor of 0.7, by the view's size below.
        Bitmap pinBitmap = BitmapUtils.viewToBitmap(createConfiguredPinView(1, false, context));

        // Returns null when either rendering gives no bitmap, so callers must handle null.
        if (textBitmap == null || pinBitmap == null) {
            return null;
        }

        Bitmap result = BitmapUtils.stackVertically(textBitmap, pinBitmap,
                (int) context.getResources().getDimension(R.dimen.nano_margin));

        ImageView item = new ImageView(context);
        // Example: a stacked bitmap of 100 by 200 pixels gives a 70 by 140 view.
        item.setLayoutParams(new LinearLayout.LayoutParams(scalePinSize(result.getWidth(),1),
                scalePinSize(result.getHeight(),1)));
        item.setScaleType(ImageView.ScaleType.FIT_CENTER);
        item.setImageBitmap(result);

        return item;
    }

    /**
     * Renders at most once per highlight state and keeps the result until clearBitmapCache; these
     * pins are not scaled by point type.
     */
    private static Bitmap getPinBitmap(final boolean highlighted, final Context context) {

        final int pinIndex = highlighted ? 0 : 1;
        if (pinBitmapCache[pinIndex] != null) {
            return pinBitmapCache[pinIndex];
        }

        final PinView pinView = new PinView(context);
        pinView.setPoint(highlighted ? 0 : 1);
        pinView.hideDetailsWithCallback(false, null);
        Bitmap bitmap = BitmapUtils.viewToBitmap(pinView);
        pinBitmapCache[pinIndex] = bitmap;

        return bitmap;
    }

    private static Bitmap getCachedPinBitmap(final int pointType, final PinView pinView) {

        // pointType indexes the cache directly, so it must be 0 to 4.
        if (pinBitmapsByType[pointType] != null) {
            return pinBitmapsByType[pointType];
        }

        final Bitmap source = BitmapUtils.viewToBitmap(pinView);

        final Bitmap bitmap = BitmapUtils.scaleBitmap(source,
                scalePinSize(source.getHeight(),pointType),
                scalePinSize(source.getWidth(),pointType));

        if (bitmap != null) {
            // The departure pin (type 0) changes its look, so it is not cached
            if (pointType != 0) {
                pinBitmapsByType[pointType] = bitmap;
            }
            return bitmap;
        }

        // When scaling gives null, the unscaled source is returned and nothing is cached.
        return source;
    }

    private static PinView createConfiguredPinView(final int pointType,
                                                   final boolean needToShowTime,
                                                   final Context context) {

        final PinView pinView = new PinView(context);
        pinView.hideDetailsWithCallback(false, null);
        pinView.setPoint(pointType);

        // Types 1, 3 and 4 all render as point 1 and type 2 as point 2; any other type keeps the
        // point set just above.
        switch (pointType) {
            case 0: {
                // The radius is the service radius times 1000; out-of-area departures get point 4
                // and no time.
                if (TaxiCompanyRepository.getInstance().isAddressInCity(
                        OrderController.getInstance().getDepartureAddressFromState(),
                        GarlaVexManager.getInstance().findSelectedCity(),
                        MapSettings.getInstance().getPosition(),
                        MapSettings.getInstance().getServiceAreaRadius() * 1000)) {

                    pinView.setNeedToShowTimeInPin(needToShowTime);
                    pinView.setPoint(0);
                    pinView.cancelRequest();

                    // The departure point is refreshed only when an auth token exists.
                    if (AuthProvider.getInstance().hasToken()) {
                        pinView.refreshPoint(true);
                    }
                } else {
                    pinView.setNeedToShowTimeInPin(false);
                    pinView.setPoint(4);
                    pinView.cancelRequest();
                }
                break;
            }

            case 1:
            case 3:
            case 4: {
                pinView.setNeedToShowTimeInPin(false);
                pinView.setPoint(1);
                break;
            }

            case 2: {
                pinView.setPoint(2);
                pinView.setNeedToShowTimeInPin(false);
                break;
            }
        }
        return pinView;
    }

    public static ImageView createPinImageView(final int pointType, final boolean needToShowTime, final Context context) {

        final PinView pinView = createConfiguredPinView(pointType, needToShowTime, context);
        // Type 0 is rendered fresh every time; other types may come from the cache, and then the
        // newly configured pin view serves only for its minutes tag.
        final Bitmap source = getCachedPinBitmap(pointType, pinView);
        final Drawable pin = new BitmapDrawable(context.getResources(), source);

        final ImageView item = new ImageView(context);
        // The bitmap from getCachedPinBitmap is already scaled, so the view takes its size as is.
        item.setLayoutParams(new LinearLayout.LayoutParams(pin.getIntrinsicWidth(),
                pin.getIntrinsicHeight()));
        item.setScaleType(ImageView.ScaleType.FIT_CENTER);
        item.setImageDrawable(pin);
        item.setTag(pinView.getMinutesTag());

        return item;
    }

    /**
     * Uses the highlight-keyed cache, so the view shows the pin at its unscaled rendered size.
     */
    public static ImageView createPinBitmapImageView(final boolean highlighted, final Context context) {

        final Bitmap bitmap = getPinBitmap(highlighted, context);
        final Drawable pin = new BitmapDrawable(context.getResources(), bitmap);

        final ImageView item = new ImageView(context);
        item.setLayoutParams(new LinearLayout.LayoutParams(pin.getIntrinsicWidth(), pin.getIntrinsicHeight()));
        item.setScaleType(ImageView.ScaleType.FIT_CENTER);
        item.setImageDrawable(pin);
        return item;
    }

    public static ImageView createCounterIconView(final Context context) {

        Bitmap pivot = BitmapUtils.viewToBitmap(new SuggestedBusStopMarkerView(context));

        ImageView item = new ImageView(context);
        item.setLayoutParams(new LinearLayout.LayoutParams(pivot.getWidth(),pivot.getHeight()));
        item.setScaleType(ImageView.ScaleType.FIT_CENTER);
        item.setImageBitmap(pivot);

        return item;
    }

    private static int scalePinSize(final int width, final int pointType) {
        // Factors by type: 0 uses 0.9, 1 uses 0.7, 2 uses 0.5, 3 uses 0.75 and 4 uses 0.65, with
        // the result truncated. Example: width 45 at type 1 gives 31. Any other type, or a width
        // of 0 or less, gives 0.
        if (width <= 0) {
            return 0;
        }

        int scaled = 0;

        switch (pointType) {
            case 0: {
                float scale = 0.9f;
                scaled = (int) (width * scale);
                break;
            }
            case 1: {
                float scale = 0.7f;
                scaled = (int) (width * scale);
                break;
            }
            case 2: {
                float scale = 0.5f;
                scaled = (int) (width * scale);
                break;
            }
            case 3: {
                float scale = 0.75f;
                scaled = (int) (width * scale);
                break;
            }
            case 4: {
                float scale = 0.65f;
                scaled = (int) (width * scale);
                break;
            }
        }

        return scaled;
    }

}
