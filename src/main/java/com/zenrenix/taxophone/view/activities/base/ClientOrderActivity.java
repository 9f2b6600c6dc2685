/*
 * Helpers for activities built on the loading activity that read shared singletons rather than
 * activity state. hasActiveOrder checks whether an order id given as text matches one of the
 * orders held by the order controller. restoreClientFromLink applies a client id taken from push
 * data to the client and payment singletons. Both log number-parse failures through the app logger
 * and return normally instead of throwing.
 */
package com.zenrenix.taxophone.view.activities.base;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.view.activities.load.BaseLoadingActivity;

import app.client.ClientInfoRepository;
import app.log.AppLogger;
import app.order.OrderController;
import appstate.PaymentManager;
import push.PushMessageHandler;

import java.util.ArrayList;
import java.util.List;

public abstract class ClientOrderActivity extends BaseLoadingActivity {

    /**
     * Returns true only when orderId parses to a non-negative long that equals the id of a listed
     * order with a positive id and a non-empty state. For example, "42" matches an order with id
     * 42 and state "new". Null, empty, negative or unparsable text returns false, and so does "0",
     * because orders with id 0 are filtered out.
     */
    protected boolean hasActiveOrder(String orderId) {
        if (orderId != null && !orderId.isEmpty()) {
            long orderIdFromPushLong = -1;
            try {
                orderIdFromPushLong = Long.parseLong(orderId);
            } catch (NumberFormatException e) {
                AppLogger.getInstance().logException(e);
            }
            // A parse failure leaves the sentinel value -1, so unparsable text ends here with
            // false, as does "-5".
            if (orderIdFromPushLong < 0) return false;

            List<CreatedOrder> created = OrderController.getInstance().getOrders();
            List<CreatedOrder> filtered = new ArrayList<>();
            // Drops null orders, orders without a positive id and orders with a null or empty
            // state, so only these filtered orders can match.
            for (CreatedOrder order : created) {
                if (order != null
                        && order.getOrderId() > 0
                        && order.getState() != null
                        && !order.getState().isEmpty()) {
                    filtered.add(order);
                }
            }

            for (CreatedOrder filteredOrder : filtered) {
                if (filteredOrder != null && filteredOrder.getOrderId() == orderIdFromPushLong) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Выбираем клиента в шторке, если было открыто меню семейного доступа.
     */
    protected void restoreClientFromLink() {
        if (PushMessageHandler.getInstance().isFamilyAccessOpened()) {
            if (PushMessageHandler.getInstance().getData() != null) {
                // The value stored under "client_id" is read as a String and must parse to a
                // positive int. The selection only happens when the repository finds a client with
                // that id.
                String clientId = (String) PushMessageHandler.getInstance().getData().get("client_id");
                if (clientId != null && !clientId.isEmpty()) {
                    try {
                        int clientIdAsInt = Integer.parseInt(clientId);
                        if (clientIdAsInt > 0) {
                            ClientInfo client = ClientInfoRepository.getInstance().findClientById(clientIdAsInt);
                            if (client != null) {
                                ClientInfoRepository.getInstance().selectClient(client);
                                // Payment changes are reset and payment is re-initialised before
                                // the payment owner is updated, so the payment state follows the
                                // newly selected client.
                                PaymentManager.getInstance().resetChanges();
                                PaymentManager.getInstance().reInitPayment();
                                ClientInfoRepository.getInstance().updatePaymentOwner();
                            }
                        }
                    } catch (NumberFormatException e) {
                        AppLogger.getInstance().logException(e);
                    }
                }
            }
        }
    }
}
