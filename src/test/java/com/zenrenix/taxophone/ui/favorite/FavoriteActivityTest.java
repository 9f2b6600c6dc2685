/*
 * Robolectric tests of the favourites screen against the real saved-addresses store. Addresses are
 * written and waited for before the screen opens; rows are then found by their text and deleted
 * through the row's icon and the confirm dialog. Loads run on RxJava's io thread, so checks poll
 * with real sleeps and main-looper idles instead of expecting results at once. The store is
 * cleared before each test and RxJava hooks are reset after, because one test installs an error
 * handler.
 */
package com.zenrenix.taxophone.ui.favorite;

import static com.zenrenix.taxophone.ui.ScreenTestSupport.hasText;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrenix.taxophone.R;

import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.view.view.main_menu.AddressView;

import savedaddresses.SavedAddresses;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FavoriteActivityTest {

    /** The addresses store outlives a test: each starts with it empty. */
    @Before
    public void clearAddresses() {
        // blockingGet waits for the clear to finish, so no test sees addresses left by an earlier
        // one.
        SavedAddresses.clearHistory().blockingGet();
    }

    @After
    public void resetRx() {
        // Removes the error handler the sync test installs.
        RxJavaPlugins.reset();
    }

    /**
     * Saves one address with fixed coordinates. blockingAwait returns only once it is stored, so a
     * screen opened next can load it.
     */
    private static void save(String name, String title) {
        HistoryAddress address = new HistoryAddress();
        address.setName(name);
        address.setTitle(title);
        address.setLat(55.75);
        address.setLon(37.62);
        SavedAddressesProvider.getInstance().addAddress(address).blockingAwait();
    }

    /** Lets the screen's loads on the io thread (Room refuses the main thread) reach the main one. */
    private static void awaitText(View root, String text, boolean shown) throws InterruptedException {
        // Each round sleeps 100 ms and then runs 100 ms of main-looper time. There are at most 50
        // rounds (about 5 seconds), and the loop stops as soon as the text's presence matches
        // shown.
        for (int i = 0; i < 50 && hasText(root, text) != shown; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertEquals("'" + text + "' listed", shown, hasText(root, text));
    }

    /**
     * Builds the screen from the Intent its starter fires, taken off the application's
     * started-activity queue.
     */
    private static FavoriteActivity open() {
        Application app = RuntimeEnvironment.getApplication();
        FavoriteActivity.start(Robolectric.buildActivity(Activity.class).setup().get());
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(FavoriteActivity.class, intent).setup().get();
    }

    /** A named address saved to the addresses store is listed on the favourites screen. */
    @Test
    public void anAddressAddedIsListed() throws Exception {
        save("Home", "Lenina 1");

        FavoriteActivity activity = open();

        awaitText(activity.getWindow().getDecorView(), "Home", true);
    }

    /** A saved address's row deletes it through its delete icon and the confirm dialog; the other stays. */
    @Test
    public void aSavedAddressIsDeletedFromItsRow() throws Exception {
        save("Home", "Lenina 1");
        save("Work", "Mira 10");
        FavoriteActivity activity = open();
        View root = activity.getWindow().getDecorView();
        awaitText(root, "Work", true);
        // Both rows must be listed before either is deleted.
        awaitText(root, "Home", true);

        View homeRow = findRow(root, "Home");
        tap(activity, homeRow.findViewById(R.id.icon_delete_address));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(hasText(dialog.getWindow().getDecorView(), "Delete the address \"Home\"?"));
        // app_dialog_0 must read Yes, and pressing it confirms the delete.
        TextView yes = dialog.findViewById(R.id.app_dialog_0);
        assertEquals("Yes", yes.getText().toString());
        yes.performClick();

        // Home leaving the list shows the delete went through; Work staying shows that only that
        // row went.
        awaitText(root, "Home", false);
        assertTrue(hasText(root, "Work"));
    }

    /**
     * After a deletion the screen sends the favourites to the server; with no client signed in
     * that sync fails, and the failure is handled by the screen instead of reaching Rx unhandled
     * (which crashes the app).
     */
    @Test
    public void aFailedSyncAfterADeletionIsHandled() throws Exception {
        List<Throwable> unhandled = new ArrayList<>();
        // Errors RxJava cannot hand to any subscriber land in this list instead of going to the
        // default handler.
        RxJavaPlugins.setErrorHandler(unhandled::add);
        save("Home", "Lenina 1");
        FavoriteActivity activity = open();
        View root = activity.getWindow().getDecorView();
        awaitText(root, "Home", true);

        tap(activity, findRow(root, "Home").findViewById(R.id.icon_delete_address));
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.app_dialog_0)).performClick();

        // Gives the sync up to 20 rounds of 100 ms (about 2 seconds) to fail, ending early on the
        // first unhandled error.
        for (int i = 0; i < 20 && unhandled.isEmpty(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertTrue("unhandled: " + unhandled, unhandled.isEmpty());
    }

    /** The address row (AddressView) that shows this text. */
    private static View findRow(View view, String text) {
        // Searches depth-first and returns the first AddressView whose subtree shows the text, or
        // null when no row does.
        if (view instanceof AddressView && hasText(view, text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View row = findRow(((ViewGroup) view).getChildAt(i), text);
                if (row != null) return row;
            }
        }
        return null;
    }

}
