/*
 * Fetches the user's existing orders from the server and narrows them to the ones the app should
 * track, clearing local data for orders that have finished. fetchOrders runs a fixed filter
 * pipeline over the parsed list. Several filters change OrderController, PaymentManager and
 * OrderStateStorage as they go, so their order matters. fetchOrdersPeriodically repeats the fetch
 * on a timer. With simultaneous orders off, at most one order is returned.
 */
package com.zenrenix.taxophone.provider.order_provider.internal;

import io.reactivex.Flowable;
import appstate.PaymentManager;
import payment.PaymentSelectionCache;

import android.os.Bundle;
import android.text.TextUtils;

import auth.AuthProvider;
import app.order.OrderController;
import app.order2.OrderConfig;
import app.order2.OrderStateStorage;
import app.tls.WrongAuthTokenException;
import app.log.AppLogger;
import app.session2.NetworkStatusHandler;
import app.tracking.ReferralCode;
import app.garlavex.GarlaVexManager;
import analytics.AnalyticsTracker;
import api.ApiClient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.AutoPaymentForState;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.BillForState;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

//Поставщик поиска существующего заказа
public class ExistingOrderProvider
{
    /**
     * Reconciles locally stored untracked order ids with the server list in two passes. First, an
     * untracked id whose server order is "finished" is dropped from storage and from the set, and
     * its payment and order id records are cleared. Then any untracked id absent from the server
     * list is dropped from storage. Ids of orders that are still present and not finished stay in
     * the set, so the caller filters those orders out.
     */
    private void clearStaleOrders(List list, Set untracked)
    {
        for (OrderForStateResponse o : (List<OrderForStateResponse>) list)
        {
            String id = String.valueOf(o.getOrderId());
            if (untracked.contains(id) && "finished".equals(o.getState()))
            {
                OrderStateStorage.removeUntrackedOrderId(Long.valueOf(id));
                untracked.remove(id);
                PaymentManager.getInstance().onPaymentStart(id);
                OrderController.getInstance().removeOrderId(o.getOrderId());
            }
        }

        // Ids are compared as strings because the untracked ids are held as strings.
        List<String> activeIds = new ArrayList<>();
        for (OrderForStateResponse o : (List<OrderForStateResponse>) list)
        {
            activeIds.add(String.valueOf(o.getOrderId()));
        }
        for (String id : (Set<String>) untracked)
        {
            if (!activeIds.contains(id))
            {
                OrderStateStorage.removeUntrackedOrderId(Long.valueOf(id));
                PaymentManager.getInstance().onPaymentStart(id);
            }
        }
    }

    /**
     * Clears every locally kept record of a finished order and then logs analytics. The last price
     * is saved only when getBill() is non-null.
     */
    private void finishOrder(OrderForStateResponse order)
    {
        // The key is read once and passed to every per-key clear below.
        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        AnalyticsTracker.getInstance().logTripSummary();
        AnalyticsTracker.getInstance().logDriverEvent();
        if (order.getBill() != null)
        {
            AnalyticsTracker.getInstance().saveLastPrice(order.getBill().getSum());
        }
        OrderController.getInstance().removeOrderData(order.getOrderId());
        PaymentManager.getInstance().clearCachedPaymentId(order.getOrderId());
        PaymentManager.getInstance().clearBonusOptionMax(order.getOrderId());
        PaymentManager.getInstance().clearOrderCache(order.getOrderId());
        String payCode = String.valueOf(order.getOrderId());
        PaymentManager.getInstance().clearGpayTransaction(payCode);
        PaymentSelectionCache.clearDeviceInfo(payCode);
        OrderController.getInstance().removeOrderId(order.getOrderId());
        OrderController.getInstance().clearOrderTip(order.getOrderId(), vtmKey);
        OrderController.getInstance().clearFeedbackPhotos(order.getOrderId(), vtmKey);
        OrderController.getInstance().clearHoldSuccessMsgShown(order.getOrderId(), vtmKey);
        OrderController.getInstance().clearIAmComingStatus(order.getOrderId(), vtmKey);
        OrderController.getInstance().clearOrderAccelerationDialogShown(order.getOrderId(), vtmKey);
        OrderController.getInstance().clearOrderAccelerationStartTime(order.getOrderId(), vtmKey);
        OrderController.getInstance().clearOrderCreateTime(order.getOrderId(), vtmKey);
        OrderController.getInstance().clearOrderInQueueHidden(order.getOrderId(), vtmKey);
        OrderController.getInstance().clearPartOfCombined(order.getOrderId(), vtmKey);
        OrderController.getInstance().clearPenaltyMsgShown(String.valueOf(order.getOrderId()), vtmKey);
        OrderController.getInstance().clearSuggestedCrewRejected(order.getOrderId(), vtmKey);
        PaymentManager.getInstance().setOrderPayment(order.getOrderId(), vtmKey);
        PaymentManager.getInstance().clearNonAutoPaymentCash(order.getOrderId(), vtmKey);
        PaymentManager.getInstance().clearCardStatus(order.getOrderId());
        PaymentManager.getInstance().setOrderCashCleared(order.getOrderId());
        PaymentManager.getInstance().onPaymentStart(String.valueOf(order.getOrderId()));
        OrderController.getInstance().clearOrderCreatedFromDialog(String.valueOf(order.getOrderId()));
        // Finish analytics are sent last, after all local records for the order are cleared.
        sendFinishEvents(order);
    }

    /**
     * Drops orders whose ids are in the notified set; a null or empty set returns the list
     * untouched.
     */
    private List removeHidden(List orders)
    {
        Set<String> orderIdsSet = OrderController.getInstance().getNotifiedOrderIds();
        if (orderIdsSet == null || orderIdsSet.isEmpty())
        {
            return orders;
        }

        Iterator i = orders.listIterator();
        while (i.hasNext())
        {
            OrderForStateResponse order = (OrderForStateResponse) i.next();
            if (order != null && orderIdsSet.contains(String.valueOf(order.getOrderId())))
            {
                i.remove();
            }
        }
        return orders;
    }

    private List loadOrders(String token, Long tick)
            throws IOException
    {
        return fetchOrders(token);
    }

    private List removeAborted(List list)
    {
        for (Iterator i = list.listIterator(); i.hasNext();)
        {
            OrderForStateResponse order = (OrderForStateResponse) i.next();
            if (order != null && order.getState() != null && order.getState().equals("aborted"))
            {
                i.remove();
            }
        }
        return list;
    }

    /**
     * Orders without a key take the selected one, then every order whose key differs is removed,
     * so only orders for the selected key survive. An empty selected key leaves the list
     * unchanged.
     */
    private List assignVtmKey(List orders)
    {
        String selectedKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        if (TextUtils.isEmpty(selectedKey))
        {
            return orders;
        }

        Iterator i = orders.listIterator();
        while (i.hasNext())
        {
            OrderForStateResponse order = (OrderForStateResponse) i.next();
            if (TextUtils.isEmpty(order.getVtmKey()))
            {
                order.setVtmKey(selectedKey);
            }
            if (!selectedKey.equals(order.getVtmKey()))
            {
                i.remove();
            }
        }
        return orders;
    }

    /**
     * Outside passenger mode only unassigned orders are kept; in passenger mode the list passes
     * through unchanged.
     */
    private List filterUnassigned(List orders)
    {
        OrderController orderController = OrderController.getInstance();
        if (!orderController.isPassengerMode())
        {
            Iterator i = orders.listIterator();
            while (i.hasNext())
            {
                OrderForStateResponse order = (OrderForStateResponse) i.next();
                if (!isUnassigned(order))
                {
                    i.remove();
                }
            }
        }
        return orders;
    }

    private List filterTaxophoneOrders(List orders)
    {
        Iterator i = orders.listIterator();
        while (i.hasNext())
        {
            OrderForStateResponse order = (OrderForStateResponse) i.next();
            // With simultaneous orders off, only orders marked as taxophone orders are kept; with
            // them on, every order passes.
            if (!OrderConfig.isUseSimultaneousOrders() && !order.isTaxophoneOrder())
            {
                i.remove();
            }
        }
        return orders;
    }

    private boolean isUnassigned(OrderForStateResponse order)
    {
        // A null order, or one with neither an employee id nor an employee name, counts as
        // unassigned.
        return order == null
                || order.getEmployeeId() == null && order.getEmployeeName() == null;
    }

    private List removeFinished(List list)
    {
        for (Iterator i = list.listIterator(); i.hasNext();)
        {
            OrderForStateResponse order = (OrderForStateResponse) i.next();
            // An order with a finish time that isn't recent is finished locally and removed;
            // recently finished orders stay in the list.
            if (!TextUtils.isEmpty(order.getFinishTime()) && !OrderController.getInstance().isFinishedRecently(order))
            {
                finishOrder(order);
                i.remove();
            }
        }
        return list;
    }

    private List removeKnownOrders(List orders)
    {
        // Removing ids from this new set leaves the stored collection as it is. For example, with
        // untracked ids 7 and 9 and server orders 7 (finished) and 8, id 7 is cleared and leaves
        // the set, and 9 is cleared from storage as absent but stays in the set. Orders 7 and 8
        // therefore both go on to the later filters.
        Set<String> untrackedIds = new HashSet<>(OrderStateStorage.getUntrackedOrderIds());
        clearStaleOrders(orders, untrackedIds);
        Iterator i = orders.listIterator();
        while (i.hasNext())
        {
            OrderForStateResponse order = (OrderForStateResponse) i.next();
            if (untrackedIds.contains(String.valueOf(order.getOrderId())))
            {
                i.remove();
            }
        }
        return orders;
    }

    private void sendFinishEvents(OrderForStateResponse orderForStateResponse)
    {
        if (orderForStateResponse == null)
        {
            return;
        }

        BillForState bill = orderForStateResponse.getBill();
        if (bill != null)
        {
            Bundle cost = new Bundle();
            cost.putDouble("cost", bill.getSum());

            ReferralCode code = AuthProvider.getInstance().getInstallReferrer();
            // The string "null" is sent when there is no valid install referrer.
            String codeValue = "null";
            if (code != null && code.isValid())
            {
                codeValue = code.getCode();
            }
            cost.putString("referral_code", codeValue);
            AnalyticsTracker.getInstance().logEventWithBundle("on_order_finish", cost);
        }

        AutoPaymentForState autoPayment = orderForStateResponse.getAutoPayment();
        if (autoPayment != null)
        {
            OrdersHistoryItem.PaySystem paySystem = autoPayment.getPaySystem();
            String eventName;
            // Only QR and SBP auto payments log a payment event; any other pay system logs nothing
            // more.
            if (paySystem == OrdersHistoryItem.PaySystem.QR)
            {
                eventName = "on_pay_by_qr";
            }
            else if (paySystem == OrdersHistoryItem.PaySystem.SBP_PAY)
            {
                eventName = "on_pay_by_sbp";
            }
            else
            {
                return;
            }

            AnalyticsTracker.getInstance().logEventWithBundle(eventName, new Bundle());
        }
    }

    /**
     * Throws IllegalArgumentException when the access token or selected key is missing. A failed
     * HTTP call, a non-zero code or a parse error ends in IOException. WrongAuthTokenException is
     * thrown for codes its isWrongAuthToken check accepts. Parse errors are logged before the
     * final IOException.
     */
    public List fetchOrders(String token)
            throws IOException
    {
        String authToken = AuthProvider.getInstance().getAccessToken();
        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        if (authToken == null || authToken.isEmpty())
        {
            throw new IllegalArgumentException("auth token cannot be null");
        }
        if (vtmKey == null || vtmKey.isEmpty())
        {
            throw new IllegalArgumentException("VtmKey cannot be null");
        }

        // The flag sent to the API is the inverse of whether order history is enabled.
        boolean buddy = !OrderController.getInstance().isOrderHistoryEnabled();
        Response response = ApiClient.getInstance().fetchExistingOrders(authToken, buddy, token, vtmKey);
        if (response == null || !response.isSuccessful() || response.body() == null)
        {
            throw new IOException();
        }
        // Network status is rescheduled only after a successful response with a body.
        NetworkStatusHandler.getInstance().scheduleEnable();

        JsonObject responseBody = (JsonObject) response.body();
        try
        {
            int code = responseBody.get("code").getAsInt();
            if (code == 0)
            {
                JsonArray ordersJson = responseBody.get("data").getAsJsonObject().get("orders").getAsJsonArray();
                Type listType = new TypeToken<ArrayList<OrderForStateResponse>>()
                {
                }.getType();
                // Fields that are final, transient or static are skipped when parsing.
                Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
                List orders = gson.fromJson(ordersJson, listType);
                // The filters run in this order: keys are filled in before mismatched orders are
                // dropped, and untracked ids are reconciled next. removeFinished clears local data
                // for each stale finished order it meets, so an order dropped by an earlier filter
                // is never finished here.
                orders = assignVtmKey(orders);
                orders = removeKnownOrders(orders);
                orders = filterTaxophoneOrders(orders);
                orders = removeFinished(orders);
                orders = removeAborted(orders);
                orders = filterUnassigned(orders);
                // Storage is cleared before hidden orders are removed, so a list holding only
                // hidden orders doesn't clear it.
                if (orders.isEmpty())
                {
                    OrderController.getInstance().clearOrderStorage();
                }
                orders = removeHidden(orders);
                if (OrderConfig.isUseSimultaneousOrders())
                {
                    return orders;
                }
                // Without simultaneous orders only one order is kept, the one with the smallest
                // id: ids 105, 103 and 110 leave only 103.
                if (orders.size() > 1)
                {
                    OrderForStateResponse latestOrderStateResponse = null;
                    for (Object obj : orders)
                    {
                        OrderForStateResponse order = (OrderForStateResponse) obj;
                        if (latestOrderStateResponse == null || order.getOrderId() < latestOrderStateResponse.getOrderId())
                        {
                            latestOrderStateResponse = order;
                        }
                    }
                    orders = new ArrayList();
                    orders.add(latestOrderStateResponse);
                    return orders;
                }
                return orders;
            }
            if (WrongAuthTokenException.isWrongAuthToken(code))
            {
                throw new WrongAuthTokenException();
            }
        }
        catch (JsonParseException | IllegalStateException | IndexOutOfBoundsException e)
        {
            AppLogger.getInstance().logException(e);
        }

        // Reached for a non-zero code that isn't a wrong-token code, or after a logged parse
        // error.
        throw new IOException();
    }

    public Flowable fetchOrdersPeriodically(String token)
    {
        // Emits at once and then every 10 seconds, and each tick runs a blocking fetch. An
        // exception thrown from map ends the flow with an error.
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .map(tick -> loadOrders(token, tick));
    }
}
