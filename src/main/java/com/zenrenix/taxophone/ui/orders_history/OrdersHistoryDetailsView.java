package com.zenrenix.taxophone.ui.orders_history;

import android.view.View;

import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback;

import bi.a_2;
import bi.l_2;

import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;

import java.util.ArrayList;
import java.util.List;

/**
 * Details view for one history order: top bar, filters, item state, feedback and comments.
 */
public interface OrdersHistoryDetailsView {
    String getCommentValue();

    void clearComments();

    void hideFilters();

    void setListView(a_2 listHandler);

    void setupTopBar(TopBarView topBarView, VoidCallback callback, String screenTitle);

    void setTopBarTitle(String title, String subtitle);

    void setupStateFilterTabs(l_2 filterCallback);

    void setupFilterTabs(boolean isDetailsVisible, l_2 tabCallback);

    void setupOrdersAdapter(l_2 itemStateCallback);

    void setOrdersList(List orders);

    void showItemDetails(OrdersHistoryItem selectedItem);

    void setSelectedItem(OrdersHistoryItem selectedItem);

    /**
     * Each callback is paired with a flag that says whether its control is shown or enabled. The
     * order of the arguments must match the implementation exactly, because several neighbouring
     * parameters share the same type.
     */
    void setupItemState(OrdersHistoryItem selectedItem,
                        a_2 repeatCallback,
                        a_2 preOrderCallback,
                        boolean isPreOrderVisible,
                        boolean isFinalState,
                        a_2 detailsCallback,
                        l_2 shareCallback,
                        a_2 callbackMap,
                        a_2 callbackCancel,
                        a_2 favoriteCallback,
                        boolean isFavoriteVisible,
                        boolean isCallButtonVisible,
                        boolean isOrderEnableFeedback,
                        a_2 mediaFilesClickHandler,
                        boolean isMediaFilesAttached,
                        a_2 onOpenCameraClicked);

    /**
     * Records that feedback was sent for the order being edited.
     */
    void setFeedbackWasSent(boolean feedbackWasSent);

    /**
     * isScrollToBottom tells the view whether to scroll down once feedback is enabled.
     */
    void setFeedbackEnabled(boolean isFeedbackEnabled, boolean isScrollToBottom);

    void showFeedbackForm(OrdersHistoryItem orderHistoryItem);

    void hideFeedbackForm();

    void showFeedbackResult(String feedbackText, String feedbackDate, View view);

    void clearFeedback();

    int getRatingValue();

    void setRatingValue(int rating);

    /**
     * The edited item is held by the view and kept apart from the selected item.
     */
    OrdersHistoryItem getEditedHistoryItem();

    void setEditedHistoryItem(OrdersHistoryItem editedHistoryItem);

    void showComments();

    void setChatListener(ChatView.ChatListener chatListener);

    boolean isFeedbackEnabled();

    void hideKeyboard();

    void setupItemActions(OrdersHistoryItem selectedItem,
                          a_2 calculateRouteCallback,
                          a_2 repeatCallback,
                          a_2 fiscalCallback,
                          l_2 tomPackVisibilityCallback);

    void setFavoriteKind(String kind);

    String getFavoriteKind();

    View getSendButton();

    void showSnackbar(String status, String message, a_2 remove);

    void setOrderItems(ArrayList cityState);

    /**
     * Static helpers that fill in default arguments for callers that leave some out.
     */
    abstract class DefaultImpls {
        // Replaces the arguments whose bits are set in mask with their default values.
        public static void setTopBarTitle$default(OrdersHistoryDetailsView view, String title, String subtitle,
                                                  int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setTopBarTitle");
            }
            // Bit 2 replaces subtitle with null. With mask 2, the call is setTopBarTitle(title,
            // null).
            view.setTopBarTitle(title, (mask & 2) != 0 ? null : subtitle);
        }

        // Replaces the arguments whose bits are set in mask with their default values.
        public static void showSnackbar$default(OrdersHistoryDetailsView view, String status, String message,
                                                a_2 remove, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: showSnackbar");
            }
            // Bit 2 replaces message with null and bit 4 replaces remove with null; status is
            // always passed as given. With mask 6, the call is showSnackbar(status, null, null).
            view.showSnackbar(status, (mask & 2) != 0 ? null : message, (mask & 4) != 0 ? null : remove);
        }
    }
}
