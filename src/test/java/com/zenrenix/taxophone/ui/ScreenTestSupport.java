package com.zenrenix.taxophone.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import com.zenrenix.taxophone.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Opens a screen the way the app does: through its starter, then the intent that starter sent. */
final class ScreenTestSupport {

    private ScreenTestSupport() {
    }

    /** Starters are called from a running screen, as in the app (not from the application context). */
    static Activity app() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The intent the starter just sent, built into a resumed activity of the given class. */
    static <T extends Activity> T openStarted(Class<T> type) {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the starter sent no intent", started);
        T activity = Robolectric.buildActivity(type, started).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The screen view the activity put into its content container. */
    static View content(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.content_container);
        assertNotNull(container);
        return container.getChildAt(0);
    }
}
