/*
 * Opens MediaViewerActivity, answers its image permission request, and checks the outcome. When
 * granted, the gallery gets an adapter and no rejection text shows; when denied, there is no
 * adapter and the rejection text shows. RxJava's io scheduler runs work in place, so any gallery
 * load finishes inside the permission callback.
 */
package com.zenrenix.taxophone.ui.media_viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** The media viewer asks for the image permission on opening and loads the gallery only when it is granted. */
@RunWith(RobolectricTestRunner.class)
public class MediaViewerPermissionTest {

    /**
     * This is the image read permission the screen must ask for first.
     */
    private static final String IMAGES = Manifest.permission.READ_MEDIA_IMAGES;

    @Before
    public void runIoInPlace() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void resetRx() {
        // Undoes the io hook so other tests get the real scheduler.
        RxJavaPlugins.reset();
    }

    @Test
    public void grantedPermissionLoadsTheGallery() {
        MediaViewerActivity activity = openAndAnswer(true);

        RecyclerView grid = activity.findViewById(R.id.media_viewer_images_recycler);
        assertNotNull(grid.getAdapter());
        assertNull(findText(activity.getWindow().getDecorView(), activity.getString(R.string.image_viewer_permission_rejected_msg)));
    }

    @Test
    public void deniedPermissionTellsWhyAndLoadsNothing() {
        MediaViewerActivity activity = openAndAnswer(false);

        RecyclerView grid = activity.findViewById(R.id.media_viewer_images_recycler);
        // No adapter means the gallery was never loaded.
        assertNull(grid.getAdapter());
        assertNotNull(findText(activity.getWindow().getDecorView(), activity.getString(R.string.image_viewer_permission_rejected_msg)));
    }

    private static MediaViewerActivity openAndAnswer(boolean grant) {
        MediaViewerActivity activity = Robolectric.buildActivity(MediaViewerActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // This is the request the activity made while being set up and idled; it is null if the
        // activity asked for nothing.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("the screen asked for no permission", request);
        assertEquals(IMAGES, request.requestedPermissions[0]);

        if (grant) {
            // Grants in the shadow too, so a later permission check agrees with the result
            // delivered below.
            shadowOf(activity).grantPermissions(IMAGES);
        }
        // Delivers the answer under the screen's own request code, as the system would after its
        // dialog.
        activity.onRequestPermissionsResult(request.requestCode, new String[]{IMAGES},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Searches depth-first and returns the first TextView whose characters equal text, or null.
     * This lets callers assert absence as well as presence.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
