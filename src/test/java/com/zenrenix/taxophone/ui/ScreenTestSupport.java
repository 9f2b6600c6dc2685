package com.zenrenix.taxophone.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import api.ApiClient;
import io.reactivex.schedulers.TestScheduler;
import retrofit2.Response;

/** Opens a screen the way the app does: through its starter, then the intent that starter sent. */
public final class ScreenTestSupport {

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

    /** A finger's tap at the middle of the view, dispatched through the window: whatever covers it gets the tap. */
    public static void tap(Activity activity, View view) {
        tap(activity.getWindow().getDecorView(), view);
    }

    /** The same tap through another window's root (a dialog's). */
    public static void tap(View window, View view) {
        assertTrue(view + " is not shown", view.isShown());
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        window.dispatchTouchEvent(down);
        window.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        ShadowLooper.idleMainLooper();
    }

    /** Whether the view or one of its descendants is a TextView showing exactly this text. */
    public static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The method names of the error's stack, where a request's stop at native-lib is named. */
    public static String stackNames(Throwable error) {
        StringBuilder names = new StringBuilder();
        for (StackTraceElement element : error.getStackTrace()) {
            names.append(element.getMethodName()).append(' ');
        }
        return names.toString();
    }

    /** Whether a TextView in the view's tree shows exactly this text on the screen. */
    public static boolean showsText(View view, String text) {
        if (!view.isShown()) return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsText(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * Runs the scheduler's work up to the given second of its clock; work that stops at native-lib
     * (a request) ends there and the rest goes on.
     */
    public static void runUntil(TestScheduler scheduler, long second) {
        while (true) {
            try {
                scheduler.advanceTimeTo(second, TimeUnit.SECONDS);
                return;
            } catch (LinkageError stop) {
                // a request that stops at native-lib; the work after it goes on
            }
        }
    }

    /**
     * The crews reply given in the place of the crews request (ApiClient.fetchOptimalCrews, which
     * stops at native-lib here), for test classes run with
     * {@code @Config(instrumentedPackages = "api", shadows = ScreenTestSupport.CrewsReply.class)}:
     * each request is counted and answered with the reply set last.
     */
    @Implements(ApiClient.class)
    public static class CrewsReply {
        public static String reply;
        public static JsonObject lastBody;
        public static int requests;

        @Implementation
        protected Response fetchOptimalCrews(String sessionId, JsonObject body) {
            requests++;
            lastBody = body;
            return Response.success(JsonParser.parseString(reply).getAsJsonObject());
        }

        public static void reset() {
            reply = null;
            lastBody = null;
            requests = 0;
        }
    }
}
