/*
 * Seven order-history screen constants; entries is a Kotlin EnumEntries list built once from
 * values() in declaration order.
 */
package evmevio;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum OrdersHistoryScreen {
     ORDERS_LIST,
     ORDER_DETAIL,
     ORDER_TRACK,
     ORDER_CHAT,
     ORDER_CHAT_MAP,
     ORDER_FEEDBACK,
     ORDER_COMMENT;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
