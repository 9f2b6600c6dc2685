/*
 * Parses two string ids, then scans the bundle map held by the JaldaToRepository singleton for the
 * bundle with the first id and, inside that bundle's order list, for an uncompleted order whose id
 * differs from the second. Unparseable ids are logged through AppLogger rather than thrown to the
 * caller.
 */
package app.orderpush;

import android.text.TextUtils;

import app.log.AppLogger;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import settings2.JaldaToRepository;

/**
 * Looks up the bundle and the order with the given ids among the tracked
 * special transport orders. The check always ends with {@code false}.
 */
public abstract class OrderConflictChecker {

    public static boolean hasConflictingOrder(String bundleId, String orderId) {
        // TextUtils.isEmpty accepts null, so null and "" ids both return here before any parsing.
        if (TextUtils.isEmpty(bundleId) || TextUtils.isEmpty(orderId)) {
            return false;
        }
        try {
            // A non-numeric id such as "12a" throws NumberFormatException, which the catch below
            // logs.
            long bundleIdLong = Long.parseLong(bundleId);
            long orderIdLong = Long.parseLong(orderId);
            ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> bundleMap = JaldaToRepository.getInstance().getBundleMap();
            if (bundleMap == null) {
                return false;
            }
            // Bundles are matched by comparing numeric ids rather than by key lookup, so the scan
            // is linear in the number of bundles and stops at the first match; iterating a
            // ConcurrentHashMap key set does not throw on concurrent changes.
            for (OrderBundle bundle : bundleMap.keySet()) {
                if (bundle != null && bundle.getId() == bundleIdLong) {
                    List<JaldaToOrder> orders = bundleMap.get(bundle);
                    if (orders != null) {
                        for (JaldaToOrder order : orders) {
                            // An order counts here only when it is non-null, has an id other than
                            // orderIdLong and is not completed; finding one returns the same false
                            // as the other branches.
                            if (order != null && order.getId() != orderIdLong && !order.isOrderCompleted()) {
                                return false;
                            }
                        }
                        return false;
                    }
                    return false;
                }
            }
            return false;
        } catch (NumberFormatException e) {
            AppLogger.getInstance().logException(e);
            return false;
        }
    }
}
