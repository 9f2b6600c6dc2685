/*
 * Stand-in for Yandex MapKit (com.yandex.android:maps.mobile, not served here), not the library.
 * Nothing is drawn: the map keeps its camera and the objects added to it so callers run and can be checked.
 */
package com.yandex.runtime.image;

import android.graphics.Bitmap;

/** An icon for a placemark, made from a bitmap. */
public final class ImageProvider {
    private final Bitmap bitmap;
    private final String id;

    private ImageProvider(Bitmap bitmap, String id) {
        this.bitmap = bitmap;
        this.id = id;
    }

    public static ImageProvider fromBitmap(Bitmap bitmap) {
        return new ImageProvider(bitmap, null);
    }

    public static ImageProvider fromBitmap(Bitmap bitmap, boolean cacheable, String id) {
        // The cacheable flag is ignored here; the id is stored but never read.
        return new ImageProvider(bitmap, id);
    }

    public Bitmap getImage() {
        return bitmap;
    }
}
