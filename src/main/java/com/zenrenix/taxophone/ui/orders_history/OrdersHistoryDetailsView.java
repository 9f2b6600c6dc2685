/*
 * Declares what an order history details screen must offer: a filterable orders list, per-order
 * state panels, chat, track and map views, comments, ratings, feedback, agreement and transporter
 * info, and snackbars. Presenters hand it Kotlin function objects as click, load and refresh
 * handlers, and read back edited values such as the comment, rating, favorite kind and edited
 * item. The nested DefaultImpls supplies null defaults for optional arguments of setTopBarTitle
 * and showSnackbar, so callers can leave out the subtitle, message or removal handler.
 */
package com.zenrenix.taxophone.ui.orders_history;

import android.view.View;

import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;

import java.util.ArrayList;
import java.util.List;

public interface OrdersHistoryDetailsView {
    String getCommentValue();

    void stopAgreementDownload();

    void hideEmptyHistory();

    void setRefreshHandler(Function0<Unit> refreshHandler);

    void setupTopBar(TopBarView topBarView, VoidCallback callback, String screenTitle);

    /**
     * subtitle can be null when the call comes through DefaultImpls.setTopBarTitle$default.
     */
    void setTopBarTitle(String title, String subtitle);

    void setupStateFilterTabs(Function1<? super Integer, Unit> tabSelectHandler);

    void setupFilterTabs(boolean visible, Function1<? super Integer, Unit> handler);

    void setupOrdersAdapter(Function1<? super Integer, Unit> itemClickHandler);

    void setSendFiles(List<String> files);

    void showOrderChat(OrdersHistoryItem selectedItem);

    void showOrderTrack(OrdersHistoryItem selectedItem);

    /**
     * Every visibility flag and handler for one order arrives in this single call.
     * imageClickHandler takes an Integer, and every other handler here takes no argument.
     */
    void setupItemState(OrdersHistoryItem selectedItem,
                        Function0<Unit> mapClickHandler,
                        Function0<Unit> errorShowHandler,
                        boolean mapVisible,
                        boolean canRepeatOrder,
                        Function0<Unit> mapLoadHandler,
                        Function1<? super Integer, Unit> imageClickHandler,
                        Function0<Unit> repeatClickHandler,
                        Function0<Unit> moreOptionsClickHandler,
                        Function0<Unit> refreshHandler,
                        boolean ratingVisible,
                        boolean commentVisible,
                        boolean agreementVisible,
                        Function0<Unit> agreementLoadHandler,
                        boolean transporterVisible,
                        Function0<Unit> transporterLoadHandler);

    void setFeedbackWasSent(boolean feedbackWasSent);

    /**
     * Shows or hides the progress bar and the white cover independently.
     */
    void setProgressVisible(boolean showProgress, boolean showWhiteFlap);

    void showOrderChatMap(OrdersHistoryItem orderHistoryItem);

    void hideTransporterInfo();

    void setTransporterInfo(String title, String message, View feedbackView);

    void showEmptyHistory();

    int getRatingValue();

    void selectFilter(int rating);

    OrdersHistoryItem getEditedHistoryItem();

    void showOrderComment(OrdersHistoryItem editedHistoryItem);

    void updateCommentTitle();

    void setChatListener(ChatView.ChatListener chatListener);

    boolean isTransporterInfoVisible();

    void dismissSnackbar();

    /**
     * showImageClickHandler takes a String, unlike the no-argument handlers for the comment,
     * feedback and photo link actions.
     */
    void setupItemActions(OrdersHistoryItem selectedItem,
                          Function0<Unit> addCommentClickHandler,
                          Function0<Unit> saveFeedbackClickHandler,
                          Function0<Unit> addPhotoLinkHandler,
                          Function1<? super String, Unit> showImageClickHandler);

    void setFavoriteKind(String kind);

    String getFavoriteKind();

    View getCommentInput();

    /**
     * message and remove can be null when the call comes through
     * DefaultImpls.showSnackbar$default.
     */
    void showSnackbar(String status, String message, Function0<Unit> remove);

    void setOrderItems(ArrayList<OrdersHistoryItem> itemsList);

    /**
     * Static helpers that stand in for default arguments. Callers pass a bit mask, and each bit
     * that is checked turns its matching parameter into null before the interface method is
     * called.
     */
    abstract class DefaultImpls {
        // Replaces the arguments whose bits are set in mask with their default values.
        public static void setTopBarTitle$default(OrdersHistoryDetailsView view, String title, String subtitle,
                                                  int mask, Object superCall) {
            // A non-null superCall throws UnsupportedOperationException, so only direct calls
            // reach the view.
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setTopBarTitle");
            }
            // Only bit value 2, the subtitle, is checked, so title is always passed through. For
            // example, mask 2 calls setTopBarTitle(title, null), and mask 0 passes both values
            // unchanged.
            view.setTopBarTitle(title, (mask & 2) != 0 ? null : subtitle);
        }

        // Replaces the arguments whose bits are set in mask with their default values.
        public static void showSnackbar$default(OrdersHistoryDetailsView view, String status, String message,
                                                Function0<Unit> remove, int mask, Object superCall) {
            // As above, any non-null superCall throws before the view is reached.
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: showSnackbar");
            }
            // Bit 2 nulls message and bit 4 nulls remove, while status is never replaced. For
            // example, mask 6 calls showSnackbar(status, null, null), and mask 4 keeps message but
            // passes a null remove.
            view.showSnackbar(status, (mask & 2) != 0 ? null : message, (mask & 4) != 0 ? null : remove);
        }
    }
}
