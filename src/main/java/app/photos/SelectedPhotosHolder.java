/*
 * A lazily created singleton that holds two lists kept index-aligned: file paths and the content
 * addresses shown in lists. setPhotoPaths replaces both at once from a copy of the input, and
 * removePhoto removes the same index from both. loadPhotos queries MediaStore only when
 * subscribed. A photo is sent by comparing getImageSize with getMaxImageSize, decoding with
 * loadScaledBitmap or loadBitmap, and then encoding with encodeBitmap.
 */
package app.photos;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Base64;

import com.zenrenix.taxophone.TaxophoneApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;

/**
 * The photos the client picked to send with feedback: their file paths and, in step, the content
 * addresses shown in the lists. Also loads the gallery to pick from and prepares a photo for
 * sending (scaled down past the size limit, JPEG in Base64).
 */
public class SelectedPhotosHolder {

    /** Photos larger than this (bytes) are scaled down before sending. */
    private static final double MAX_IMAGE_SIZE = 1024 * 1024;
    /** Longest side of a scaled-down photo, in pixels. */
    private static final int SCALED_SIDE = 1280;

    private static SelectedPhotosHolder instance;

    /**
     * getPhotoPaths and getSelectedImages return this live list, so changes a caller makes to it
     * change the selection.
     */
    private ArrayList<String> photoPaths = new ArrayList<>();
    /**
     * Same length and order as photoPaths after each set, remove and clear here.
     */
    private ArrayList<String> photoUris = new ArrayList<>();

    public static synchronized SelectedPhotosHolder getInstance() {
        if (instance == null) {
            instance = new SelectedPhotosHolder();
        }
        return instance;
    }

    public ArrayList<String> getPhotoPaths() {
        return photoPaths;
    }

    public ArrayList<String> getSelectedImages() {
        return photoPaths;
    }

    /**
     * A null list (nothing chosen) clears the selection. The content addresses follow the paths.
     */
    public void setPhotoPaths(List<String> paths) {
        // Copied, so later changes to the caller's list do not reach the holder.
        photoPaths = paths != null ? new ArrayList<>(paths) : new ArrayList<>();
        // A separate list holding the same strings, so removing from one list does not affect the
        // other's storage.
        photoUris = new ArrayList<>(photoPaths);
    }

    public void setSelectedImages(List<String> paths) {
        setPhotoPaths(paths);
    }

    public ArrayList<String> getPhotoUris() {
        return photoUris;
    }

    public ArrayList<String> getSelectedImagesStubs() {
        return photoUris;
    }

    public ArrayList<String> getPhotos() {
        // A copy, unlike getPhotoPaths, so changing it leaves the selection alone.
        return new ArrayList<>(photoPaths);
    }

    public void removePhoto(int position) {
        // An out-of-range position is ignored and does not throw.
        if (position >= 0 && position < photoPaths.size()) {
            photoPaths.remove(position);
            // Guarded because getPhotoUris hands out the live list, which a caller may have
            // shortened.
            if (position < photoUris.size()) {
                photoUris.remove(position);
            }
        }
    }

    public void removeSelectedImage(int position) {
        removePhoto(position);
    }

    public void clearPhotos() {
        photoPaths.clear();
        photoUris.clear();
    }

    public void clear() {
        clearPhotos();
    }

    public void clearSelectedImages() {
        clearPhotos();
    }

    /**
     * Paths of the gallery's images, newest first.
     */
    @SuppressWarnings("deprecation")
    public Single<ArrayList<String>> loadPhotos() {
        // The query runs only on subscription and on the subscribing thread; an exception reaches
        // the subscriber as onError.
        return Single.fromCallable(() -> {
            ArrayList<String> paths = new ArrayList<>();
            String[] projection = {MediaStore.Images.Media.DATA};
            // try-with-resources closes the cursor; query can return null, which the loop
            // condition allows for and which yields an empty list.
            try (Cursor cursor = TaxophoneApplication.instance().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC")) {
                while (cursor != null && cursor.moveToNext()) {
                    // Column 0 is DATA, the only column in the projection.
                    paths.add(cursor.getString(0));
                }
            }
            return paths;
        });
    }

    public double getMaxImageSize() {
        return MAX_IMAGE_SIZE;
    }

    /** Size of the file in bytes, 0 when it is missing. */
    public double getImageSize(String path) {
        // File.length gives 0 for a missing file, so a missing photo is never over the limit.
        return new File(path).length();
    }

    public Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Decodes the photo with a power-of-two sample size so that its longest side is close to
     * SCALED_SIDE.
     */
    public Bitmap loadScaledBitmap(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds, only the dimensions are read into bounds and no pixels are
        // allocated.
        BitmapFactory.decodeFile(path, bounds);
        int side = Math.max(bounds.outWidth, bounds.outHeight);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Integer division; for example, a 4000 px side gives 4000/2 = 2000, at least 1280, so the
        // sample becomes 2; then 4000/4 = 1000 stops the loop. A 2500 px side stays at sample 1.
        while (side / (options.inSampleSize * 2) >= SCALED_SIDE) {
            options.inSampleSize *= 2;
        }
        // The result's longest side stays at least SCALED_SIDE when the original was; in the
        // example above it is 2000 px.
        return BitmapFactory.decodeFile(path, options);
    }

    /** JPEG in Base64, as the server takes photos. */
    public String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 90.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        // NO_WRAP keeps the encoded text on one line, with no line breaks inserted.
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    /** A photo that came as Base64 text (a crew's car photo). */
    public Bitmap getBitmap(String base64) {
        // The DEFAULT decoder accepts line breaks in the text; decodeByteArray returns null if the
        // bytes are not an image.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
