package com.zenrenix.taxophone.ui.favorite;

import static com.zenrenix.taxophone.ui.ScreenTestSupport.hasText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FavoriteActivityTest {

    /** A named address saved to the addresses store is listed on the favourites screen. */
    @Test
    public void anAddressAddedIsListed() throws Exception {
        HistoryAddress address = new HistoryAddress();
        address.setName("Home");
        address.setTitle("Lenina 1");
        address.setLat(55.75);
        address.setLon(37.62);
        SavedAddressesProvider.getInstance().saveToHistory(address).blockingAwait();

        Application app = RuntimeEnvironment.getApplication();
        FavoriteActivity.start(Robolectric.buildActivity(Activity.class).setup().get());
        Intent intent = shadowOf(app).getNextStartedActivity();
        FavoriteActivity activity = Robolectric.buildActivity(FavoriteActivity.class, intent).setup().get();
        // The list loads on the io thread (Room refuses the main thread) and is shown on the main one.
        for (int i = 0; i < 50 && !hasText(activity.getWindow().getDecorView(), "Home"); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertTrue("'Home' is not listed", hasText(activity.getWindow().getDecorView(), "Home"));
    }

}
