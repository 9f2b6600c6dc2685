/*
 * Tests the order cost dialog's countdown as DialogsActivity runs it. A TestScheduler replaces the
 * computation scheduler so the test moves time by hand. The clock is advanced from a separate
 * thread, so tick actions run off the test thread. The dialog's label, its closing and the finish
 * callback are checked only after the main looper is idled, and the callback must run on the
 * test's own thread.
 */
package com.zenrenix.taxophone.view.activities.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import com.zenrenix.taxophone.R;

import app.dialog.OrderCostChangedDialog;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The order cost change dialog's countdown, as the order checks start it. */
@RunWith(RobolectricTestRunner.class)
public class DialogsActivityTest {

    @After
    public void tearDown() {
        // Removes the scheduler hooks so other tests get the real computation and IO schedulers.
        RxJavaPlugins.reset();
    }

    /** Each second's tick, which comes from the timer's own thread, acts on the dialog on the main thread. */
    @Test
    public void costCountdownUpdatesAndClosesTheDialogOnTheMainThread() throws InterruptedException {
        TestScheduler clock = new TestScheduler();
        // Every Schedulers.computation() call now returns this clock, so timed work fires only as
        // the test advances it.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        DialogsActivity activity = Robolectric.buildActivity(DialogsActivity.class).setup().get();
        OrderCostChangedDialog dialog = new OrderCostChangedDialog(150, null);
        dialog.show(activity.getSupportFragmentManager(), "ORDER_COST_CHANGED_DIALOG_TAG");
        // Lets the dialog's show transaction run, so the dialog has a view before the countdown
        // touches its button.
        ShadowLooper.idleMainLooper();
        List<Thread> finishedOn = new ArrayList<>();
        activity.startCountdown(dialog, () -> finishedOn.add(Thread.currentThread()));

        // advanceTimeBy runs due actions on the thread that calls it. Joining waits for those
        // ticks before the main looper is idled.
        Thread timer = new Thread(() -> clock.advanceTimeBy(2, TimeUnit.SECONDS));
        timer.start();
        timer.join();
        ShadowLooper.idleMainLooper();
        assertEquals("Cancel (4 s)", ((TextView) dialog.requireView().findViewById(R.id.order_negative_btn)).getText().toString());

        // Seven seconds have passed in all, enough to end the countdown.
        timer = new Thread(() -> clock.advanceTimeBy(5, TimeUnit.SECONDS));
        timer.start();
        timer.join();
        ShadowLooper.idleMainLooper();
        // Exactly one entry shows the finish callback ran once, on the test's thread.
        assertEquals(Collections.singletonList(Thread.currentThread()), finishedOn);
        assertFalse(dialog.isAdded());
    }
}
