package evmevio;

import uh.a_2;
import uh.b_2;

public enum OrdersHistoryScreen {
     ORDERS_LIST,
     ORDER_DETAIL,
     ORDER_TRACK,
     ORDER_CHAT,
     ORDER_CHAT_MAP,
     ORDER_FEEDBACK,
     ORDER_COMMENT;

    /**
     * Built once from values(), when the enum class is initialized.
     */
    private static final a_2 entries = b_2.a(values());
}
