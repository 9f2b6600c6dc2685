/*
 * A thin facade that owns one disk cache and forwards each call to it, adding type and content
 * checks before saving.
 */
package historycache;

import android.graphics.Bitmap;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

public class OrdersHistoryCacheManager {

    private final OrdersHistoryCache cache;

    public OrdersHistoryCacheManager() {
        cache = new OrdersHistoryCache();
    }

    public void clearExpired() {
        cache.deleteExpired();
    }

    public void clearPhotos() {
        cache.clearPhotos();
    }

    public CrewInfo readCrewInfo(String key) {
        return cache.readCrewInfo(key);
    }

    public OrderForStateResponse readOrderState(String key) {
        return cache.readOrderState(key);
    }

    public String getPhotoPath(String key) {
        return cache.getPhotoPath(key);
    }

    /**
     * Only order history items and crew records are stored; any other object, including null, is
     * dropped silently.
     */
    public void save(Object object, String key) {
        if (object instanceof OrdersHistoryItem || object instanceof CrewInfo)
            cache.saveEntry(object, key);
    }

    public boolean deleteEntry(String key) {
        return cache.deleteEntry(key);
    }

    public String savePhoto(Bitmap bitmap, String key) {
        // A null or zero-byte bitmap is rejected here, so the cache never receives one. The result
        // is null, the same as for other save failures.
        if (bitmap == null || bitmap.getByteCount() <= 0)
            return null;

        return cache.savePhoto(bitmap, key);
    }
}
