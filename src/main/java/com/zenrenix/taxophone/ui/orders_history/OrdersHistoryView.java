/*
 * Declares the orders history screen host. It wires a top bar, an event listener and a details
 * view, holds the current OrdersHistoryScreen filter, and controls loading, refreshing and search
 * state. It also exposes analytics and an order options listener. The nested OrdersHistoryListener
 * carries screen events outward, covering keyboard changes, feedback sending states, item actions
 * and media viewing. Its DefaultImpls gives onOpenMediaViewer defaults of false and null.
 */
package com.zenrenix.taxophone.ui.orders_history;

import android.view.View;

import analytics.AnalyticsTracker;

import app.orderhistory2.FiscalOptionsDialog;
import app.orderhistory2.OrderHistoryOptionsDialog;

import base.BaseView;
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback;

import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import evmevio.OrdersHistoryScreen;

public interface OrdersHistoryView extends BaseView{

    void setEventListener(OrdersHistoryListener listener);

    void setupTopBar(TopBarView view, VoidCallback callback);

    void setOrdersFilter(OrdersHistoryScreen ordersFilter);

    OrdersHistoryScreen getOrdersFilter();

    void sendFeedback();

    void showEmptyOrders();

    void setRefreshing(boolean b);

    void clearSearch();

    void showCurrentScreen();

    OrderHistoryOptionsDialog.OrderOptionsListener getOrderOptionsListener();

    boolean isSearchActive();

    AnalyticsTracker getAnalytics();

    void showLoading();

    void hideLoading();

    void attachView(OrdersHistoryDetailsView view);

    void start();

    /**
     * Callbacks the screen raises toward the listener given to setEventListener. getRootView is
     * the only member here that returns a value.
     */
    interface OrdersHistoryListener {
        void showCommentRequestDialog();

        void showOrderOptions(OrdersHistoryItem item);

        void openMainScreen();

        void onHideKeyboard(View view);

        void onShowKeyboard(View view);

        void showFeedbackSending();

        void onClose();

        void onItemAction(OrdersHistoryItem ordersHistoryItem, FiscalOptionsDialog.OptionSelectListener listener);

        void hideFeedbackSending();

        void showFeedbackSendFailure();

        View getRootView();

        void onOpenMediaViewer(String url, boolean isVideo, OrdersHistoryActivity.FinishCallback finishCallback);

        abstract class DefaultImpls {
            // Replaces the arguments whose bits are set in mask with their default values.
            public static void onOpenMediaViewer$default(OrdersHistoryListener listener, String url, boolean isVideo,
                                                         OrdersHistoryActivity.FinishCallback finishCallback,
                                                         int mask, Object superCall) {
                // A non-null superCall throws UnsupportedOperationException before the listener is
                // called.
                if (superCall != null) {
                    throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onOpenMediaViewer");
                }
                // Bit 2 turns isVideo into false and bit 4 turns finishCallback into null, while
                // url is never replaced. So mask 6 calls onOpenMediaViewer(url, false, null).
                listener.onOpenMediaViewer(url, (mask & 2) != 0 ? false : isVideo, (mask & 4) != 0 ? null : finishCallback);
            }
        }
    }
}
