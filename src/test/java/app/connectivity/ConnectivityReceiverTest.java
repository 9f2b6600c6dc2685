/*
 * Drives the orders history screen through a lost and a regained connection using Robolectric's
 * fake ConnectivityManager. RxJava's computation scheduler is replaced by a TestScheduler so the
 * recovery delay passes only when advanced by hand, and io work runs inline. Each network change
 * is made before a broadcast, and the main looper is idled so the receiver runs before the
 * assertions.
 */
package app.connectivity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import app.dialog2.MessageDialog;

import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/**
 * The receiver a ConnectivityActivity screen (orders history) registers while resumed: a lost
 * connection shows the screen's no-internet dialog at once, a regained one clears it only after
 * NetworkStatusHandler's two-second delay; pausing the screen unregisters the receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityReceiverTest {

    @After
    public void resetPlugins() {
        // Resetting the plugins keeps the replaced schedulers from leaking into other tests.
        RxJavaPlugins.reset();
    }

    @Test
    public void ordersHistoryReactsToConnectivityBroadcastsWhileResumed() {
        TestScheduler clock = new TestScheduler();
        // Every request for a computation scheduler gets the same clock, so delayed work waits for
        // advanceTimeBy.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        // The trampoline runs io work on the calling thread right away.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        Application app = RuntimeEnvironment.getApplication();
        // start needs a host activity. The intent it launches is read back from the application
        // shadow and used to build the real screen, so the screen gets the same extras.
        OrdersHistoryActivity.start(Robolectric.buildActivity(Activity.class).setup().get(), false, null);
        ActivityController<OrdersHistoryActivity> screen = Robolectric.buildActivity(OrdersHistoryActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's own network infos have no type name, which the screen's check reads.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The type name is set by reflection because Robolectric leaves it unset.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        // Clearing all networks first leaves Wi-Fi as the only known network.
        shadowOf(manager).clearAllNetworks();
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        assertFalse(showsDialog(screen.get()));

        // A null active network means the connection is lost. The dialog appears as soon as the
        // broadcast is handled.
        shadowOf(manager).setActiveNetworkInfo(null);
        broadcast(app);
        assertFalse(screen.get().isNetworkAvailable());
        assertTrue(showsDialog(screen.get()));

        shadowOf(manager).setActiveNetworkInfo(wifi);
        broadcast(app);
        // Right after the connection returns, the screen still reports no network because the
        // two-second delay has not run yet.
        assertFalse(screen.get().isNetworkAvailable());

        // Advancing the fake clock by exactly the delay releases the pending recovery.
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        // Idling the main looper runs whatever the recovery posted to the main thread, which
        // clears the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isNetworkAvailable());
        assertFalse(showsDialog(screen.get()));

        // Pausing the screen must unregister its receiver; otherwise a ConnectivityReceiver would
        // remain in the application's list.
        screen.pause();
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.broadcastReceiver instanceof ConnectivityReceiver));
    }

    private static void broadcast(Context context) {
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Robolectric delivers the broadcast through the main looper, so it is idled to run
        // onReceive synchronously.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean showsDialog(OrdersHistoryActivity activity) {
        // The dialog counts as shown while any MessageDialog fragment is attached.
        return activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MessageDialog);
    }
}
