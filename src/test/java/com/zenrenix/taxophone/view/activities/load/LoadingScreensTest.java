/*
 * Tests the two splash screens, the launcher and the push entry, which both load before routing
 * anywhere. The launcher test only checks that its splash stays up. The push tests check two
 * outcomes: with no company group loaded the push restarts from the launcher, and with a group
 * whose selected company differs from the push's vtm_key the routing asks to change the company.
 * The last test injects the group into GarlaVexManager and clears that singleton and
 * PushMessageHandler afterwards.
 */
package com.zenrenix.taxophone.view.activities.load;

import static com.zenrenix.taxophone.ui.ScreenTestSupport.hasText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.GarlaVexInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.garlavex.GarlaVexManager;
import push.PushMessageHandler;

/**
 * The launcher and the notification entry: both are splash screens that load before routing.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingScreensTest {

    @Test
    public void initialActivityShowsTheSplashWhileTheVtmGroupLoads() {
        Application app = RuntimeEnvironment.getApplication();
        // The intent is taken from start so the test uses the same extras the app passes.
        InitialActivity.start(app);
        Intent intent = shadowOf(app).getNextStartedActivity();

        InitialActivity activity = Robolectric.buildActivity(InitialActivity.class, intent).setup().get();

        // While loading, the activity stays open with both splash views visible.
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_logo).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_progress).getVisibility());
    }

    @Test
    public void pushBeforeAnyVtmGroupIsLoadedRestartsFromInitialActivity() {
        HashMap<String, String> push = new HashMap<>();
        push.put("type", "orderState");
        // The push data map is passed under the same extra key the push entry reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PushActivity.class)
                .putExtra("com.zenrenix.taxophone.push_extra", push);

        PushActivity activity = Robolectric.buildActivity(PushActivity.class, intent).setup().get();

        // With no group loaded, the push is not handled here. The activity finishes and starts
        // InitialActivity.
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(InitialActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * A push from another company than the selected one asks to change the company before it is
     * acted on (the loading before the routing stops at native-lib here, so the routing is called
     * as the loading's end calls it).
     */
    @Test
    public void pushOfAnotherCompanyAsksToChangeTheCompany() {
        // Only vtm-1 is in the group and it is selected, so a push for vtm-2 belongs to another
        // company.
        VtmInfo company = new VtmInfo("vtm-1");
        company.setSelected(true);
        GarlaVexInfo group = new GarlaVexInfo();
        group.setVtmList(new ArrayList<>(Collections.singletonList(company)));
        // The group is injected into the singleton because the loading that would normally set it
        // cannot finish here.
        ReflectionHelpers.setField(GarlaVexManager.getInstance(), "groupInfo", group);
        try {
            HashMap<String, String> push = new HashMap<>();
            push.put("type", "needAuth");
            push.put("vtm_key", "vtm-2");
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PushActivity.class)
                    .putExtra("com.zenrenix.taxophone.push_extra", push);
            PushActivity activity = Robolectric.buildActivity(PushActivity.class, intent).setup().get();

            activity.routeByPushType();
            ShadowLooper.idleMainLooper();

            // No activity is started. The push waits for the user's answer.
            assertNull(shadowOf(activity).getNextStartedActivity());
            boolean asked = false;
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                // Fragments without a live dialog are skipped. The |= keeps a match found in any
                // earlier fragment.
                if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                    asked |= hasText(((DialogFragment) fragment).getDialog().getWindow().getDecorView(),
                            activity.getString(R.string.dialog_change_vtm_msg));
                }
            }
            assertTrue(asked);
        } finally {
            // The injected group and the push state are reset even when an assertion fails, so
            // later tests see an empty singleton.
            ReflectionHelpers.setField(GarlaVexManager.getInstance(), "groupInfo", null);
            PushMessageHandler.getInstance().setData(null);
            PushMessageHandler.getInstance().setAction(null);
            PushMessageHandler.getInstance().setNeedsRefresh(false);
        }
    }
}
