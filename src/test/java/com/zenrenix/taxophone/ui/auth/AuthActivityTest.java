package com.zenrenix.taxophone.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zenrenix.taxophone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    /** Without a phone number no code is requested: the screen stays on the input and says why. */
    @Test
    public void emptyPhoneNumberIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        AuthActivity.start(Robolectric.buildActivity(Activity.class).setup().get());
        Intent intent = shadowOf(app).getNextStartedActivity();
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();

        activity.findViewById(R.id.auth_view_start_auth).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(activity.presenter.isBusy());
        assertEquals(AuthView.DisplayState.INPUT_INFO, activity.view.getDisplayState());
        String error = app.getString(R.string.auth_view_phone_empty_error);
        assertTrue("no '" + error + "' message", hasText(activity.getWindow().getDecorView(), error));
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
