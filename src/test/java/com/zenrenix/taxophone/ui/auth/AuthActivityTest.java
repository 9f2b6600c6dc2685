/*
 * Robolectric tests of the phone sign-in screen. Each test builds AuthActivity from the Intent its
 * static start helper fires, drives it through its views, and checks the presenter's busy flag,
 * the view's display state and which screens it starts. The phone test swaps RxJava's io and
 * main-thread schedulers for trampoline, so the request runs inside the tap; the other tests idle
 * the main looper by hand.
 */
package com.zenrenix.taxophone.ui.auth;

import static com.zenrenix.taxophone.ui.ScreenTestSupport.forgetEarlierSnackbars;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.robolectric.RuntimeEnvironment;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    @After
    public void resetSchedulers() {
        // Clears both scheduler hooks that one test sets, so later tests sharing the JVM get
        // RxJava's real schedulers back.
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    /** Without a phone number no code is requested: the screen stays on the input and says why. */
    @Test
    public void emptyPhoneNumberIsRefused() {
        forgetEarlierSnackbars();
        Application app = RuntimeEnvironment.getApplication();
        // start gets a throwaway Activity. The Intent it fires is taken from the application's
        // started-activity queue and used to build the screen, so any extras start sets reach
        // onCreate.
        AuthActivity.start(Robolectric.buildActivity(Activity.class).setup().get());
        Intent intent = shadowOf(app).getNextStartedActivity();
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();

        activity.findViewById(R.id.auth_view_start_auth).performClick();
        // Runs whatever the click posted to the main looper before anything is checked.
        ShadowLooper.idleMainLooper();

        assertFalse(activity.presenter.isBusy());
        assertEquals(AuthView.DisplayState.INPUT_INFO, activity.view.getDisplayState());
        String error = app.getString(R.string.auth_view_phone_empty_error);
        // The message is searched for across the whole window from the decor view, so it counts
        // wherever the screen shows it.
        assertTrue("no '" + error + "' message", hasText(activity.getWindow().getDecorView(), error));
    }

    /**
     * The phone typed into the field (after the +7 the field puts in on focus), with the policy
     * accepted, is sent for a code: the start-auth request goes out and stops at native-lib, which
     * signs the app's requests and is not here.
     */
    @Test
    public void typedPhoneIsSentForACode() {
        // Trampoline runs io and main-thread work on the calling thread, so the request chain runs
        // inside the tap and its error surfaces there.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
        AuthActivity.start(Robolectric.buildActivity(Activity.class).setup().get());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        EditText phone = activity.findViewById(R.id.auth_view_phone_value);
        tap(activity, phone);
        assertTrue("the phone field took no focus", phone.isFocused());
        // This is the kind of connection a soft keyboard gets. commitText with cursor position 1
        // leaves the cursor after each insert, so the digits append in typing order.
        InputConnection keyboard = phone.onCreateInputConnection(new EditorInfo());
        for (char digit : "9001234567".toCharArray()) {
            keyboard.commitText(String.valueOf(digit), 1);
        }
        // The field formats the ten digits after its +7 prefix: 900 in brackets, then 123-45-67.
        assertEquals("+7 (900) 123-45-67", phone.getText().toString());

        View start = activity.findViewById(R.id.auth_view_start_auth);
        assertFalse("code asked for before the policy is accepted", start.isEnabled());
        // Accepting the policy is the only change between the two checks on the button.
        tap(activity, activity.findViewById(R.id.auth_view_privacy_accept));
        assertTrue(start.isEnabled());

        // The LinkageError escapes the tap itself because of the trampoline schedulers set above.
        LinkageError stop = assertThrows(LinkageError.class, () -> tap(activity, start));
        // UnsatisfiedLinkError on the request helper's first load, NoClassDefFoundError once a test before loaded it
        String why = String.valueOf(stop.getMessage());
        assertTrue(why, why.contains("native-lib") || why.contains("TaxophoneApiParamsKeeper"));
        // The |= keeps this true once any frame belongs to ApiClient.startAuth, so the order of
        // frames does not matter.
        boolean inTheRequest = false;
        for (StackTraceElement frame : stop.getStackTrace()) {
            inTheRequest |= frame.getClassName().equals("api.ApiClient") && frame.getMethodName().equals("startAuth");
        }
        assertTrue("the start-auth request was not made", inTheRequest);
        // The flag is still set, as the request threw before any answer came back.
        assertTrue(activity.presenter.isBusy());
    }


    /** The top bar's back on the untouched input screen leaves it for the main screen, opened once. */
    @Test
    public void topBarBackOpensTheMainScreenOnce() {
        Application app = RuntimeEnvironment.getApplication();
        AuthActivity.start(Robolectric.buildActivity(Activity.class).setup().get());
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        // Each getNextStartedActivity call pops one Intent, so this loop empties whatever setup
        // left in the queue.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // only what the back press starts is counted
        }

        tap(activity, activity.findViewById(R.id.top_bar_back_button_image_view));
        ShadowLooper.idleMainLooper();

        // Only MainActivity starts are counted, and other screens are skipped. A second
        // MainActivity start would make the count 2 and fail.
        int mainScreens = 0;
        for (Intent started = shadowOf(app).getNextStartedActivity(); started != null; started = shadowOf(app).getNextStartedActivity()) {
            if (MainActivity.class.getName().equals(started.getComponent().getClassName())) {
                mainScreens++;
            }
        }
        assertEquals(1, mainScreens);
        assertTrue(activity.isFinishing());
    }

    /**
     * Searches depth-first from view. Returns true when a TextView holds exactly the characters of
     * text, and false when nothing in the subtree matches.
     */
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
