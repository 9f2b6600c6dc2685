/*
 * Checks how OrdersHistoryCacheManager keeps entries and photos under string keys. A saved
 * OrdersHistoryItem reads back converted into an OrderForStateResponse, and a CrewInfo reads back
 * as itself. clearExpired removes entries older than a week, and a photo already saved under a key
 * is not written again. Each test gets a fresh manager, but the files live in the cache directory.
 */
package historycache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrderDetails;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrderHistoryPaymentOptions;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

/**
 * History entries and trip photos kept in the cache dir, as the orders history keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersHistoryCacheTest {

    private final OrdersHistoryCacheManager cache = new OrdersHistoryCacheManager();

    /**
     * Every entry gets crew 12, one phone and an empty client name; only the id and the payment
     * options change between calls.
     */
    private static OrdersHistoryItem order(long id, OrderHistoryPaymentOptions payment) {
        OrdersHistoryItem item = new OrdersHistoryItem(id, new ArrayList<>(), "20260101120000", "20260101123000", 500);
        OrderDetails details = new OrderDetails();
        details.setCrewId(12);
        details.setPhone("+70000000000");
        details.setClientName("");
        details.setPaymentOptions(payment);
        item.setHistoryItemDetails(details);
        return item;
    }

    @Test
    public void savedOrderReadsBackAsOrderStateWithItsBill() {
        // The first two payment values come back as the bill's sum and cash sum, 500 and 300.
        cache.save(order(42, new OrderHistoryPaymentOptions(500, 300, 0, 200, 0, 600, 4.5, null, true)),
                "OrdersHistoryItem_42");
        cache.save(order(43, null), "OrdersHistoryItem_43");

        // Reading converts the stored item: its id becomes the order id, and the details' crew id
        // and phone become the crew info's crew id and driver phone.
        OrderForStateResponse state = cache.readOrderState("OrdersHistoryItem_42");
        assertEquals(42, state.getOrderId());
        assertEquals(12, state.getCrewInfo().getCrewId());
        assertEquals("+70000000000", state.getCrewInfo().getDriverPhone());
        assertEquals(500, state.getBill().getSum(), 0);
        assertEquals(300, state.getBill().getCashSum(), 0);
        // no payment options: no bill at all
        assertNull(cache.readOrderState("OrdersHistoryItem_43").getBill());
        // a key never written gives an empty state, an empty key nothing
        assertEquals(0, cache.readOrderState("OrdersHistoryItem_44").getOrderId());
        assertNull(cache.readOrderState(""));
    }

    @Test
    public void savedOrderReadsBackWithItsDriverAndPartner() {
        OrdersHistoryItem item = order(45, null);
        // Driver and partner text set on the details comes back on the state's crew info.
        item.getHistoryItemDetails().setDriverInfo("Ivan, white Kia Rio");
        item.getHistoryItemDetails().setPartnerInfo("Taxi Partner LLC");
        cache.save(item, "OrdersHistoryItem_45");

        OrderForStateResponse state = cache.readOrderState("OrdersHistoryItem_45");
        assertEquals("Ivan, white Kia Rio", state.getCrewInfo().getDriverInfo());
        assertEquals("Taxi Partner LLC", state.getCrewInfo().getPartnerInfo());
    }

    @Test
    public void onlyOrdersAndCrewsAreStoredAndDeletingAMissingEntrySucceeds() {
        CrewInfo crew = new CrewInfo();
        crew.setId(5);
        crew.setDriverId(9);
        // A crew is read back through readCrewInfo under its own key, not through readOrderState.
        cache.save(crew, "CrewInfo_5_9");
        // A String is not one of the stored types, so nothing reads back under its key. Deleting
        // that key still returns true, while a null key returns false.
        cache.save("not an entry", "String");

        assertEquals(9, cache.readCrewInfo("CrewInfo_5_9").getDriverId());
        assertTrue(cache.deleteEntry("String"));
        assertNull(cache.readCrewInfo("String"));
        assertTrue(cache.deleteEntry("CrewInfo_5_9"));
        assertNull(cache.readCrewInfo("CrewInfo_5_9"));
        assertFalse(cache.deleteEntry(null));
    }

    @Test
    public void onlyEntriesOlderThanAWeekAreClearedAndAFreshOneIsKept() {
        cache.save(order(46, null), "OrdersHistoryItem_46");
        cache.save(order(47, null), "OrdersHistoryItem_47");
        String photo = cache.savePhoto(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), "photo_46_1.png");
        // History entries sit in an orders_history folder found from the photo path's grandparent,
        // so it lies beside the photos' own folder.
        File dir = new File(new File(photo).getParentFile().getParentFile(), "orders_history");
        // Entry 46 is set one hour old and entry 47 eight days old, on either side of the one-week
        // limit.
        new File(dir, "OrdersHistoryItem_46").setLastModified(System.currentTimeMillis() - 60 * 60 * 1000L);
        new File(dir, "OrdersHistoryItem_47").setLastModified(System.currentTimeMillis() - 8 * 24 * 60 * 60 * 1000L);

        cache.clearExpired();

        // A cleared entry reads like a key never written: an empty state with order id 0.
        assertEquals(46, cache.readOrderState("OrdersHistoryItem_46").getOrderId());
        assertEquals(0, cache.readOrderState("OrdersHistoryItem_47").getOrderId());
    }

    @Test
    public void aPhotoIsWrittenOnceUnderItsKey() {
        String path = cache.savePhoto(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "photo_42_1.png");
        File file = new File(path);
        // A known old timestamp on the file shows whether the second save rewrites it.
        file.setLastModified(1000000000L);

        // Saving an 8x8 bitmap under the same key returns the first path and leaves the timestamp
        // unchanged, so the existing file is kept as it was.
        assertEquals(path, cache.savePhoto(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "photo_42_1.png"));
        assertEquals(1000000000L, file.lastModified());
        assertEquals(path, cache.getPhotoPath("photo_42_1.png"));
        // An empty key yields null instead of a path.
        assertNull(cache.savePhoto(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), ""));
    }
}
