package com.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.zenrenix.taxophone.R;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher and the notification entry: both are splash screens that load before routing.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingScreensTest {

    @Test
    public void initialActivityShowsTheSplashWhileTheVtmGroupLoads() {
        Application app = RuntimeEnvironment.getApplication();
        InitialActivity.start(app);
        Intent intent = shadowOf(app).getNextStartedActivity();

        InitialActivity activity = Robolectric.buildActivity(InitialActivity.class, intent).setup().get();

        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_logo).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_progress).getVisibility());
    }

    @Test
    public void pushBeforeAnyVtmGroupIsLoadedRestartsFromInitialActivity() {
        HashMap<String, String> push = new HashMap<>();
        push.put("type", "orderState");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PushActivity.class)
                .putExtra("com.zenrenix.taxophone.push_extra", push);

        PushActivity activity = Robolectric.buildActivity(PushActivity.class, intent).setup().get();

        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(InitialActivity.class.getName(), next.getComponent().getClassName());
    }
}
