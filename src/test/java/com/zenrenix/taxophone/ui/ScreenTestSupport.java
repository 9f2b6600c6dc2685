/*
 * Helpers shared by the Robolectric screen tests. They start from a live activity, build the
 * activity from the intent the starter recorded, find views and texts, send touch events and drive
 * RxJava schedulers. Several helpers clear state that outlives a test in the JVM: Material's
 * snackbar manager and RxJava's threads. Two catch LinkageError, which requests raise when they
 * reach native-lib, so the rest of the scheduled work still runs. CrewsReply answers
 * ApiClient.fetchOptimalCrews with a set reply and counts calls. Most helpers idle the main looper
 * after acting, so views show the posted work.
 */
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
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.zenrenix.taxophone.R;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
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
        // Each call builds a new resumed activity; the intents its starters send are recorded
        // where openStarted reads them from the application's shadow.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The intent the starter just sent, built into a resumed activity of the given class. */
    static <T extends Activity> T openStarted(Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each starter call pairs with
        // one openStarted; a second call with no new start fails the assert.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the starter sent no intent", started);
        T activity = Robolectric.buildActivity(type, started).setup().get();
        // Idling after setup runs the work posted during creation before the test inspects the
        // screen.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The screen view the activity put into its content container. */
    static View content(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.content_container);
        assertNotNull(container);
        // Returns the container's first child, or null when the screen added nothing.
        return container.getChildAt(0);
    }

    /** A finger's tap at the middle of the view, dispatched through the window: whatever covers it gets the tap. */
    public static void tap(Activity activity, View view) {
        tap(activity.getWindow().getDecorView(), view);
    }

    /** The same tap through another window's root (a dialog's). */
    public static void tap(View window, View view) {
        // The view must be shown, because a tap at a hidden view's position would be taken by
        // whatever is drawn there.
        assertTrue(view + " is not shown", view.isShown());
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Centre of the view in window coordinates: a view at (40, 100) sized 200 by 60 gives x
        // 140 and y 130.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        // UP follows DOWN by 50 ms at the same point, keeping the gesture a short tap rather than
        // a long press or a drag.
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        // Dispatching to the window's root lets normal hit-testing choose the receiver, so an
        // overlay above the view takes the tap as on a device.
        window.dispatchTouchEvent(down);
        window.dispatchTouchEvent(up);
        // Both events are recycled only after dispatch has finished with them.
        down.recycle();
        up.recycle();
        ShadowLooper.idleMainLooper();
    }

    /** Whether the view or one of its descendants is a TextView showing exactly this text. */
    public static boolean hasText(View view, String text) {
        return viewWithText(view, text) != null;
    }

    /**
     * The active order detail's row scrolled into sight and tapped: it opens its editor, and the
     * editors' cross-fade (150 ms) runs to its end.
     */
    public static void openFromDetail(Activity activity, int rowId) {
        View row = activity.findViewById(rowId);
        // The scroll offset is the row's top within its parent plus that parent's top, which
        // brings the row to the top only when the parent is the scroll view's direct child.
        activity.findViewById(R.id.detail_scroll).scrollTo(0, ((View) row.getParent()).getTop() + row.getTop());
        ShadowLooper.idleMainLooper();
        tap(activity, row);
        // Advancing 300 ms carries the clock well past the 150 ms cross-fade, so the editor is
        // fully shown afterwards.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /** The TextView in the view's tree showing exactly this text, or null. */
    public static View viewWithText(View view, String text) {
        // Depth-first, returning the first match. contentEquals needs the whole text to match, not
        // a part, and visibility is not considered.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = viewWithText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The method names of the error's stack, where a request's stop at native-lib is named. */
    public static String stackNames(Throwable error) {
        StringBuilder names = new StringBuilder();
        // Only method names, each followed by a space, so a test can look for one name with a
        // contains check.
        for (StackTraceElement element : error.getStackTrace()) {
            names.append(element.getMethodName()).append(' ');
        }
        return names.toString();
    }

    /** Whether a TextView in the view's tree shows exactly this text on the screen. */
    public static boolean showsText(View view, String text) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // rejected at its root, unlike viewWithText.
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
                // An action that throws ends advanceTimeTo early; calling it again goes on from
                // the clock's new time with the remaining work until the target second passes
                // without error.
                scheduler.advanceTimeTo(second, TimeUnit.SECONDS);
                return;
            } catch (LinkageError stop) {
                // a request that stops at native-lib; the work after it goes on
            }
        }
    }

    /**
     * Runs every action the IO scheduler holds, as its threads would, and gives the stack traces of
     * the requests that stopped at native-lib, for the test to pick its own out of. The first held
     * action need not be the test's: other parts of the screen queue work too, and timers that
     * screens of earlier tests left running on RxJava's own threads act within the test running
     * then.
     */
    public static String requestStops(TestScheduler io) {
        StringWriter stops = new StringWriter();
        while (true) {
            try {
                // Each LinkageError's stack trace is appended and triggering starts again; the
                // collected traces are returned once a pass completes without one.
                io.triggerActions();
                return stops.toString();
            } catch (LinkageError stop) {
                stop.printStackTrace(new PrintWriter(stops));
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
        /** The server's reply with one free crew, 12, near Lenina street. */
        public static final String ONE_CREW = "{\"code\":0,\"data\":{\"crews_info\":[{\"crew_id\":12,\"lat\":55.751,"
                + "\"lon\":37.611,\"state\":\"free\",\"driver_name\":\"Ivan\",\"car_mark\":\"Kia\",\"car_model\":\"Rio\","
                + "\"car_color\":\"white\",\"car_number\":\"A123\"}]}}";
        /**
         * Parsed on every call, so a test can change it between requests and the next reply
         * follows; set it before the first request.
         */
        public static String reply;
        public static JsonObject lastBody;
        public static int requests;

        @Implementation
        protected Response fetchOptimalCrews(String sessionId, JsonObject body) {
            requests++;
            // Keeps the request body as sent, so a test can check the fields the screen put into
            // it.
            lastBody = body;
            // Response.success wraps the parsed object as a successful response with no error
            // body.
            return Response.success(JsonParser.parseString(reply).getAsJsonObject());
        }

        /**
         * Clears all three static fields. They survive between tests, so each test that uses the
         * replacement starts by calling this.
         */
        public static void reset() {
            reply = null;
            lastBody = null;
            requests = 0;
        }
    }

    /**
     * Material's SnackbarManager is one per process and outlives a test: while a snackbar an
     * earlier test showed is still its current one, a new snackbar waits in line, held only
     * through a weak reference, and a garbage collection then drops it unseen. A test that reads
     * a snackbar starts with a fresh manager.
     */
    public static void forgetEarlierSnackbars() {
        // Nulls the manager's static instance, so the next snackbar gets a new manager with no
        // current snackbar blocking it.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(ScreenTestSupport.class.getClassLoader(),
                "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
    }

    /**
     * A screen that a test leaves open keeps its timers (the order state and crews polls, the
     * offers' countdowns, the finish timer) running on RxJava's own threads, and they would act
     * within the next test: the test classes that open such screens stop those threads after each
     * test.
     */
    public static void stopScreenTimers() {
        // Hooks are reset first. shutdown then stops the threads of RxJava's standard schedulers,
        // timers left by earlier screens included, and start brings up new ones for the next test.
        RxJavaPlugins.reset();
        Schedulers.shutdown();
        Schedulers.start();
    }

    /** Lets the screen run its posted work and lay out and draw what changed. */
    public static void nextFrames() {
        // Twenty steps of 16 ms, about 320 ms in all, advanced one frame at a time, so layout and
        // animations progress as they would frame by frame.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    /** A finger's tap through the window; the screen then settles. */
    public static void tapThroughFrames(Activity activity, View view) {
        tap(activity, view);
        nextFrames();
    }

    /** The placemarks on the markers layer of the screen's map (the Yandex stand-in keeps them). */
    public static List<PlacemarkMapObject> placemarks(Activity activity) {
        List<PlacemarkMapObject> placemarks = new ArrayList<>();
        // The layer name must match the one the screen adds its markers to; any object there that
        // is not a placemark fails the cast.
        for (MapObject object : ((MapView) activity.findViewById(R.id.yandex_map_view)).getMap()
                .getMapObjectLayer("markersLayer").getObjects()) {
            placemarks.add((PlacemarkMapObject) object);
        }
        return placemarks;
    }

    /**
     * A finger on the placemark: the map (the engine's part, not in the stand-in) tells the
     * placemark's tap listeners; whether one took the tap.
     */
    public static boolean tapPlacemark(PlacemarkMapObject placemark) {
        boolean tapped = false;
        // The listeners are read from the placemark's private tapListeners field. Every listener
        // is called even after one takes the tap, and the result is their OR.
        List<MapObjectTapListener> listeners = ReflectionHelpers.getField(placemark, "tapListeners");
        for (MapObjectTapListener listener : listeners) {
            tapped |= listener.onMapObjectTap(placemark, placemark.getGeometry());
        }
        ShadowLooper.idleMainLooper();
        return tapped;
    }
}
