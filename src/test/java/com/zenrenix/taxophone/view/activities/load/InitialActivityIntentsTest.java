/*
 * Tests what the launcher does with the intents it can be started by. These are a referral link, a
 * favourite-address shortcut built by the favourites screen, and a restart intent carrying a
 * departure as JSON. Each test builds the intent the way its sender does, sets up InitialActivity
 * with it, and then reads the effect from the referral storage or the order controller.
 * findByTitle searches the controller's address list, which the favourite test polls because that
 * address arrives asynchronously.
 */
package com.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.ui.favorite.FavoriteActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.order.OrderController;
import app.referral.ReferralStorage;
import io.reactivex.schedulers.Schedulers;

/**
 * What the launcher does with the intents it is opened by: a link, a favourite-address
 * shortcut and the relaunch after a city choice that carries the departure.
 */
@RunWith(RobolectricTestRunner.class)
public class InitialActivityIntentsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aReferralLinkOpensTheLauncherWhichStoresItsCode() {
        // The package is set so only this app's intent filters are matched.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("taxophone://app?t=r&rc=LAUNCH42&vk=k"))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.getPackageName());
        // Resolving first checks that the manifest routes the link to the launcher. setClassName
        // then makes the intent explicit for Robolectric.
        ResolveInfo target = app.getPackageManager().resolveActivity(link, 0);
        assertEquals(InitialActivity.class.getName(), target.activityInfo.name);

        Robolectric.buildActivity(InitialActivity.class, link.setClassName(app, target.activityInfo.name)).setup();

        // The stored code is the value of the link's rc parameter.
        assertEquals("LAUNCH42", ReferralStorage.getRefLinkCodeFromIntent());
    }

    @Test
    public void aFavouriteShortcutPutsTheSavedAddressIntoTheOrder() throws Exception {
        HistoryAddress home = new HistoryAddress();
        home.setName("Shortcut home");
        home.setTitle("Lenina 7");
        home.setLat(55.75);
        home.setLon(37.62);
        // The address is saved and the saved list is read back, because the shortcut needs the
        // database id. If no entry has the title, id stays -1.
        SavedAddressesProvider.getInstance().addAddress(home).blockingAwait();
        long id = -1;
        for (Object saved : (List<?>) SavedAddressesProvider.getInstance().loadRecentAddresses()
                .subscribeOn(Schedulers.io()).blockingGet()) {
            if ("Lenina 7".equals(((HistoryAddress) saved).getTitle())) id = ((HistoryAddress) saved).getId();
        }
        // the intent the favourites screen puts into its launcher shortcuts
        Intent shortcut = Robolectric.buildActivity(FavoriteActivity.class).get().createFavoriteIntent(id);

        Robolectric.buildActivity(InitialActivity.class, shortcut).setup();

        // the address is read on the io thread and set on the main one
        for (int i = 0; i < 50 && findByTitle("Lenina 7") == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        AddressBeforeCreating favourite = findByTitle("Lenina 7");
        assertNotNull("the saved address is not in the order", favourite);
        // The database id is an Integer, so the long id is narrowed before comparing.
        assertEquals(Integer.valueOf((int) id), favourite.getDatabaseId());
        assertTrue(favourite.isFavorite());
    }

    @Test
    public void theRelaunchAfterACityChoiceSetsTheDeparture() {
        // as AppRestoringActivity.restartApp builds it (before it ends the process)
        Intent relaunch = Intent.makeRestartActivityTask(
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent())
                .putExtra("DEPARTURE_STRING", "{\"address\":\"Pushkina 10\",\"lat\":55.7,\"lon\":37.6,\"obtainedFrom\":\"map\"}");

        Robolectric.buildActivity(InitialActivity.class, relaunch).setup();

        AddressBeforeCreating departure = OrderController.getInstance().getDepartureAddress();
        assertEquals("Pushkina 10", departure.getTitle());
        // A delta of 0 requires the exact latitude from the JSON.
        assertEquals(55.7, departure.getLatitude(), 0);
    }

    private static AddressBeforeCreating findByTitle(String title) {
        // A null list or null entries give null rather than an exception. Every non-null entry is
        // cast to AddressBeforeCreating.
        List<?> addresses = OrderController.getInstance().getAddresses();
        if (addresses != null) {
            for (Object address : addresses) {
                if (address != null && title.equals(((AddressBeforeCreating) address).getTitle())) {
                    return (AddressBeforeCreating) address;
                }
            }
        }
        return null;
    }
}
