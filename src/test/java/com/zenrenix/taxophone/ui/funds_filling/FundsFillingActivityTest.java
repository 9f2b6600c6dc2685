/*
 * Tests the top-up screen built from the Intent its launch helpers fire. One test types amounts
 * and watches the top-up button. The other checks that a return-to-main launch does not change how
 * a later plain launch handles back.
 */
package com.zenrenix.taxophone.ui.funds_filling;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.zenrenix.taxophone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Top-up screen (needs TaxophoneApplication as the app): opened by its starter, the top-up button
 * follows the amount rule — a positive number enables it, zero or text that is not a number does not.
 */
@RunWith(RobolectricTestRunner.class)
public class FundsFillingActivityTest {

    @Test
    public void topUpFollowsTheAmountRule() {
        // This is a plain launch with a null second argument; the fired Intent is taken from the
        // application's started queue.
        FundsFillingActivity.launchNew(Robolectric.buildActivity(android.app.Activity.class).setup().get(), null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FundsFillingActivity activity = Robolectric.buildActivity(FundsFillingActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();

        EditText amount = activity.findViewById(R.id.bonus_selected_value);
        View topUp = activity.findViewById(R.id.action_button);
        // With the amount still empty, the button starts disabled.
        assertFalse(topUp.isEnabled());

        // setText runs the field's text watchers at once, so the button is checked without idling
        // the looper.
        amount.setText("150");
        assertTrue(topUp.isEnabled());

        amount.setText("0");
        assertFalse(topUp.isEnabled());
    }

    /** A plain top-up after one that returned to the main screen closes back to its caller only. */
    @Test
    public void backFromAPlainTopUpOpensNoMainScreenAfterAReturnToMainOne() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        FundsFillingActivity.launchReturnToMain(caller, null);
        // Drops the return-to-main launch's Intent from the queue, so the final null check sees
        // only what back starts.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        FundsFillingActivity.launchNew(caller, null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FundsFillingActivity activity = Robolectric.buildActivity(FundsFillingActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();

        activity.onBackPressed();
        // Null means the earlier return-to-main launch did not carry over to this plain one.
        assertNull("back opened the main screen", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
