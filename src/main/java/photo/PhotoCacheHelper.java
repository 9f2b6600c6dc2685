/*
 * Keeps two stores behind one facade: a persistent cache (imageCache) that holds saved objects,
 * crew info, order state and photo files under string keys, and an in-memory store (crewCache)
 * that holds the current lists of crews and orders. Keys for the persistent cache are built in
 * keyOf from the runtime class's simple name plus ids, and photo files are named from the order id
 * and a position starting at 1. Methods returning Single wrap an already computed value with
 * Single.just, so the cache read happens when the method is called, not on subscription. The two
 * list getters never return null.
 */
package photo;

import android.graphics.Bitmap;

import io.reactivex.Single;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import historycache.HistoryItemStore;
import historycache.OrdersHistoryCacheManager;

public class PhotoCacheHelper
{
    private final   OrdersHistoryCacheManager imageCache = new OrdersHistoryCacheManager();
    private final HistoryItemStore  crewCache  = new HistoryItemStore();

    /**
     * Builds the persistent-cache key from the runtime class's simple name. An OrdersHistoryItem
     * with order id 42 gives "OrdersHistoryItem_42", and a CrewInfo with id 7 and driver 3 gives
     * "CrewInfo_7_3". Any other type gets only its class name, so all objects of that class share
     * one key. obj must not be null, since getClass is called on it.
     */
    private String keyOf(Object obj)
    {
        if (obj instanceof OrdersHistoryItem)
            return obj.getClass().getSimpleName() + "_" + ((OrdersHistoryItem) obj).getOrderId();
        else if (obj instanceof CrewInfo)
            return obj.getClass().getSimpleName() + "_" + ((CrewInfo) obj).getId() + "_" + ((CrewInfo) obj).getDriverId();
        else
            return obj.getClass().getSimpleName();
    }

    private String photoFileName(OrdersHistoryItem item, int pos)
    {
        // Locale.US keeps the digits ASCII whatever the device locale is. For example, order 42 at
        // position 1 gives "photo_42_1.png".
        return String.format(Locale.US, "photo_%d_%d.png", item.getOrderId(), pos);
    }

    // public api

    public void saveItem(Object obj)
    {
        imageCache.save(obj, keyOf(obj));
    }

    public void clearExpired()
    {
        imageCache.clearExpired();
    }

    public void clearPhotos()
    {
        imageCache.clearPhotos();
    }

    public void clearLists()
    {
        crewCache.clear();
    }

    public CrewInfo loadCrew(CrewInfo key)
    {
        return imageCache.readCrewInfo(keyOf(key));
    }

    public List getCrewList()
    {
        final List items = crewCache.getCrews();

        // When the store has no list or an empty one, a new empty list is returned. A non-empty
        // list is the store's own object, returned as it is.
        if (items == null || items.isEmpty())
            return new ArrayList();

        return items;
    }

    public Single readOrderState(OrdersHistoryItem key)
    {
        return Single.just(imageCache.readOrderState(keyOf(key)));
    }

    public List getOrders()
    {
        final List items = crewCache.getOrders();

        if (items == null || items.isEmpty())
            return new ArrayList();

        return items;
    }

    public String getPhotoPath(OrdersHistoryItem key, int pos)
    {
        // Positions start at 1. A null order or a position of 0 or less gives null without
        // touching the cache.
        return (key == null || pos <= 0) ? null : imageCache.getPhotoPath(photoFileName(key, pos));
    }

    public boolean containsCrew(CrewInfo crew, List items)
    {
        if (items == null || items.isEmpty())
            return false;

        for (Object item : items)
        {
            if (item == null)
                continue;

            // Every non-null element is cast to CrewInfo. Identity is id plus driver id, the same
            // pair keyOf uses.
            final CrewInfo cw = (CrewInfo) item;

            if (cw.getId() == crew.getId() && cw.getDriverId() == crew.getDriverId())
                return true;
        }

        return false;
    }

    public void addCrew(CrewInfo crew)
    {
        if (crew == null)
            return;

        final List items = crewCache.getCrews();

        // If the crews list is null, nothing is added in memory, but the crew is still written to
        // the persistent cache below.
        if (items != null && !containsCrew(crew, items))
            items.add(crew);

        imageCache.save(crew, keyOf(crew));
    }

    public void removeItem(Object obj)
    {
        crewCache.removeItem(obj);
    }

    /**
     * The in-memory counterpart of removeItem: an order goes into the orders list, a crew into
     * the crews list. Other types, and a list that was set to null, are skipped.
     */
    public void addItem(Object obj)
    {
        if (obj instanceof OrdersHistoryItem && crewCache.getOrders() != null)
            crewCache.getOrders().add((OrdersHistoryItem) obj);
        else if (obj instanceof CrewInfo && crewCache.getCrews() != null)
            crewCache.getCrews().add((CrewInfo) obj);
    }

    public Single deleteEntry(Object obj)
    {
        // A null object is reported as deleted (true) without asking the cache.
        return Single.just(obj != null ? imageCache.deleteEntry(keyOf(obj)) : true);
    }

    public String savePhoto(Bitmap photo, OrdersHistoryItem item, int pos)
    {
        // Missing or empty bitmaps, a null order and positions below 1 all give null, and nothing
        // is written.
        if (photo == null || photo.getByteCount() <= 0 || item == null || pos <= 0)
            return null;

        return imageCache.savePhoto(photo, photoFileName(item, pos));
    }

    public void setOrders(List orders)
    {
        crewCache.setOrders(orders);
    }
}
