/*
 * Static helpers that build new bitmaps and drawables from images, resources and views by
 * cropping, rotating, scaling, stacking, recolouring pixel by pixel or tinting through
 * DrawableCompat, plus colour arithmetic and single-pixel sampling. Methods that take a nullable
 * Context fall back to TaxophoneApplication.instance(), so they can run without an Activity.
 * Several helpers chain: tintResourceDrawable and recolorResource render through toBitmap,
 * rotateBitmapOrRandom uses randomAngle and rotateAroundCenter, createStateSelector combines
 * getTintedDrawable with createStateDrawable, and createPressedStateDrawable darkens through
 * darkenColor. Nothing is cached between calls.
 */
package com.zenrenix.taxophone.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ThumbnailUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import java.util.Random;

public abstract class BitmapUtils {


    /**
     * Centre-crops to a square of the shorter side, paints a filled oval over that square, then
     * draws the image with SRC_IN so only the oval's pixels keep colour and the corners stay
     * empty; null input gives null.
     */
    public static @Nullable Bitmap cropCircle(@Nullable Bitmap bitmap) {
        if (bitmap != null) {
            int width = Math.min(bitmap.getWidth(), bitmap.getHeight());
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, width);

            Bitmap circleBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFilterBitmap(true);

            Canvas canvas = new Canvas(circleBitmap);
            // Clears the new canvas to zero alpha so everything outside the oval stays transparent
            // after the masked draw.
            canvas.drawARGB(0, 0, 0, 0);
            // The oval's colour never shows; only its alpha serves as the mask for the SRC_IN draw
            // below.
            paint.setColor(Color.RED);
            canvas.drawOval(rectF, paint);
            paint.setColor(Color.BLUE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            // SRC_IN keeps the source only where the destination already has alpha, which
            // restricts the image to the oval.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);

            return circleBitmap;
        } else {
            return null;
        }
    }

    /**
     * Copies the background into a new bitmap of the same size and config and draws center on top
     * with both centres aligned. The offsets use integer division before becoming floats, so a
     * 101-pixel background with a 50-pixel overlay gives left = 50 - 25 = 25. A larger overlay
     * gets negative offsets and is clipped on every side.
     */
    public static Bitmap overlayCentered(@NonNull Bitmap background, @NonNull Bitmap center) {
        int bgWidth = background.getWidth();
        int bgHeight = background.getHeight();
        int overlayWidth = center.getWidth();
        int overlayHeight = center.getHeight();
        float left = bgWidth / 2 - overlayWidth / 2;
        float top = bgHeight / 2 - overlayHeight / 2;
        Bitmap output = Bitmap.createBitmap(bgWidth, bgHeight, background.getConfig());
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(background, new Matrix(), null);
        canvas.drawBitmap(center, left, top, null);
        return output;
    }

    /**
     * Rebuilds each pixel of the rendered resource from its alpha and the resource colour: pixels
     * with alpha 128 or more become exactly the colour, including its alpha, and a fully
     * transparent pixel becomes 0. Returns null when no bitmap is obtained.
     */
    public static Drawable tintResourceDrawable(@Nullable Context context, @DrawableRes int drawableRes, @ColorRes int colorRes) {
        // A null context falls back to the application instance, as in the other helpers that
        // accept one.
        if (context == null) context = TaxophoneApplication.instance();
        final Bitmap bitmap = toBitmap(ResourcesCompat.getDrawable(context.getResources(), drawableRes, null));
        if (bitmap != null) {
            final int w = bitmap.getWidth();
            final int h = bitmap.getHeight();
            final int color = context.getResources().getColor(colorRes);
            final int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            final Bitmap recolored = Bitmap.createBitmap(w, h, bitmap.getConfig());
            for (int i = 0; i < pixels.length; i++) {
                // the signed shift yields -1 for alpha >= 128, so such pixels take the full color
                pixels[i] = (pixels[i] >> 24) & color;
            }
            recolored.setPixels(pixels, 0, w, 0, 0, w, h);
            return new BitmapDrawable(context.getResources(), recolored);
        } else {
            return null;
        }
    }

    /**
     * Rotation goes through createBitmap with a matrix, so the output grows to the rotated
     * bounding box (a 100x50 image at 90 degrees becomes 50x100) and is filtered.
     */
    public static Bitmap rotateBitmap(@NonNull Bitmap original, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        return Bitmap.createBitmap(original,
                0, 0,
                original.getWidth(), original.getHeight(),
                matrix, true);
    }

    /**
     * An angle of exactly 0 means pick a random angle in [0, 360). Unlike rotateBitmap, the output
     * keeps the original size and clips the corners that turn out of frame.
     */
    public static Bitmap rotateBitmapOrRandom(@NonNull Bitmap original, float angle) {
        return rotateAroundCenter(original, angle == 0 ? randomAngle() : angle);
    }

    /**
     * resId must be a layer-list whose first layer is a bitmap, otherwise the casts throw
     * ClassCastException. That layer is tinted with the accent colour and the whole layer drawable
     * is placed on the chosen side at its intrinsic size. A null button does nothing.
     */
    public static void setButtonIcon(Button button, @ColorRes int color, @DrawableRes int resId, IconPosition position, @Nullable Context context) {
        if (button != null) {
            if (context == null) context = TaxophoneApplication.instance();
            LayerDrawable icon = (LayerDrawable) ResourcesCompat.getDrawable(context.getResources(), resId, null);

            if (icon != null) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) icon.getDrawable(0);
                if (bitmapDrawable != null) {
                    bitmapDrawable.setTint(ContextCompat.getColor(context, R.color.accent));
                    switch (position) {
                        case START:
                            button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                            break;
                        case TOP:
                            button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                            break;
                        case END:
                            button.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
                            break;
                        case BOTTOM:
                            button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, icon);
                            break;
                    }
                }
            }
        }
    }


    /**
     * Swaps in a mutated, tinted wrapper so the tint does not reach other users of the same
     * resource; a view without a drawable keeps null.
     */
    public static void tintImageView(final ImageView imageView, final int color) {
        Drawable drawable = imageView.getDrawable();
        drawable = mutateAndTint(drawable, color);
        imageView.setImageDrawable(drawable);
    }

    /**
     * Finds the box around pixels that are not exactly Color.TRANSPARENT with four scans, each
     * starting from one edge, and crops to it. Later scans start from the borders already found,
     * skipping columns and rows known to be empty. Only the value 0 counts as transparent, so a
     * pixel with zero alpha but non-zero colour channels stops a scan.
     */
    public static Bitmap trimTransparentBorders(Bitmap bitmap) {
        int startX, startY, endX, endY;
        int x, y;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        final int bitmapIntSize = width * height;

        //get all pixels of bitmap in 1D format
        int[] pixels = new int[bitmapIntSize];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int i;

        //borders used when no non-transparent pixel is found
        startX = 0;
        startY = 0;
        endX = width;
        endY = height;

        loop:
        for (x = 0; x < width; x++) {//left -> right
            for (y = 0; y < height; y++) {//top -> bottom
                i = x + y * width;//getting pixel of (x, y) coordinate
                if (pixels[i] != Color.TRANSPARENT) {
                    //if pixel is not transparent
                    //it means, we have already reached left border
                    startX = x;
                    break loop;
                }
            }
        }

        loop:
        for (y = 0; y < height; y++) {//top -> bottom
            for (x = startX; x < width; x++) {//left -> right
                i = x + y * width;//getting pixels
                if (pixels[i] != Color.TRANSPARENT) {
                    //if pixel is not transparent
                    //it means, we have already reached top border
                    startY = y;
                    break loop;
                }
            }
        }

        loop:
        for (x = width - 1; x >= startX; x--) {//right -> left
            for (y = height - 1; y >= startY; y--) {//bottom -> top
                i = x + y * width;//getting pixels
                if (pixels[i] != Color.TRANSPARENT) {
                    //if pixels is not transparent
                    //it means, we have already reached right border
                    endX = x;
                    break loop;
                }
            }
        }

        loop:
        for (y = height - 1; y >= startY; y--) {//bottom -> top
            for (x = width - 1; x >= startX; x--) {//right -> left
                i = x + y * width;//getting pixels
                if (pixels[i] != Color.TRANSPARENT) {
                    //if pixels is not transparent
                    //it means, we have already reached bottom border
                    endY = y;
                    break loop;
                }
            }
        }

        //with these coordinates, crop the bitmap
        return Bitmap.createBitmap(bitmap, startX, startY, endX - startX, endY - startY);
    }

    /**
     * Averages the red, green and blue channels of every step-th pixel in row-major order,
     * ignoring alpha, giving 0..255. A white and a black sample give (765 + 0) / (2 * 3) = 127.
     * Returns 0 for a null bitmap, and step must be positive for the loop to advance.
     */
    public static int averageBrightness(Bitmap bitmap, int step) {
        if (bitmap == null) return 0;
        int colorDepth = 3;
        int R = 0, G = 0, B = 0;
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int n = 0;
        int[] pixels = new int[width * height];
        int pixel;
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i += step) {
            pixel = pixels[i];
            R += Color.red(pixel);
            G += Color.green(pixel);
            B += Color.blue(pixel);
            n++;
        }

        return (R + B + G) / (n * colorDepth);
    }

    /**
     * The canvas is as wide as the wider bitmap and tall enough for both plus the gap; each bitmap
     * is centred horizontally. A 100x40 top over a 60x20 bottom with space 10 gives 100x70, with
     * the bottom drawn at x 20, y 50; uncovered pixels stay empty.
     */
    public static Bitmap stackVertically(@NonNull Bitmap top, @NonNull Bitmap bottom, int space) {
        int width = Math.max(top.getWidth(), bottom.getWidth());
        int height = top.getHeight() + bottom.getHeight() + space;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(top, width / 2f - top.getWidth() / 2f, 0, null);
        canvas.drawBitmap(bottom, width / 2f - bottom.getWidth() / 2f, top.getHeight() + space, null);
        return bitmap;
    }

    /**
     * Stretches the drawable to exactly width by height; its bounds stay set to that size
     * afterwards.
     */
    public static Bitmap drawableToBitmap(@NonNull Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Measures with UNSPECIFIED specs so the view takes the size it wants, lays it out at the
     * origin and draws it into a bitmap of that size, which works for a view not attached to a
     * window. A zero width or height returns a 1x1 placeholder, so createBitmap never gets a zero
     * size.
     */
    public static Bitmap viewToBitmap(View view) {
        int specSize = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(specSize, specSize);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();

        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();

        if (width <= 0 || height <= 0) {
            return createPlaceholderBitmap();
        }

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(ContextCompat.getColor(TaxophoneApplication.getApplication(), R.color.white), PorterDuff.Mode.SRC_IN);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null)
            bgDrawable.draw(canvas);
        view.draw(canvas);
        return bmp;
    }

    /**
     * A single ARGB_8888 pixel, which starts fully transparent.
     */
    private static Bitmap createPlaceholderBitmap() {
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    /**
     * Builds an oval selector: pressed uses the colour darkened by factor, every other state uses
     * the plain colour. factor must lie strictly between 0 and 1 or darkenColor throws
     * IllegalArgumentException.
     */
    public static StateListDrawable createPressedStateDrawable(@Nullable Context context, @ColorRes int colorRes, @FloatRange(from = 0, to = 1) float factor) {
        if (context == null)
            context = TaxophoneApplication.instance();
        StateListDrawable stateListDrawable = new StateListDrawable();

        GradientDrawable pressedShapeDrawable = new GradientDrawable();
        pressedShapeDrawable.setColor(darkenColor(ContextCompat.getColor(context, colorRes), factor));
        pressedShapeDrawable.setShape(GradientDrawable.OVAL);

        GradientDrawable normalShapeDrawable = new GradientDrawable();
        normalShapeDrawable.setColor(ContextCompat.getColor(context, colorRes));
        normalShapeDrawable.setShape(GradientDrawable.OVAL);

        // StateListDrawable picks the first entry whose states match and the empty set matches
        // everything, so the pressed entry has to come first.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedShapeDrawable);
        stateListDrawable.addState(new int[]{}, normalShapeDrawable);
        return stateListDrawable;
    }

    public static StateListDrawable createStateDrawable(@NonNull Drawable normal, @NonNull Drawable pressed) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        // Same order rule: the catch-all normal entry must be added last or pressed is never
        // chosen.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        stateListDrawable.addState(new int[]{}, normal);
        return stateListDrawable;
    }

    /**
     * Cuts a centred square of the shorter side. For 300x200, size is 200 and difference is 50;
     * width is not the size, so x = 50 and y = 0. For 200x300, x = 0 and y = 50. A square gives 0,
     * 0, and null gives null.
     */
    public static Bitmap cropSquare(@Nullable Bitmap source) {
        if (source != null) {
            final int width = source.getWidth();
            final int height = source.getHeight();
            final int size = Math.min(width, height);
            final int difference = (int) Math.abs((source.getHeight() - source.getWidth()) / 2F);
            final int x = width == size ? 0 : difference;
            final int y = x == 0 ? difference : 0;
            return Bitmap.createBitmap(source, x, y, size, size);
        }
        return null;
    }

    /**
     * A BitmapDrawable hands back its own bitmap, not a copy. Any other drawable is drawn into a
     * new ARGB_8888 bitmap at its intrinsic size, with 1 for a missing or non-positive dimension,
     * so a colour drawable reporting -1 becomes 1x1.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth() <= 0 ? 1 : drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight() <= 0 ? 1 : drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Moves the bitmap's centre to the origin, rotates, then moves it to the centre of a same-size
     * output, so the image turns in place and whatever leaves the frame is clipped. The first
     * shift uses integer halves and the second exact centres, so a 101-wide image moves by -50 and
     * then +50.5.
     */
    private static Bitmap rotateAroundCenter(@NonNull Bitmap original, float angle) {
        final int oWidth = original.getWidth();
        final int oHeight = original.getHeight();
        final Bitmap output = Bitmap.createBitmap(oWidth, oHeight, original.getConfig());
        final Canvas canvas = new Canvas(output);
        final Rect rect = new Rect(0, 0, oWidth, oHeight);
        final Matrix matrix = new Matrix();
        matrix.postTranslate(-original.getWidth() / 2, -original.getHeight() / 2);
        matrix.postRotate(angle);
        matrix.postTranslate(rect.exactCenterX(), rect.exactCenterY());
        canvas.drawBitmap(original, matrix, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        matrix.reset();
        return output;
    }

    /**
     * Unweighted mean of the three channels, ignoring alpha: 0xFF8040C0 gives (128 + 64 + 192) / 3
     * = 128.
     */
    public static int colorBrightness(@ColorInt int color) {
        final int average = (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;
        final int value = Math.min(average, 255);
        return Math.max(value, 0);
    }


    /**
     * Multiplies each channel by fraction and keeps alpha, so fraction is the share of brightness
     * kept: 0.8 turns red 200 into 160. Both ends of the annotated range, 0 and 1, and anything
     * outside it throw IllegalArgumentException.
     */
    public static int darkenColor(@ColorInt int currentColor, @FloatRange(from = 0, to = 1) float fraction) {
        if (fraction <= 0 || fraction >= 1) {
            throw new IllegalArgumentException("factor must be between 0 and 1.");
        }
        final int alpha = Color.alpha(currentColor);
        final float red = Color.red(currentColor);
        final float green = Color.green(currentColor);
        final float blue = Color.blue(currentColor);
        return Color.argb(alpha, Math.max((int) (red * fraction), 0), Math.max((int) (green * fraction), 0), Math.max((int) (blue * fraction), 0));
    }

    /**
     * Decodes the resource and returns its bottom-right pixel with alpha forced to 255, or 0 if
     * decoding yields no bitmap. decodeResource applies density scaling, so the pixel comes from
     * the scaled bitmap.
     */
    public static @ColorInt int lastPixelColor(@Nullable Context context, @DrawableRes int drawableId) {
        if (context == null)
            context = TaxophoneApplication.instance();
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
        if (bitmap != null) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            int colorPoint = pixels[pixels.length - 1];
            return Color.argb(255, Color.red(colorPoint), Color.green(colorPoint), Color.blue(colorPoint));
        } else {
            return 0;
        }
    }

    /**
     * Adds the same offset, fraction * 255, to each channel and caps at 255, keeping alpha. For
     * 0.2 the offset is 51, so red 220 becomes 255 and blue 10 becomes 61. It rejects the same
     * fractions as darkenColor.
     */
    public static int lightenColor(@ColorInt int currentColor, @FloatRange(from = 0, to = 1) float fraction) {
        if (fraction <= 0 || fraction >= 1) {
            throw new IllegalArgumentException("factor must be between 0 and 1");
        }
        final int colorAlpha = Color.alpha(currentColor);
        float red = Color.red(currentColor);
        float green = Color.green(currentColor);
        float blue = Color.blue(currentColor);

        // From here fraction holds an absolute channel offset, not a fraction.
        fraction = 255 * fraction;

        red = Math.round(red + fraction);
        green = Math.round(green + fraction);
        blue = Math.round(blue + fraction);

        return Color.argb(colorAlpha, (int) Math.min(red, 255), (int) Math.min(green, 255), (int) Math.min(blue, 255));
    }

    /**
     * pixels[w + 1] in row-major order is column 1, row 1, one step in from the top-left corner,
     * so the bitmap needs more than w + 1 pixels. Alpha is forced to 255, and a failed decode
     * gives 0.
     */
    public static @ColorInt int pixelColorNearCorner(@Nullable Context context, @DrawableRes int drawableId) {
        if (context == null)
            context = TaxophoneApplication.instance();
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
        if (bitmap != null) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            int colorPoint = pixels[w + 1];
            return Color.argb(255, Color.red(colorPoint), Color.green(colorPoint), Color.blue(colorPoint));
        } else {
            return 0;
        }
    }

    /**
     * nextFloat is in [0, 1), so the angle is uniform in [0, 360).
     */
    public static float randomAngle() {
        return 0f + new Random().nextFloat() * (360 - 0);
    }

    /**
     * Takes height before width and scales each axis separately, so the aspect ratio is not kept:
     * 200x100 asked for 50 by 50 scales width by 0.25 and height by 0.5. Filtering is on.
     */
    public static Bitmap scaleBitmap(@NonNull Bitmap original, int height, int width) {
        int bWidth = original.getWidth();
        int bHeight = original.getHeight();

        float scaleWidth = ((float) width) / bWidth;
        float scaleHeight = ((float) height) / bHeight;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        return Bitmap.createBitmap(original, 0, 0, bWidth, bHeight, matrix, true);
    }

    /**
     * Loads the resource twice, and each copy is mutated and tinted, so the normal and pressed
     * states keep their own tints.
     */
    public static StateListDrawable createStateSelector(@Nullable Context context, @DrawableRes int resDrawable, @ColorRes int normalTint, @ColorRes int pressedTint) {
        Drawable normalDrawable, pressedDrawable;
        normalDrawable = BitmapUtils.getTintedDrawable(context, resDrawable, normalTint);
        pressedDrawable = getTintedDrawable(context, resDrawable, pressedTint);
        return createStateDrawable(normalDrawable, pressedDrawable);
    }

    /**
     * Tints a mutated copy with the accent colour. The result is the DrawableCompat wrapper, which
     * need not be the loaded object. Returns null when the resource cannot be loaded.
     */
    public static Drawable createAccentTintedDrawable(@Nullable Context context, @DrawableRes int resDrawable) {
        if (context == null)
            context = TaxophoneApplication.instance();
        Drawable drawable = ContextCompat.getDrawable(context, resDrawable);
        if (drawable != null) {
            return mutateAndTint(drawable, ContextCompat.getColor(context, R.color.accent));
        }
        return null;
    }

    /**
     * Same as createAccentTintedDrawable, but with any colour resource.
     */
    public static Drawable tintDrawableWithColor(@Nullable Context context, @DrawableRes int resDrawable, @ColorRes int resColor) {
        if (context == null)
            context = TaxophoneApplication.instance();
        Drawable drawable = ContextCompat.getDrawable(context, resDrawable);
        if (drawable != null) {
            return mutateAndTint(drawable, ContextCompat.getColor(context, resColor));
        }
        return null;
    }


    /**
     * Tints a drawable the caller already holds; the input itself is mutated, and null gives null.
     */
    public static Drawable applyTint(final Drawable drawable, final int color) {
        return mutateAndTint(drawable, color);
    }


    /**
     * mutate() gives the drawable its own state so the tint does not spread to drawables from the
     * same resource. Wrapping lets DrawableCompat apply the tint on older platform versions too.
     */
    private static Drawable mutateAndTint(final Drawable drawable, final int color) {
        if (drawable != null) {
            final Drawable mutated = DrawableCompat.wrap(drawable.mutate());
            DrawableCompat.setTint(mutated, color);
            return mutated;
        }
        return null;
    }


    /**
     * Renders the resource with the application context and replaces every pixel with the colour
     * resource's value, except pixels exactly equal to keptColor and pixels equal to 0. color is a
     * resource id, while keptColor is a raw ARGB value compared exactly, so anti-aliased pixels
     * close to keptColor are recoloured too.
     */
    public static Drawable recolorResource(final int drawableId, final int color, final int keptColor) {
        final Context c = TaxophoneApplication.instance();
        final Bitmap bitmap = toBitmap(ResourcesCompat.getDrawable(c.getResources(), drawableId, null));
        if (bitmap != null) {
            final int w = bitmap.getWidth();
            final int h = bitmap.getHeight();
            final int colorArgb = c.getResources().getColor(color);
            final int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            final Bitmap recolored = Bitmap.createBitmap(w, h, bitmap.getConfig());
            for (int i = 0; i < pixels.length; i++) {
                final int col = pixels[i];
                if (col == keptColor) {
                    continue;
                }
                if (col == 0) {
                    continue;
                }
                pixels[i] = colorArgb;
            }
            recolored.setPixels(pixels, 0, w, 0, 0, w, h);
            return new BitmapDrawable(c.getResources(), recolored);
        } else {
            return null;
        }
    }


    /**
     * Tints the loaded drawable in place through mutate() without a DrawableCompat wrapper, so the
     * same object comes back carrying the accent tint.
     */
    public static Drawable createAccentDrawable(@Nullable Context context, @DrawableRes int res) {
        if (context == null)
            context = TaxophoneApplication.instance();
        return tintDrawableWithColorRes(context, ContextCompat.getDrawable(context, res), R.color.accent);
    }

    /**
     * Loads res and tints it with the colour resource through tintDrawableWithColorRes; gives null
     * if the resource is missing.
     */
    public static Drawable getTintedDrawable(@Nullable Context context, @DrawableRes int res, @ColorRes int resTint) {
        return tintDrawableWithColorRes(context, ContextCompat.getDrawable(context, res), resTint);
    }


    /**
     * Sets the tint on mutate()'s result but returns the original reference; mutate() returns the
     * same instance, so the returned drawable carries the tint. Null passes through.
     */
    private static Drawable tintDrawableWithColorRes(final Context c, final Drawable drawable, final int
            color) {
        if (drawable == null) {
            return null;
        }
        final int tint_color = ContextCompat.getColor(c, color);
        DrawableCompat.setTint(drawable.mutate(), tint_color);
        return drawable;
    }

    @Keep
    public enum IconPosition {
        START,
        TOP,
        END,
        BOTTOM
    }
}
