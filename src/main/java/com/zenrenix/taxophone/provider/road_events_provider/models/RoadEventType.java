/*
 * Describes a road event type copied from a RoadEventTypeResponse and supplies map icons by icon
 * number. Icon numbers 1 to 3 each select their own drawable, and any other number falls back to
 * ic_road_event_type_0. getMapIconDrawable decodes that drawable, shrinks it by SCALE_FACTOR and
 * caches the result per icon number in a static map shared across the process.
 */
package com.zenrenix.taxophone.provider.road_events_provider.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.utils.BitmapUtils;

import java.util.HashMap;
import java.util.Map;

@Keep
public class RoadEventType {
    private long id;
    private String name;
    private int iconResource;
    private int iconId;
    private int duration;

    /**
     * A cache keyed by icon number; entries are only ever added, never removed.
     */
    private static final Map<Integer, Bitmap> mapIcons = new HashMap<>();
    private static final double SCALE_FACTOR = 1.5;

    public RoadEventType(RoadEventTypeResponse type) {
        if (type != null) {
            this.id = type.getId();
            this.name = type.getName();
            this.duration = type.getDuration();
            this.iconResource = initIconResource(type.getIcon());
            this.iconId = type.getIcon();
        }
    }

    /**
     * Returns the cached bitmap when there is one; otherwise it decodes, scales and caches it. It
     * returns null if decoding or scaling fails, and since a failure is not cached, the next call
     * tries again.
     */
    public static Bitmap getMapIconDrawable(int iconId) {

        Bitmap iconResource = mapIcons.get(iconId);
        if (iconResource != null) {
            return iconResource;
        }

        int drawResource = initIconResource(iconId);
        Bitmap bitmap = BitmapFactory.decodeResource(TaxophoneApplication.instance().getResources(), drawResource);
        if (bitmap != null) {
            int height = getScaledParameter(bitmap.getHeight());
            int width = getScaledParameter(bitmap.getWidth());
            Bitmap scaledBitmap = BitmapUtils.scaleBitmap(bitmap, height, width);

            if (scaledBitmap != null) {
                mapIcons.put(iconId, scaledBitmap);
            }
            bitmap = scaledBitmap;
        }

        return bitmap;
    }

    /**
     * Divides by 1.5 and truncates; for example, 64 px becomes 42.
     */
    private static int getScaledParameter(int parameter) {
        return (int) (parameter / SCALE_FACTOR);
    }

    private static int initIconResource(int iconId) {
        switch (iconId) {
            case 1:
                return R.drawable.ic_road_event_type_1;
            case 2:
                return R.drawable.ic_road_event_type_2;
            case 3:
                return R.drawable.ic_road_event_type_3;
            default:
                return R.drawable.ic_road_event_type_0;
        }
    }

    public int getDuration() {
        return duration;
    }

    public int getIconId() {
        return iconId;
    }

    public int getIconResource() {
        return iconResource;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
