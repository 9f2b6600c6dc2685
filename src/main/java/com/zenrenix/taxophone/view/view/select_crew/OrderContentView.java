/*
 * Runs the content of the order screen's bottom sheet. It switches between choosing a crew (swipe
 * pager, list pager, info text, rotating auto-search messages) and the detail and editor panels of
 * a created order. The currentEdit field says which panel is in front. An on...Edit callback sets
 * it, then animateSwap fades the order detail out and the matching editor in. That editor's
 * show... method gives it an order built from OrderController's current one and puts the
 * OrderContentListener host into edit mode. Closing goes through showDetailViewFromEdit, whose
 * fade ends in finishEditing: it writes the editor's order back to OrderController and steps
 * currentEdit to the parent panel. createViews must run before any child view is used, and release
 * drops the child listeners and clears the shared CompositeDisposable.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import appstate.PaymentManager;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import io.reactivex.Flowable;
import app.widget.CrewTypePagerView;
import app.widget.OverScrollContainer;

import app.log.AppLogger;
import app.util3.DateUtils2;
import app.search2.AddressSearchManager;
import app.dialog2.MessageDialog;
import app.order.OrderController;
import analytics.AnalyticsTracker;
import requirements.RequirementsRepository;
import auth.AuthProvider;
import app.crews.SettingsStore;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import org.reactivestreams.Publisher;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.view.PaymentOptionsListView;
import com.zenrenix.taxophone.view.view.main_menu.CrewGroupDetailInfoPagerView;
import com.zenrenix.taxophone.view.view.main_menu.MenuBonusView;
import com.zenrenix.taxophone.view.view.main_menu.MenuComboAddressesView;
import com.zenrenix.taxophone.view.view.main_menu.MenuCommentView;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;
import com.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;
import com.zenrenix.taxophone.view.view.main_menu.PhoneToDialView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import address.model.AddressFocus;
import address.model.BottomSheetState;
import address.model.CrewSortMode;
import address.model.OrderProcessStep;
import address.model.OrderStep;
import android.app.Activity;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import address.model.OrderScreen2;

/**
 * Implements the callback interfaces of its child views, so each child reports taps, edits, swipes
 * and scroll changes straight back to this container. Several of these callbacks have empty bodies
 * and only meet an interface.
 */
public class OrderContentView extends OverScrollContainer implements
        MenuTrackListView.Listener, MenuComboAddressesView.AddressListener, OrderDetailView.OrderDetailListener,
        CrewTypePagerView.CrewGroupListener, MenuSelectRequirementsListView.MenuSelectRequirementsListener,
        MenuCommentView.CommentListener, PhoneToDialView.PhoneToDialListener,
        MenuSelectPreOrderView.MenuSelectPreOrderListener, SelectCrewPagerView.PagerListener, SelectCrewSwipePagerView.SelectionListener,
        PaymentOptionsListView.PaymentListener, MenuBonusView.BonusListener,
        TransporterInfoView.OfferDownloadListener {

    /**
     * Tab positions that onTabSelected compares with equals against the position the tab bar
     * reports. A position other than 0, 1 or 2 leaves crewTab unchanged.
     */
    public static final Integer TAB_NEAREST = 0;
    public static final Integer TAB_MOST_RATED = 1;
    public static final Integer TAB_FAVOURITE = 2;

    /**
     * Format template for the crew-list debug log line. The static block loads it once, and
     * formatCrewListMessage fills it with the tab, the chosen crew and a description of the list.
     */
    private static final String selectCrewInfoTemplate;
    /**
     * Which crew list is active. refreshCrewList and hasCrewListItems map it to the SettingsStore
     * list of the same kind, and any other mode yields no list.
     */
    private CrewSortMode crewTab = CrewSortMode.NEAREST;
    /**
     * Step of the ordering flow, set by the host through setOrderState. updateStateForSelection,
     * onAttached, showCrewsPager and getViewToAlphaAnimation branch on it.
     */
    private OrderProcessStep orderState = OrderProcessStep.SELECTING_AVAILABLE_CREW;
    /**
     * Gate for onDepartureAddressClick. It starts true and nothing in this class changes it.
     */
    private boolean autoDisplayEnabled = true;
    /**
     * True while a map search opened from the address suggestions is up. onMapOpened and
     * onNextStep set it, resumeSuggestedEdit clears it, and the host reads it through
     * isSuggestedActive.
     */
    private boolean suggestedActive;
    /**
     * Set by setOrderUpdatedNow. While it is true, most on...Edit callbacks and showSuggestedEdit
     * ignore the request, so no editor opens over an order that is being sent.
     */
    private boolean orderUpdating;
    /**
     * Set when an editor is closed through its confirm action. finishEditing passes it on as
     * doneClicked, and only setOrderUpdatedNow(false) resets it.
     */
    private boolean updateFlag;
    /**
     * Tells whether the close in progress came from a confirm action. showDetailViewFromEdit reads
     * it to commit the crew group or to skip the payment rollback, then clears it. Confirm
     * callbacks set it again afterwards.
     */
    private boolean doneButtonClicked;

    /**
     * Set when the map search opens and cleared by resumeSuggestedEdit. While it is set,
     * showDetailViewFromEdit only brings back the route list instead of closing the editor.
     */
    private boolean suggestedPending;
    /**
     * Raised by setCrewGroupPending and onSelectionCancelled. updateCreatedOrderCrew consumes it
     * to reset crewAccepted and currentEdit.
     */
    private boolean crewGroupPending;
    /**
     * Raised by markAutoSearchPending. updateAutoSearchViews consumes it to drop currentEdit even
     * when an active order exists.
     */
    private boolean autoSearchPending;
    /**
     * Raised by setCrewPending. showCrewSwipePager and showCrewInfo consume it to drop currentEdit
     * even when an active order exists.
     */
    private boolean crewPending;
    /**
     * Set when the order detail can be opened or a crew is confirmed from the list.
     * updateCreatedOrderCrew clears it when an assigned crew or pending group change arrives while
     * the detail is still closed.
     */
    private boolean crewAccepted;

    /**
     * Raw list last given to the swipe pager. refreshCrewList compares a new list against it
     * before calling setItems again, and updateCreatedOrderCrew replaces it with a one-item list
     * of the assigned or selected crew.
     */
    private List crews;
    /**
     * Address slot the map search is opened for, passed to openMapSearch. It stays null until an
     * address click or the add-stop placeholder sets it.
     */
    @Nullable
    private AddressFocus stopType;
    /**
     * Index of the next auto-search message type. getAutoSearchMessage wraps it to 0, and
     * stopAutoSearchMessages resets it so a restarted rotation begins at the first message.
     */
    private long autoSearchMessageIndex;
    /**
     * Editor remembered by saveCurrentEditView for restoreEditView. When it is null, restore shows
     * the order detail instead.
     */
    private View editView;
    /**
     * Overlay that setLoading shows and hides together with loadProgress.
     */
    private View whiteFlap;
    private ProgressBar loadProgress;

    private ViewGroup rootView;
    private CombinedMessageTimerView messageTimerView;
    private TextView infoMessageView;
    private MessagesPager messagesPager;
    private ComboCrewInfoView comboCrewInfoView;
    private ProgressBar orderUpdateProgress;
    private ProgressBar costLoadProgress;
    private TextView preliminaryCostTextView;
    private SelectCrewPagerView crewsPagerView;
    private SelectCrewSwipePagerView swipePagerView;
    private CrewsPagerPlaceholder crewsPagerPlaceholder;
    private SingleLineViewPlaceholder singleLinePlaceholder;
    private DoubleLineViewPlaceholder doubleLinePlaceholder;
    private OrderDetailView orderDetailView;
    private MenuTrackListView trackListView;
    private MenuComboAddressesView suggestedAddressesView;
    private CrewGroupDetailInfoPagerView crewGroupPagerView;
    private MenuSelectRequirementsListView requirementsView;
    private MenuCommentView commentView;
    private PhoneToDialView phoneView;
    private MenuSelectPreOrderView preOrderView;
    private TransporterInfoView transporterView;
    private FlightNumberView flightNumberView;
    private PaymentOptionsListView paymentOptionsView;
    private MenuBonusView bonusView;
    /**
     * Handler and runnable of the single delayed rollback posted by setPreviousViewHandler. Both
     * are set together and cleared together, so either being non-null means one is pending.
     */
    private Handler handler;
    /**
     * Bottom sheet state behind updateCrewViews, getViewToAlphaAnimation and setAutoSearchText.
     * createViews starts it from the stored collapsed flag, and the host changes it later through
     * setAnimatingContainerState.
     */
    private BottomSheetState animatingState;

    /**
     * Runnable that setPreviousViewHandler posts and cancelPreviousViewHandler removes.
     */
    private Runnable previousViewRunnable;
    /**
     * Becomes true once the user picks or cancels from the list, and is reset on a tab change.
     * While it is true, refreshCrewList does not auto-pick the first crew.
     */
    private boolean listItemSelected;
    /**
     * Non-null while the auto-search message timer is subscribed. It is also the guard that stops
     * startAutoSearchTimer, setAutoSearchText and showNoCrewsOrAutoSearch from starting a second
     * timer.
     */
    private Disposable autoSearchSubscription;
    /**
     * Cached item height; 0 means not measured yet. getItemHeight fills it,
     * getItemHeightForSelection can overwrite it, and resetItemHeight clears it.
     */
    private int itemHeightCache;
    /**
     * Host screen. Every call to it sits behind a null check, so without a host the view still
     * draws but never changes edit mode, footer or header.
     */
    @Nullable
    private OrderContentListener listener;
    /**
     * Holds the Rx subscriptions started here: the auto-search timer and the agreement download.
     * The combo crew info view and the detail view are given it too. release clears it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Only calls the superclass. The layout is inflated later by createViews, and until then every
     * child view field is null.
     */
    public OrderContentView(Context context) {
        super(context);
    }

    /**
     * Done action that finishEditing gives the host for DETAIL and SUGGESTED. It fades the route
     * list out and the order detail in, then finishAddressesEdit stores the route list's order and
     * ends edit mode.
     */
    private void showTrackListAnimated() {
        animateSwap(trackListView, orderDetailView, this::finishAddressesEdit);
    }

    /**
     * Which panel is in front. DETAIL is the order detail, and each other value names one editor.
     * SUGGESTED steps back to ADDRESSES and BONUS to PAYMENTS. A null currentEdit means no edit
     * panel is open, as during crew selection.
     */
    @Keep
    private enum CurrentParamEdit {
        DETAIL,
        ADDRESSES,
        SUGGESTED,
        CREW_GROUP,
        PAYMENTS,
        BONUS,
        REQUIREMENTS,
        COMMENT,
        PHONE,
        ORDER_TIME,
        TRANSPORTER,
        FLIGHT_NUMBER
    }

    /**
     * Argument of showPlaceholder; each value decides which of the three placeholder views stays
     * visible.
     */
    @Keep
    public enum PlaceHoldersType {
        LIST_CHOICE,
        PRE_ORDER,
        AUTO_SEARCH,
        ORDER_STATE
    }

    /**
     * Callbacks to the host screen that owns the sheet. This view reports edit mode, footer,
     * header title, scroll and list state through it, and also asks it whether edits or payment
     * saves are allowed.
     */
    public interface OrderContentListener {
        void setPaymentOptionsAndTitle(PaymentOptionsForEdit options, String title);

        void refreshPaymentsFooter();

        boolean isBusy();

        void saveRequirements(UpdatedOrder order);

        boolean isEditBlocked();

        void onAddressesSelectionClosed();

        void setCrewListVisible(boolean visible);

        void setMapSearchCloseAction(Runnable action);

        void onCrewSelected();

        void setScrollState(boolean scrollEnabled, boolean listEnabled);

        void setCrewGroupsVisible(boolean visible);

        boolean canEditOrder();

        void onSuggestedAddressesShown();

        void onCrewTabChanged(CrewSortMode mode);

        void onAuthorizationRequired(String phone);

        void openMapSearch(AddressFocus focus, UpdatedOrder order, Runnable onClosed);

        void onCrewGroupEditRestored();

        void showSelectedCrew(CrewInfo crew);

        void showAlert();

        void onHeaderClick();

        void setCrewListEnabled(boolean enabled);

        boolean canSavePayments();

        /**
         * The arguments are whether editing continues, the action the host runs on its done
         * control, whether the close was confirmed, and whether payments changed. This class
         * passes showDetailViewFromEdit, showTrackListAnimated or a payments-header lambda as the
         * action.
         */
        void setEditMode(boolean editing, Runnable onDone, boolean doneClicked, boolean paymentChanged);

        void onCrewSelectionFinished();

        void setFooterVisible(boolean visible);

        void expandContainer();

        void expandForCrewGroups();

        void setMainContainerDraggingState(boolean isDraggingState);

        void onCityChanged(CityInfo cityInfo);
    }

    /**
     * The editor currently open. on...Edit methods set it before the fade-in starts, so callbacks
     * arriving during the 150 ms animation already see the new editor. updateEditState moves it to
     * the parent after a close.
     */
    @Nullable
    private CurrentParamEdit currentEdit;

    /**
     * Runs as the end action of the fade back from an editor. It copies that editor's UpdatedOrder
     * into OrderController, tells the host which mode follows, and finally steps currentEdit to
     * the parent panel. An editor whose getUpdatedOrder is null leaves the controller's order as
     * it was.
     */
    private void finishEditing() {
        if (currentEdit != null) {
            switch (currentEdit) {
                case ADDRESSES: {
                    // Only a route list that holds an order writes back; otherwise the case ends
                    // without touching the controller.
                    if (trackListView.getUpdatedOrder() != null) {
                        OrderController.getInstance().setUpdatedOrder(new UpdatedOrder(trackListView.getUpdatedOrder()));
                        // When the controller reports the addresses as changed, the active order
                        // is flagged and its stored track is cleared, so the old route is not
                        // shown against the new points.
                        if (OrderController.getInstance().isFieldChanged(UpdatedOrder.ChangedField.ADDRESSES)) {
                            CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
                            if (createdOrder != null) {
                                createdOrder.setAddressesChanged(true);
                                createdOrder.setTrack(null);
                            }
                        }
                        break;
                    }
                    break;
                }
                case CREW_GROUP:
                    if (crewGroupPagerView.getUpdatedOrder() != null) {
                        OrderController.getInstance().setUpdatedOrder(new UpdatedOrder(crewGroupPagerView.getUpdatedOrder()));
                    }
                    break;
                case REQUIREMENTS: {
                    if (requirementsView.getUpdatedOrder() != null) {
                        // Requirements depend on the crew type, so after storing the order the
                        // repository is refreshed for the order's crew type.
                        UpdatedOrder updatedOrder = requirementsView.getUpdatedOrder();
                        OrderController.getInstance().setUpdatedOrder(updatedOrder);
                        CrewType crewType = updatedOrder.getUsedCrewType();
                        RequirementsRepository.getInstance().refreshRequirements(crewType);
                    }
                    break;
                }
                case COMMENT: {
                    if (commentView.getUpdatedOrder() != null) {
                        final UpdatedOrder updatedOrderIn = commentView.getUpdatedOrder();
                        updatedOrderIn.setComment(commentView.getOrderComment());
                        OrderController.getInstance().setUpdatedOrder(updatedOrderIn);
                    }
                    break;
                }
                case PHONE: {
                    if (phoneView.getUpdatedOrder() != null) {
                        final UpdatedOrder updatedOrderIn = phoneView.getUpdatedOrder();
                        String phoneIn = phoneView.getPhoneNumber();
                        // An empty or null number falls back to the account phone from
                        // AuthProvider. For example, a cleared field "" stores the profile number,
                        // while "+100" is stored as typed.
                        updatedOrderIn.setPhoneToDial(phoneIn != null && !phoneIn.isEmpty() ? phoneIn : AuthProvider.getInstance().getPhoneNumber());
                        OrderController.getInstance().setUpdatedOrder(updatedOrderIn);
                    }
                    break;
                }
                case ORDER_TIME:
                    if (preOrderView.getUpdatedOrder() != null) {
                        OrderController.getInstance().setUpdatedOrder(new UpdatedOrder(preOrderView.getUpdatedOrder()));
                    }
                    break;
                case SUGGESTED: {
                    // SUGGESTED gives its order back to the route list instead of OrderController,
                    // because updateEditState moves it to ADDRESSES and the route list stays the
                    // editor in front.
                    if (trackListView != null && suggestedAddressesView != null) {
                        trackListView.setUpdatedOrder(suggestedAddressesView.getUpdatedOrder());
                        trackListView.setOrderState(OrderController.getInstance().getLastOrderState());
                        trackListView.onAttached();
                    }
                    break;
                }
                case FLIGHT_NUMBER: {
                    if (flightNumberView.getUpdatedOrder() != null) {
                        final UpdatedOrder updatedOrderIn = flightNumberView.getUpdatedOrder();
                        updatedOrderIn.setFlightNumber(flightNumberView.getNewFlightNumber());
                        OrderController.getInstance().setUpdatedOrder(updatedOrderIn);
                    }
                }
                break;
            }
        }

        // Drops an empty stop left by a suggestions edit before the mode change below; it acts
        // only for SUGGESTED.
        removeEmptyDestination();

        if (listener != null) {

            // Closing BONUS goes back to the payments editor instead of the detail. The options
            // worked out in the bonus editor are pushed into the payment list, and the host stays
            // in edit mode with a done action that fades payments back to the detail.
            if (currentEdit == CurrentParamEdit.BONUS) {
                final String editingTitle = getResources().getString(R.string.fragment_referral_code_checked_button);

                PaymentOptionsForEdit options = bonusView.getPaymentOptions();

                // Null bonus options leave the payment list showing what it had.
                if (options != null) {
                    paymentOptionsView.setPaymentOptions(options);
                    paymentOptionsView.onAttached();
                }

                listener.setEditMode(true, () -> {
                    animateToPaymentsHeader(editingTitle);
                }, false, currentEdit == CurrentParamEdit.PAYMENTS);

                listener.setPaymentOptionsAndTitle(paymentOptionsView.getPaymentOptions(), editingTitle);

            } else {
                // Payments are saved only when PaymentManager sees a change and the host allows
                // saving. The options are validated first, then applied.
                boolean paymentChange = false;
                PaymentOptionsForEdit options = null;
                if (currentEdit == CurrentParamEdit.PAYMENTS) {
                    options = paymentOptionsView.getPaymentOptions();

                    paymentChange = PaymentManager.getInstance().isPaymentOptionChanged(options);
                    if (paymentChange && canSavePayments()) {
                        if (options != null) {
                            options.validateOptions();
                        }
                        PaymentManager.getInstance().applyEditState(options);
                    }

                    // Both editors' options are cleared, so the next showPaymentsView or
                    // showBonusView starts again from PaymentManager's options.
                    bonusView.setPaymentOptions(null);
                    paymentOptionsView.setPaymentOptions(null);
                }

                // isCustomEdit is true only for DETAIL and SUGGESTED, so only those keep the host
                // in edit mode, with showTrackListAnimated as the done action. doneClicked is true
                // if either confirm flag is set, and paymentChanged is reported only for a
                // payments close.
                listener.setEditMode(isCustomEdit(), isCustomEdit() ?
                        this::showTrackListAnimated : null, doneButtonClicked || updateFlag,
                        paymentChange && currentEdit == CurrentParamEdit.PAYMENTS);
            }

            // The footer stays only for SUGGESTED and BONUS, whose parents ADDRESSES and PAYMENTS
            // are still editors; any other close hides it.
            listener.setFooterVisible(currentEdit == CurrentParamEdit.SUGGESTED || currentEdit == CurrentParamEdit.BONUS);
            // Must come last, because every check above reads currentEdit as the editor being
            // closed, not as its parent.
            updateEditState();
        }
    }

    /**
     * Crew-list prompts use the normal face, while auto-search, status and suggested-crew texts
     * use bold through setBoldTypeface.
     */
    private void setNormalTypeface() {
        infoMessageView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    }

    /**
     * Done action reached after a bonus close. Once animateToPaymentsHeader has faded payments out
     * and the detail in, changed options are saved when the host allows it. The host is then told
     * about edit mode and footer from currentEdit, and the header gets the payment options with
     * the given title.
     */
    private void applyPaymentsHeader(final String editorTitle) {
        if (listener != null) {
            if (currentEdit == CurrentParamEdit.PAYMENTS) {
                PaymentOptionsForEdit options = paymentOptionsView.getPaymentOptions();
                if (PaymentManager.getInstance().isPaymentOptionChanged(options)) {
                    if (canSavePayments()) {
                        if (options != null) {
                            options.validateOptions();
                        }
                        PaymentManager.getInstance().applyEditState(options);
                    }
                }
            }

            // With currentEdit PAYMENTS, which is where finishEditing leaves a closed BONUS, this
            // ends edit mode, reports a payment change and hides the footer.
            listener.setEditMode(currentEdit == CurrentParamEdit.BONUS,
                    null,
                    false,
                    currentEdit == CurrentParamEdit.PAYMENTS);

            listener.setFooterVisible(currentEdit == CurrentParamEdit.BONUS);
            listener.setPaymentOptionsAndTitle(paymentOptionsView.getPaymentOptions(), editorTitle);
        }
    }

    /**
     * Fades the payments editor out and the order detail in, and applies the payments header only
     * after the fade has finished.
     */
    private void animateToPaymentsHeader(final String editorTitle) {
        animateSwap(paymentOptionsView, orderDetailView, () -> {
            applyPaymentsHeader(editorTitle);
        });
    }

    /**
     * Cancels the rollback posted by setPreviousViewHandler and frees the slot so a new one can be
     * posted. It does nothing when none is pending.
     */
    private void cancelPreviousViewHandler() {
        if (handler != null && previousViewRunnable != null) {
            handler.removeCallbacks(previousViewRunnable);
            handler = null;
            previousViewRunnable = null;
        }
    }

    /**
     * End action of showTrackListAnimated. While ADDRESSES is open and the route list holds an
     * order, that order becomes the controller's. The host then leaves edit mode, and the footer
     * stays visible only when the open editor is not ADDRESSES.
     */
    private void finishAddressesEdit() {
        if (listener != null) {
            if (currentEdit == CurrentParamEdit.ADDRESSES && trackListView != null && trackListView.getUpdatedOrder() != null) {
                UpdatedOrder updatedOrder = trackListView.getUpdatedOrder();
                OrderController.getInstance().setUpdatedOrder(updatedOrder);
            }

            listener.setEditMode(false, null, doneButtonClicked, false);
            // For ADDRESSES this hides the footer; any other current editor keeps it.
            listener.setFooterVisible(currentEdit != CurrentParamEdit.ADDRESSES);
        }
    }

    /**
     * End action of onAddressesEdit's fade. The route list gets a fresh order from the controller
     * and the last server state, the host enters edit mode with showDetailViewFromEdit as done
     * action, and the sheet is expanded and locked against dragging.
     */
    private void showTrackList() {
        if (listener != null) {
            // Scrolling of both the sheet and the host's list is turned off while addresses are
            // edited.
            listener.setScrollState(false, false);
        }

        trackListView.setUpdatedOrder(copyUpdatedOrder());
        trackListView.setOrderState(OrderController.getInstance().getLastOrderState());
        trackListView.onAttached();
        trackListView.setVisibility(VISIBLE);

        UpdatedOrder updatedOrderNow = OrderController.getInstance().getUpdatedOrder();
        if (updatedOrderNow != null) {
            // The controller's arrival selection is reset to -1, the same value
            // showDetailViewFromEdit sets when SUGGESTED closes. onAddressPlaceholderSelected uses
            // a real index for a new stop.
            updatedOrderNow.setSelectedArrivalIndex(-1);
        }

        if (listener != null) {
            listener.setEditMode(true, this::showDetailViewFromEdit, doneButtonClicked, false);
            listener.setFooterVisible(true);

            String editingTitle = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentOptionsAndTitle(null, editingTitle);
            // The sheet is expanded and then made non-draggable, so the route list keeps the full
            // height while it is edited.
            listener.expandContainer();
            listener.setMainContainerDraggingState(false);
        }
    }

    private void setBoldTypeface() {
        infoMessageView.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    }

    /**
     * Acts only when SUGGESTED is the editor being closed. If the controller's order then has an
     * empty destination, the stop at the selected arrival index is removed and the route list
     * redrawn. This covers, for example, a stop added by onAddressPlaceholderSelected that was
     * never filled.
     */
    private void removeEmptyDestination() {
        if (currentEdit != null) {
            if (currentEdit == CurrentParamEdit.SUGGESTED) {
                UpdatedOrder updatedOrder = OrderController.getInstance().getUpdatedOrder();
                if (updatedOrder != null) {
                    AddressBeforeCreating addressCheck = updatedOrder.getDestinationAddress();
                    if (addressCheck != null && addressCheck.isEmptyAddress()) {
                        // Removal uses the selected arrival index, which
                        // onAddressPlaceholderSelected pointed at the newly added stop.
                        updatedOrder.removeDestinationAddressAtIndex(updatedOrder.getSelectedArrivalIndex());
                        trackListView.onAttached();
                    }
                }
            }
        }
    }

    /**
     * End action of showBonusEditAnimated. The bonus editor starts from the payment editor's
     * options, or from PaymentManager's options when those are null, and the host enters edit mode
     * with the bonus options in its header and refreshes the payments footer.
     */
    private void showBonusView() {
        if (bonusView != null) {
            PaymentOptionsForEdit options = null;
            if (paymentOptionsView != null) {
                options = paymentOptionsView.getPaymentOptions();
            }

            bonusView.setPaymentOptions(options == null ? getDefaultPaymentOptions() : options);
            bonusView.onAttached();
            bonusView.setAlpha(1f);
            bonusView.setVisibility(VISIBLE);
        }

        if (paymentOptionsView != null) {
            // Marks payments as not loaded while bonus is in front; showDetailViewFromEdit marks
            // it loaded again when BONUS closes.
            paymentOptionsView.setUserDataLoadComplete(false);
        }

        if (listener != null) {
            listener.setEditMode(true, this::showDetailViewFromEdit, doneButtonClicked, false);
            listener.setFooterVisible(true);
            listener.setCrewListVisible(false);

            String editingTitle = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentOptionsAndTitle(bonusView.getPaymentOptions(), editingTitle);
            listener.expandContainer();
            listener.refreshPaymentsFooter();
        }
    }

    /**
     * Selection and swipe events from the swipe pager come back here, and a tap on a page goes to
     * onViewPagerClick.
     */
    private void setupPagerListeners() {
        swipePagerView.setListener(this);
        swipePagerView.setOnViewPagerClickListener(this::onViewPagerClick);
    }

    /**
     * End action of onPhoneEdit's fade. The phone editor gets an order built from the
     * controller's, and the host enters edit mode with the crew list hidden and the sheet
     * expanded. Comment, flight number and transporter editors are opened the same way.
     */
    private void showPhoneView() {
        phoneView.setUpdatedOrder(copyUpdatedOrder());
        phoneView.onAttached();
        phoneView.setVisibility(VISIBLE);

        if (listener != null) {
            listener.setEditMode(true, this::showDetailViewFromEdit, doneButtonClicked, false);
            listener.setFooterVisible(true);
            listener.setCrewListVisible(false);

            String editingTitle = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentOptionsAndTitle(null, editingTitle);
            listener.expandContainer();
        }
    }

    /**
     * Wraps PaymentManager's current options in an editable PaymentOptionsForEdit. It returns null
     * when PaymentManager has none, and callers pass that null on to the editors.
     */
    private PaymentOptionsForEdit getDefaultPaymentOptions() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options != null) {
            return new PaymentOptionsForEdit(options);
        }
        return null;
    }

    /**
     * End action of onCommentEdit's fade. The comment editor gets an order built from the
     * controller's, and the host enters edit mode with footer on, crew list hidden and the sheet
     * expanded.
     */
    private void showCommentView() {
        commentView.setUpdatedOrder(copyUpdatedOrder());
        commentView.onAttached();
        commentView.setVisibility(VISIBLE);

        if (listener != null) {
            listener.setEditMode(true, this::showDetailViewFromEdit, doneButtonClicked, false);
            listener.setFooterVisible(true);
            listener.setCrewListVisible(false);

            String editingTitle = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentOptionsAndTitle(null, editingTitle);
            listener.expandContainer();
        }
    }

    /**
     * End action of onCrewGroupEdit's fade. Unlike the other editors it keeps the host's crew list
     * visible, titles the header with the group-selection string, and asks the host for the
     * crew-group expansion instead of a plain expand.
     */
    private void showCrewGroupView() {
        UpdatedOrder updatedOrder = copyUpdatedOrder();
        // With no order in the controller, the pager keeps its previous order and selected type
        // but is still refreshed and shown.
        if (updatedOrder != null) {
            crewGroupPagerView.setUpdatedOrder(updatedOrder);
            CrewType usedCrewType = updatedOrder.getUsedCrewType();
            crewGroupPagerView.setSelectedCrewType(usedCrewType);
        }
        crewGroupPagerView.refreshViews();
        crewGroupPagerView.onAttached();
        crewGroupPagerView.setVisibility(VISIBLE);

        if (listener != null) {
            listener.setEditMode(true, this::showDetailViewFromEdit, doneButtonClicked, false);
            listener.setFooterVisible(true);
            listener.setCrewListVisible(true);

            String editingTitle = getResources().getString(R.string.crew_group_list_select_group_button_msg);
            listener.setPaymentOptionsAndTitle(null, editingTitle);
            // The host's crew-group expansion replaces the expandContainer call the other editors
            // make.
            listener.expandForCrewGroups();
        }
    }

    /**
     * True only when an active order exists and already has a crew assigned.
     */
    private boolean hasAssignedCrew() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        return order != null && order.getAssignedCrew() != null;
    }

    /**
     * End action of onFlightNumberEdit's fade; it opens the flight-number editor the same way
     * showPhoneView opens the phone editor.
     */
    private void showFlightNumberView() {

        flightNumberView.setUpdatedOrder(copyUpdatedOrder());
        flightNumberView.onAttached();
        flightNumberView.setVisibility(VISIBLE);

        if (listener != null) {
            listener.setEditMode(true, this::showDetailViewFromEdit, doneButtonClicked, false);
            listener.setFooterVisible(true);
            listener.setCrewListVisible(false);

            String editingTitle = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentOptionsAndTitle(null, editingTitle);
            listener.expandContainer();
        }
    }

    /**
     * End action of onTransporterEdit's fade. Unlike the other editors it shows the controller's
     * active CreatedOrder rather than an UpdatedOrder, and titles the header with a different
     * string.
     */
    private void showTransporterView() {

        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        // A null active order is handed over as is.
        transporterView.setCreatedOrder(order);
        transporterView.onAttached();
        transporterView.setVisibility(VISIBLE);

        if (listener != null) {
            listener.setEditMode(true, this::showDetailViewFromEdit, doneButtonClicked, false);
            listener.setFooterVisible(true);
            listener.setCrewListVisible(false);

            String editingTitle = getResources().getString(R.string.app_error_dialog_btn);
            listener.setPaymentOptionsAndTitle(null, editingTitle);
            listener.expandContainer();
        }
    }

    /**
     * End action of onPaymentEdit's fade. The payment list starts from the bonus editor's options
     * when it has some, so returning from BONUS keeps what was applied there; otherwise it starts
     * from PaymentManager's options. The host gets those options in its header and refreshes the
     * footer.
     */
    private void showPaymentsView() {
        if (paymentOptionsView != null) {
            paymentOptionsView.setActive(true);

            PaymentOptionsForEdit options = null;
            // bonusView's options are cleared by finishEditing after a payments close, so a fresh
            // open normally falls back to the defaults.
            if (bonusView != null) {
                options = bonusView.getPaymentOptions();
            }

            paymentOptionsView.setPaymentOptions(options == null ? getDefaultPaymentOptions() : options);
            paymentOptionsView.onAttached();
            paymentOptionsView.setAlpha(1f);
            paymentOptionsView.setVisibility(VISIBLE);
        }

        if (listener != null) {
            listener.setEditMode(true, this::showDetailViewFromEdit, doneButtonClicked, false);
            listener.setFooterVisible(true);
            listener.setCrewListVisible(false);

            String editingTitle = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentOptionsAndTitle(paymentOptionsView.getPaymentOptions(), editingTitle);
            listener.expandContainer();
            listener.refreshPaymentsFooter();
        }
    }

    static {
        // Read through the application instance when the class is loaded, so that instance must
        // exist before this view class is first touched.
        selectCrewInfoTemplate = TaxophoneApplication.instance().getString(R.string.select_crew_list_view_tab_content_info);
    }

    /**
     * Turns one timer tick into one message. defer calls createAutoSearchMessageSingle per
     * subscription, and flatMap subscribes once per tick, so each tick reads the next message.
     */
    private Flowable createAutoSearchMessageObservable(long pageIndex) {
        return Flowable.defer(this::createAutoSearchMessageSingle);
    }

    /**
     * End action of onTimeEdit's fade. The pre-order editor gets an order built from the
     * controller's, and the host enters edit mode with scrolling disabled; unlike the other
     * editors it does not expand the sheet.
     */
    private void showPreOrderView() {
        preOrderView.setUpdatedOrder(copyUpdatedOrder());
        preOrderView.onAttached();
        preOrderView.setVisibility(VISIBLE);
        if (listener != null) {
            listener.setEditMode(true, this::showDetailViewFromEdit, doneButtonClicked, false);
            listener.setFooterVisible(true);
            listener.setCrewListVisible(false);
            // Sheet and list scrolling are switched off while the time is picked.
            listener.setScrollState(false, false);

            String editingTitle = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentOptionsAndTitle(null, editingTitle);
        }
    }

    /**
     * Fills the debug template with the tab, the chosen crew (possibly null) and AppLogger's
     * description of the list.
     */
    private String formatCrewListMessage(CrewInfo selectCrew, List items) {
        return String.format(selectCrewInfoTemplate, crewTab,
                selectCrew, AppLogger.getInstance().describeList(items));
    }

    /**
     * End action of onRequirementsEdit's fade. The requirements list gets an order built from the
     * controller's and is made active before it redraws; the sheet is not expanded.
     */
    private void showRequirementsView() {
        requirementsView.setUpdatedOrder(copyUpdatedOrder());
        requirementsView.setVisibility(VISIBLE);
        requirementsView.setActive(true);
        requirementsView.onAttached();

        if (listener != null) {
            listener.setEditMode(true, this::showDetailViewFromEdit, doneButtonClicked, false);
            listener.setFooterVisible(true);
            listener.setCrewListVisible(false);

            String editingTitle = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentOptionsAndTitle(null, editingTitle);
        }
    }

    /**
     * End action of showSuggestedEdit. Detail and route list are hidden, the suggestions view
     * takes the route list's own order object, and the host stays out of edit mode while the
     * footer is shown. finishEditing later hands the suggestions order back to the route list.
     */
    private void showSuggestedAddresses() {
        orderDetailView.setVisibility(GONE);
        trackListView.setVisibility(GONE);
        trackListView.onAttached();
        // The route list's order is passed on directly, so the suggestions view and the route list
        // hold the same UpdatedOrder.
        suggestedAddressesView.setUpdatedOrder(trackListView.getUpdatedOrder());
        suggestedAddressesView.onAttached();
        suggestedAddressesView.setVisibility(VISIBLE);

        if (listener != null) {
            // editing is false here, unlike the other editors, but showDetailViewFromEdit is still
            // given as the done action.
            listener.setEditMode(false, this::showDetailViewFromEdit, doneButtonClicked, false);
            listener.setFooterVisible(true);
            listener.onSuggestedAddressesShown();

            String editingTitle = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentOptionsAndTitle(null, editingTitle);
        }
    }

    /**
     * Rollback posted 750 ms after an unconfirmed payments close. It deactivates the list and
     * reloads PaymentManager's options, which discards choices that were not saved.
     */
    private void resetPaymentsView() {
        if (paymentOptionsView != null) {
            paymentOptionsView.setActive(false);
            paymentOptionsView.setPaymentOptions(getDefaultPaymentOptions());
            paymentOptionsView.onAttached();
        }
    }

    /**
     * The interval fires at once and then every 10 s. onBackpressureDrop discards ticks the
     * message chain cannot accept yet, and results reach showMessagesPager on the Android main
     * thread. Errors are only logged.
     */
    private void startAutoSearchTimer() {
        if (autoSearchSubscription == null) {
            // a new auto search message every 10 seconds
            Flowable observable = Flowable.interval(0, 10, TimeUnit.SECONDS)
                    .onBackpressureDrop()
                    .flatMap(this::createAutoSearchMessageObservable)
                    .observeOn(AndroidSchedulers.mainThread());

            // Each message goes to showMessagesPager, which drops it while any edit panel is open.
            Consumer<String> onNext = (text) -> {
                showMessagesPager(text);
            };
            final AppLogger logger = AppLogger.getInstance();
            Consumer<Throwable> onError = (throwable) -> {
                logger.logException(throwable);
            };

            // The subscription is kept so stopAutoSearchMessages can dispose it and so the null
            // check above stays closed.
            autoSearchSubscription = observable.subscribe(onNext, onError);

            // Registering it with disposables lets release stop the timer as well.
            disposables.add(autoSearchSubscription);
        }
    }

    /**
     * Hides only the info text; any message pager or timer stays as it is.
     */
    private void hideInfoMessage() {
        infoMessageView.setVisibility(GONE);
    }

    /**
     * Rollback posted 750 ms after an unconfirmed bonus close. The bonus editor reloads from the
     * payment editor's options, or PaymentManager's when those are null, so an unconfirmed bonus
     * entry is replaced.
     */
    private void refreshBonusOptions() {
        if (bonusView != null) {
            PaymentOptionsForEdit options = null;
            if (paymentOptionsView != null) {
                options = paymentOptionsView.getPaymentOptions();
            }

            bonusView.setPaymentOptions(options == null ? getDefaultPaymentOptions() : options);
            bonusView.onAttached();
        }
    }

    /**
     * Shows the countdown view.
     */
    private void showMessageTimer() {
        messageTimerView.setVisibility(VISIBLE);
        // A running timer is left alone, so repeated calls do not restart the countdown.
        if (!messageTimerView.isTimerRunning()) {
            messageTimerView.startTimer();
        }
    }

    /**
     * Hides every editor plus the cost progress and cost text. The order detail and the crew
     * widgets are left to the caller.
     */
    private void hideAllEditViews() {
        trackListView.setVisibility(GONE);
        suggestedAddressesView.setVisibility(GONE);
        crewGroupPagerView.setVisibility(GONE);
        paymentOptionsView.setVisibility(GONE);
        bonusView.setVisibility(GONE);
        requirementsView.setVisibility(GONE);
        preOrderView.setVisibility(GONE);
        commentView.setVisibility(GONE);
        phoneView.setVisibility(GONE);
        costLoadProgress.setVisibility(GONE);
        preliminaryCostTextView.setVisibility(GONE);
        transporterView.setVisibility(GONE);
        flightNumberView.setVisibility(GONE);
    }

    /**
     * Close action handed to the host by resumeSuggestedEdit. It fades the current editor to its
     * parent and then runs finishEditing, like showDetailViewFromEdit but without that method's
     * per-editor steps.
     */
    private void animateEditTransition() {
        animateSwap(getViewToHide(), getViewToShow(), getFinishClickHandler());
    }

    /**
     * Stops the rotation, hides the message pager and resets the index, so the next start shows
     * the first message again.
     */
    private void stopAutoSearchMessages() {
        if (autoSearchSubscription != null) {
            autoSearchSubscription.dispose();
            autoSearchSubscription = null;
        }

        if (messagesPager != null) {
            messagesPager.stopAutoSearch();
            messagesPager.setVisibility(GONE);
        }

        // Reset after disposing, so a restart begins at message type 0.
        autoSearchMessageIndex = 0;
    }

    /**
     * Passes the comment or phone editor to hideKeyboard while that editor is open, and this
     * container in every other case.
     */
    private void hideEditOverlay() {
        if (currentEdit == CurrentParamEdit.COMMENT) {
            if (commentView != null) {
                hideKeyboard(commentView);
            }

        } else if (currentEdit == CurrentParamEdit.PHONE) {
            if (phoneView != null) {
                hideKeyboard(phoneView);
            }

        } else {
            hideKeyboard(this);
        }
    }

    /**
     * Posted from showNoAvailableCrews, so the layout request runs after the new text and minimum
     * height are set.
     */
    private void relayoutInfoAfterNoCrews() {
        infoMessageView.requestLayout();
    }

    /**
     * Stops the countdown and hides it; it does nothing before findTimerView has run.
     */
    private void hideMessageTimer() {
        if (messageTimerView != null) {
            messageTimerView.stopTimer();
            messageTimerView.setVisibility(GONE);
        }
    }

    /**
     * Hides all three placeholder views at once.
     */
    private void hidePlaceholders() {
        crewsPagerPlaceholder.setVisibility(GONE);
        singleLinePlaceholder.setVisibility(GONE);
        doubleLinePlaceholder.setVisibility(GONE);
    }

    /**
     * Runs the posted rollback; a null callback is skipped.
     */
    private static void runPreviousViewAction(@Nullable final BaseActivity.VoidCallback action) {
        if (action != null) {
            action.call();
        }
    }

    /**
     * Cross-fades two panels over 150 ms. The hidden one ends GONE with its alpha set back to 1,
     * so a later plain setVisibility(VISIBLE) shows it opaque. If either view is null, nothing
     * animates and endAction never runs. For example, with currentEdit DETAIL getViewToHide is
     * null, so showDetailViewFromEdit neither swaps panels nor reaches finishEditing.
     */
    private void animateSwap(View viewToHide, View viewToShow, Runnable endAction) {
        if (viewToHide != null && viewToShow != null) {
            viewToHide.animate()
                    .alpha(0.0f)
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(150)
                    .withEndAction(() -> hideAndResetAlpha(viewToHide))
                    .start();

            // The incoming view starts fully transparent but VISIBLE, so it can fade in while the
            // other view fades out.
            viewToShow.setAlpha(0.0f);
            viewToShow.setVisibility(VISIBLE);
            viewToShow.animate()
                    .alpha(1.0f)
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(150)
                    .withEndAction(endAction)
                    .start();
        }

    }

    private void relayoutInfoAfterOpenList() {
        infoMessageView.requestLayout();
    }

    /**
     * Moves currentEdit to the parent of the editor just closed: SUGGESTED goes to ADDRESSES,
     * BONUS to PAYMENTS, and every other editor to DETAIL.
     */
    private void updateEditState() {
        if (currentEdit != null) {
            switch (currentEdit) {
                case ADDRESSES:
                case CREW_GROUP:
                case PAYMENTS:
                case REQUIREMENTS:
                case COMMENT:
                case PHONE:
                case ORDER_TIME:
                case TRANSPORTER:
                case FLIGHT_NUMBER:
                    currentEdit = CurrentParamEdit.DETAIL;
                    break;
                case SUGGESTED:
                    currentEdit = CurrentParamEdit.ADDRESSES;
                    break;
                case BONUS:
                    currentEdit = CurrentParamEdit.PAYMENTS;
                    break;
            }

        } else {
            // A null edit also becomes DETAIL, so after any close at least the detail panel counts
            // as current.
            currentEdit = CurrentParamEdit.DETAIL;
        }
    }

    private void relayoutInfoAfterSuggested() {
        infoMessageView.requestLayout();
    }

    /**
     * A number that is null or equal to the profile phone stores the profile phone, and any other
     * number is stored as typed, an empty string included. When the phone editor closes,
     * showDetailViewFromEdit then turns an empty number into the profile phone.
     */
    private void applyPhoneToDial() {
        if (phoneView != null) {
            String newPhone = phoneView.getPhoneNumber();
            String profilePhone = AuthProvider.getInstance().getPhoneNumber();

            UpdatedOrder order = OrderController.getInstance().getUpdatedOrder();
            if (order != null) {
                // Only the controller's order is changed; the phone editor's own order is left
                // alone.
                if (newPhone != null && !newPhone.equals(profilePhone)) {
                    order.setPhoneToDial(newPhone);
                } else {
                    order.setPhoneToDial(profilePhone);
                }
            }
        }
    }

    /**
     * Starts the sheet COLLAPSED or EXPANDED from the collapsed flag SettingsStore keeps for the
     * vehicle list.
     */
    private void updateAnimatingContainerState() {
        SettingsStore settings = SettingsStore.getInstance();
        BottomSheetState containerState = settings.isVehicleListCollapsed() ? BottomSheetState.COLLAPSED :
                BottomSheetState.EXPANDED;
        setAnimatingContainerState(containerState);
    }

    /**
     * Shows a message only when currentEdit is null. isCustomEdit rules out DETAIL and SUGGESTED,
     * and isEditingNotDetail rules out every other editor.
     */
    private void showMessagesPager(String text) {
        if (messagesPager != null && !isCustomEdit() && !isEditingNotDetail()) {
            messagesPager.setVisibility(VISIBLE);
            messagesPager.showNextMessage(text);
        }
    }

    /**
     * Maps the sheet state to the crew widget shown. EXPANDED shows the list pager, COLLAPSED the
     * info text, SELECTION the swipe pager when the controller has requirements and the info text
     * otherwise, and STATUS the combo info.
     */
    private void updateCrewViews() {
        if (animatingState == BottomSheetState.EXPANDED) {
            crewsPagerView.setVisibility(VISIBLE);
            swipePagerView.setVisibility(GONE);
            comboCrewInfoView.setVisibility(GONE);
            infoMessageView.setVisibility(GONE);

        } else if (animatingState == BottomSheetState.COLLAPSED) {
            crewsPagerView.setVisibility(GONE);
            swipePagerView.setVisibility(GONE);
            comboCrewInfoView.setVisibility(GONE);
            infoMessageView.setVisibility(VISIBLE);

        } else if (animatingState == BottomSheetState.SELECTION) {
            if (OrderController.getInstance().hasRequirements()) {
                crewsPagerView.setVisibility(GONE);
                swipePagerView.setVisibility(VISIBLE);
                infoMessageView.setVisibility(GONE);
                comboCrewInfoView.setVisibility(GONE);
            } else {
                comboCrewInfoView.setVisibility(GONE);
                crewsPagerView.setVisibility(GONE);
                swipePagerView.setVisibility(GONE);
                infoMessageView.setVisibility(VISIBLE);
                // This SELECTION case, STATUS and any other state return early and keep the
                // placeholders as they are.
                return;
            }
        } else if (animatingState == BottomSheetState.STATUS) {
            crewsPagerView.setVisibility(GONE);
            swipePagerView.setVisibility(GONE);
            infoMessageView.setVisibility(GONE);
            comboCrewInfoView.setVisibility(VISIBLE);
            return;

        } else {
            return;
        }

        // Reached only for EXPANDED, COLLAPSED and SELECTION with requirements.
        hidePlaceholders();
    }

    private void findTimerView() {
        messageTimerView = findViewById(R.id.combined_message_timer_view);

    }

    /**
     * Leaves a faded-out view hidden but at full alpha, ready for a plain visibility switch.
     */
    private static void hideAndResetAlpha(View view) {
        view.setVisibility(GONE);
        view.setAlpha(1.0f);
    }

    /**
     * Hides both crew pagers and leaves the info text and combo info as they are.
     */
    private void hideCrewViews() {
        crewsPagerView.setVisibility(GONE);
        swipePagerView.setVisibility(GONE);
    }

    /**
     * The comment editor reports back here and runs in the mode for an order that already exists.
     */
    private void setupCommentView() {
        if (commentView != null) {
            commentView.setListener(this);
            commentView.setWorkMode(MenuCommentView.CommentMode.CREATED_ORDER);
        }
    }

    /**
     * End action after an order-state change closes an editor: the host's crew list is hidden and
     * edit mode ends, passing the current done flag.
     */
    private void resetEditState() {
        if (listener != null) {
            listener.setCrewListVisible(false);
            listener.setEditMode(false, null, doneButtonClicked, false);
        }
    }

    /**
     * Applies orderState to the crew area. SELECTING_AVAILABLE_CREW stops auto-search and redraws
     * the list in the normal face. ORDER_AUTO_SEARCH and UPDATING_CREATED_ORDER_STATE run their
     * updates and end in the bold face. Any other step, or null, changes nothing.
     */
    private void updateStateForSelection() {
        if (orderState != null) {
            switch (orderState) {
                case SELECTING_AVAILABLE_CREW: {
                    stopAutoSearchMessages();
                    hideMessageTimer();
                    refreshCrewList();
                    setNormalTypeface();
                    return;
                }
                case ORDER_AUTO_SEARCH: {
                    updateAutoSearchViews();
                    setAutoSearchText(true);
                    break;
                }
                case UPDATING_CREATED_ORDER_STATE: {
                    stopAutoSearchMessages();
                    hideMessageTimer();
                    hideInfoMessage();
                    updateCreatedOrderCrew();
                    break;
                }
                default: {
                    return;
                }
            }

            // Reached only from the auto-search and order-updating cases; the other cases return
            // first.
            setBoldTypeface();
        }
    }

    /**
     * The crew-group pager runs in order-edit mode and reports back here.
     */
    private void setupCrewGroupView() {
        if (crewGroupPagerView != null) {
            crewGroupPagerView.setListener(this);
            crewGroupPagerView.setWorkMode(CrewGroupDetailInfoPagerView.WorkMode.ORDER_EDIT);

            // The tab indicator is attached only when the context is a SelectCrewActivity; under
            // another host the pager runs without one.
            if ((getContext() instanceof SelectCrewActivity)) {
                SelectCrewActivity activity = (SelectCrewActivity) getContext();
                crewGroupPagerView.setIndicator(activity.getTabLayout());
            }

        }
    }

    /**
     * Auto-search view update: it may drop the open editor, hides placeholders once an order
     * exists, and always hides both crew pagers.
     */
    private void updateAutoSearchViews() {
        // With no active order, or a pending auto-search flag, the flag is consumed and any open
        // editor is forgotten; this needs a host.
        if (listener != null && (OrderController.getInstance().getActiveOrder() == null || autoSearchPending)) {
            autoSearchPending = false;
            currentEdit = null;
        }

        // Placeholders are kept while no order has been created yet.
        if (OrderController.getInstance().getActiveOrder() != null) {
            hidePlaceholders();
        }

        hideCrewViews();
    }

    private void findMessagesPager() {
        messagesPager = findViewById(R.id.messages_pager);
    }

    private void setupOrderDetailView() {
        orderDetailView.setListener(this);
    }

    /**
     * Rebuilds the swipe pager for the active tab. It chooses which crew is selected in
     * OrderController, tells the host which crew to show, and enables the list.
     */
    private void refreshCrewList() {
        OrderController controller = OrderController.getInstance();
        SettingsStore settingsStore = SettingsStore.getInstance();
        CrewInfo selectCrew = controller.getSelectedCrew();
        List items;
        // A crew on the uncreated order makes the swipe pager visible before the list is chosen;
        // updateCrewViews at the end may hide it again.
        if (hasSelectedCrew()) {
            swipePagerView.setVisibility(VISIBLE);
        }

        comboCrewInfoView.setVisibility(GONE);
        // Each tab maps to a SettingsStore list. An unknown tab gives null, which empties the
        // pager below.
        if (crewTab.equals(CrewSortMode.NEAREST)) {
            items = settingsStore.getCrewsSortedByDistance();

        } else if (crewTab.equals(CrewSortMode.MOST_RATED)) {
            items = settingsStore.getRatedCrews();

        } else if (crewTab.equals(CrewSortMode.FAVOURITE)) {
            items = settingsStore.getFavoriteCrews();

        } else {
            items = null;
        }

        // Auto-picks the first crew only if the user has not picked one, the list is non-empty,
        // and either the controller reports the chosen crew unavailable or the last state is
        // driver_refused. For example, list [A, B] after driver_refused picks A. In every other
        // case the controller's selection is cleared.
        if ((!listItemSelected && items != null && !items.isEmpty() && controller.isCrewUnavailableError()) ||
                (!listItemSelected && controller.getLastOrderState() != null &&
                        controller.getLastOrderState().equals("driver_refused") && items != null && !items.isEmpty())) {
            selectCrew = (CrewInfo) items.get(0);

            // A first crew that has already refused is not stored in the controller, but
            // selectCrew still names it for the logging and display below.
            if (!controller.isCrewRefused(selectCrew)) {
                controller.setSelectedCrew(selectCrew);
            }

        } else {
            controller.setSelectedCrew(null);
        }

        // selectCrew here is either the auto-picked crew or the one the controller held before
        // this call.
        AppLogger.getInstance().debug(OrderContentView.class, formatCrewListMessage(selectCrew, items));
        // When the chosen crew is not in the previous list, the host shows it if that list had
        // items and shows no crew if the list was empty.
        if (crews != null && selectCrew != null) {
            if (!settingsStore.containsCrew(crews, selectCrew)) {
                if (!crews.isEmpty()) {
                    if (listener != null) {
                        listener.showSelectedCrew(selectCrew);
                    }
                } else {
                    if (listener != null) {
                        listener.showSelectedCrew(null);
                    }
                }
            }
        }

        // A list that differs from the previous one replaces the pager items and clears the
        // controller's selection. A null list empties the pager and the host's crew display.
        if (items != null) {
            if (!settingsStore.sameCrews(crews, items)) {
                swipePagerView.setItems(items);
                controller.setSelectedCrew(null);
            }
        } else {
            crews = null;
            swipePagerView.setItems(null);
            if (listener != null) {
                listener.showSelectedCrew(null);
            }
        }

        // Keeps the pager on the chosen crew. With nothing selected in the pager, the items are
        // set again if the crew is in the list. Otherwise the pager moves to it when the ids
        // differ, and the host is told.
        if (selectCrew != null) {
            if (swipePagerView.getSelectedItem() == null) {
                if (settingsStore.indexOfCrew(items, selectCrew) != null) {
                    swipePagerView.setItems(items);
                }
            } else {
                if (swipePagerView.getSelectedItem().getId() != selectCrew.getId()) {
                    swipePagerView.setSelectedItem(selectCrew);
                }

                if (listener != null) {
                    listener.showSelectedCrew(selectCrew);
                }
            }
        }

        // Stored last, so every comparison above saw the previous list.
        crews = items;
        // Enables the host's list, then sets pager visibility from the sheet state.
        setCrewListEnabled(true);
        updateCrewViews();
    }

    private void setupPhoneView() {
        if (phoneView != null) {
            phoneView.setListener(this);
            phoneView.setWorkMode(MenuCommentView.CommentMode.CREATED_ORDER);
        }
    }

    /**
     * Status view for a created order. The assigned crew, or else the controller's selected crew,
     * becomes the only pager item and fills the combo info. The crew list is enabled only while
     * the detail can be opened.
     */
    private void updateCreatedOrderCrew() {
        OrderController controller = OrderController.getInstance();
        CreatedOrder createdOrder = controller.getActiveOrder();
        CrewInfo crewInfo;
        if (createdOrder != null && createdOrder.getAssignedCrew() != null) {
            crewInfo = createdOrder.getAssignedCrew();

        } else {
            crewInfo = null;
        }

        // Read before any update, so it is the selection as it stood when the order state arrived.
        CrewInfo selectCrew = controller.getSelectedCrew();
        if (crewInfo != null) {
            crews = new ArrayList();
            crews.add(crewInfo);
            // An assigned crew overrides whatever the controller had selected.
            controller.setSelectedCrew(crewInfo);
            comboCrewInfoView.setContent(createdOrder);
            crewsPagerPlaceholder.setVisibility(GONE);
            singleLinePlaceholder.setVisibility(GONE);
            doubleLinePlaceholder.setVisibility(GONE);
            comboCrewInfoView.onAttached();

            if (listener != null && !listener.isEditBlocked() && currentEdit == null) {
                if (comboCrewInfoView != null) {
                    comboCrewInfoView.setVisibility(VISIBLE);
                }
            }

            if (currentEdit == null && comboCrewInfoView != null) {
                comboCrewInfoView.setVisibility(VISIBLE);
                if (comboCrewInfoView.getAlpha() != 1.0f) {
                    comboCrewInfoView.setAlpha(1.0f);
                }
            }
        } else if (selectCrew != null) {
            crews = new ArrayList();
            crews.add(selectCrew);
            // A selected crew is also written into an active order that has no crew assigned yet.
            if (createdOrder != null && createdOrder.getAssignedCrew() == null) {
                createdOrder.setAssignedCrew(selectCrew);
            }

            comboCrewInfoView.setContent(createdOrder);
            comboCrewInfoView.onAttached();
            if (currentEdit == null) {
                comboCrewInfoView.setVisibility(VISIBLE);
            }
        }

        // An empty or null crews list leaves the pager's items unchanged.
        if (crews != null && !crews.isEmpty()) {
            swipePagerView.setItems(crews);
        }

        // crewAccepted is only set here, never cleared; the reset happens in the branch at the
        // end.
        if (OrderController.getInstance().canOpenOrderDetail()) {
            crewAccepted = true;
        }

        setCrewListEnabled(OrderController.getInstance().canOpenOrderDetail());
        swipePagerView.setVisibility(GONE);
        // When the host blocks edits, the info text and the one-line placeholder show in place of
        // the hidden pager.
        if (listener != null && !listener.isEditBlocked()) {
            infoMessageView.setVisibility(GONE);
        } else {
            singleLinePlaceholder.setVisibility(VISIBLE);
            infoMessageView.setVisibility(VISIBLE);
        }

        crewsPagerView.setVisibility(GONE);
        hideCrewViews();
        // While the detail cannot open yet and some crew exists, an assigned crew or a pending
        // group change clears crewAccepted, crewGroupPending and the open editor.
        if (!OrderController.getInstance().canOpenOrderDetail()) {
            if (crewInfo != null || selectCrew != null) {
                if (listener != null) {
                    if (hasAssignedCrew() || crewGroupPending) {
                        crewAccepted = false;
                        crewGroupPending = false;
                        currentEdit = null;
                    }
                }
            }
        }
    }

    /**
     * The pre-order editor reports back here, uses the created-order mode of the comment editor,
     * and applies its layout once during setup.
     */
    private void setupPreOrderView() {
        if (preOrderView != null) {
            preOrderView.setListener(this);
            preOrderView.setWorkMode(MenuCommentView.CommentMode.CREATED_ORDER);
            preOrderView.applyLayout();
        }
    }

    /**
     * Reacts to the active order's server state while the crew group, requirements, comment, time
     * or phone editor is open by fading that editor back to the detail. currentEdit itself is not
     * changed here. Addresses, payments, bonus and other editors stay open, as do states not
     * listed.
     */
    private void updateOrderStateViews() {
        CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
        if (createdOrder != null) {
            String orderState = createdOrder.getState();
            if (orderState != null && !orderState.isEmpty()) {
                switch (orderState) {
                    case "client_inside":
                    case "waiting_confirm":
                    case "driver_refused": {
                        if (currentEdit == CurrentParamEdit.CREW_GROUP ||
                                currentEdit == CurrentParamEdit.REQUIREMENTS ||
                                currentEdit == CurrentParamEdit.COMMENT ||
                                currentEdit == CurrentParamEdit.ORDER_TIME ||
                                currentEdit == CurrentParamEdit.PHONE) {
                            // client_inside, waiting_confirm and driver_refused also take the host
                            // out of edit mode once the fade ends.
                            animateSwap(getViewToHide(), orderDetailView, this::resetEditState);
                        }
                        break;
                    }
                    case "crew_assigned":
                    case "crew_at_place": {
                        if (currentEdit == CurrentParamEdit.CREW_GROUP ||
                                currentEdit == CurrentParamEdit.REQUIREMENTS ||
                                currentEdit == CurrentParamEdit.COMMENT ||
                                currentEdit == CurrentParamEdit.ORDER_TIME ||
                                currentEdit == CurrentParamEdit.PHONE) {
                            // crew_assigned and crew_at_place only swap the panels and leave the
                            // host's edit mode as it is.
                            animateSwap(getViewToHide(), orderDetailView, null);
                        }
                        break;
                    }
                    // Any other state leaves the open editor in place.
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The requirements list reports back here, works on a created order and is filled with an
     * order built from the controller's at setup time.
     */
    private void setupRequirementsView() {
        if (requirementsView != null) {
            requirementsView.setListener(this);
            requirementsView.setWorkMode(MenuSelectRequirementsListView.WorkMode.CREATED_ORDER);
            requirementsView.setUpdatedOrder(copyUpdatedOrder());
            requirementsView.onAttached();
        }
    }

    /**
     * Suggestions start hidden, in order-edit mode and showing departures; refreshSavedAddresses
     * is given false.
     */
    private void setupSuggestedAddresses() {
        suggestedAddressesView.setListener(this);
        suggestedAddressesView.setVisibility(GONE);
        suggestedAddressesView.setWorkMode(MenuComboAddressesView.WorkMode.ORDER_EDIT);
        suggestedAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        suggestedAddressesView.refreshSavedAddresses(false);
    }

    /**
     * The route list reports back here, shows a created order and starts hidden.
     */
    private void setupTrackList() {
        trackListView.setListener(this);
        trackListView.setDisplayType(MenuTrackListView.DisplayType.CREATED_ORDER);
        trackListView.setVisibility(View.GONE);
    }

    /**
     * Binds every child view from the inflated layout. Later methods use these fields without null
     * checks, so the layout must contain all these ids.
     */
    private void findViews() {
        rootView = findViewById(R.id.root_view);
        crewsPagerPlaceholder = findViewById(R.id.crews_pager_placeholder);
        singleLinePlaceholder = findViewById(R.id.single_line_placeholder);
        doubleLinePlaceholder = findViewById(R.id.double_line_placeholder);
        swipePagerView = findViewById(R.id.horizontal_swipe_stack_view);
        comboCrewInfoView = findViewById(R.id.available_crews_info_view);
        // The combo info and detail views are given the shared CompositeDisposable, so release
        // also ends their subscriptions.
        comboCrewInfoView.setCrewInfoCallback(disposables);
        infoMessageView = findViewById(R.id.info_message);
        orderUpdateProgress = findViewById(R.id.order_update_progress);
        orderUpdateProgress.setVisibility(GONE);
        costLoadProgress = findViewById(R.id.cost_load_progress);
        costLoadProgress.setVisibility(GONE);
        preliminaryCostTextView = findViewById(R.id.preliminary_cost_value_text_view);
        // INVISIBLE rather than GONE, so the cost slot keeps its space before a price arrives.
        preliminaryCostTextView.setVisibility(INVISIBLE);
        crewsPagerView = findViewById(R.id.available_crews_pager_view);
        crewsPagerView.setListener(this);
        orderDetailView = findViewById(R.id.order_detail_view);
        orderDetailView.setDisposable(disposables);
        trackListView = findViewById(R.id.menu_track_list_view);
        suggestedAddressesView = findViewById(R.id.suggested_addresses_view);
        crewGroupPagerView = findViewById(R.id.crew_groups_pager_view);
        paymentOptionsView = findViewById(R.id.payments_view);
        paymentOptionsView.setListener(this);
        paymentOptionsView.setViewState(OrderScreen2.ORDER_EDIT);
        bonusView = findViewById(R.id.bonus_view);
        bonusView.setDisplayMode(MenuBonusView.DisplayMode.EDIT_ORDER);
        bonusView.setListener(this);
        requirementsView = findViewById(R.id.requirements_view);
        commentView = findViewById(R.id.comment_view);
        phoneView = findViewById(R.id.phone_view);
        preOrderView = findViewById(R.id.pre_order_view);
        transporterView = findViewById(R.id.transporter_view);
        transporterView.setListener(this);
        flightNumberView = findViewById(R.id.flight_number_view);

        whiteFlap = findViewById(R.id.white_flap);
        loadProgress = findViewById(R.id.load_progress);
    }

    /**
     * Must be called once after construction and before any other method. It inflates the layout
     * into this container, then binds and configures the children.
     */
    public void createViews() {
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_order_content_view, this, true);

        findViews();
        setupOrderDetailView();
        // Sets animatingState before any redraw reads it.
        updateAnimatingContainerState();
        setupPagerListeners();
        setupTrackList();
        setupSuggestedAddresses();
        setupCrewGroupView();
        setupRequirementsView();
        setupCommentView();
        setupPhoneView();
        setupPreOrderView();
        findMessagesPager();
        findTimerView();
    }

    /**
     * Uses the same tab-to-list mapping as refreshCrewList and is true only for a non-null,
     * non-empty list.
     */
    private boolean hasCrewListItems() {
        SettingsStore settingsStore = SettingsStore.getInstance();
        List items;
        if (crewTab.equals(CrewSortMode.NEAREST)) {
            items = settingsStore.getCrewsSortedByDistance();
        } else if (crewTab.equals(CrewSortMode.MOST_RATED)) {
            items = settingsStore.getRatedCrews();
        } else if (crewTab.equals(CrewSortMode.FAVOURITE)) {
            items = settingsStore.getFavoriteCrews();
        } else {
            items = null;
        }
        return items != null && !items.isEmpty();
    }

    /**
     * True only for DETAIL and SUGGESTED; null gives false.
     */
    private boolean isCustomEdit() {
        return currentEdit != null &&
                currentEdit != CurrentParamEdit.ADDRESSES &&
                currentEdit != CurrentParamEdit.CREW_GROUP &&
                currentEdit != CurrentParamEdit.PAYMENTS &&
                currentEdit != CurrentParamEdit.BONUS &&
                currentEdit != CurrentParamEdit.REQUIREMENTS &&
                currentEdit != CurrentParamEdit.COMMENT &&
                currentEdit != CurrentParamEdit.PHONE &&
                currentEdit != CurrentParamEdit.ORDER_TIME &&
                currentEdit != CurrentParamEdit.TRANSPORTER &&
                currentEdit != CurrentParamEdit.FLIGHT_NUMBER;
    }

    /**
     * Runs when the map search closes. The suggestions are refreshed and hidden, ADDRESSES becomes
     * the editor with the route list back in front, and the host's next map close will run
     * animateEditTransition. Without a host nothing happens and suggestedPending stays set.
     */
    private void resumeSuggestedEdit() {
        if (listener != null) {
            // Registered before the views change, so the host already has the new close action
            // when it reacts.
            listener.setMapSearchCloseAction(this::animateEditTransition);
            suggestedActive = false;
            if (suggestedAddressesView != null) {
                suggestedAddressesView.onAttached();
                suggestedAddressesView.setVisibility(GONE);
                currentEdit = CurrentParamEdit.ADDRESSES;
            }

            if (trackListView != null) {
                trackListView.setVisibility(VISIBLE);
                trackListView.onAttached();
            }

            suggestedPending = false;
        }
    }

    /**
     * False without a host, so payment changes are never applied then.
     */
    private boolean canSavePayments() {
        return listener != null && listener.canSavePayments();
    }

    /**
     * Logs the on_crew_swipe analytics event with an empty bundle; onTabSelected calls it.
     */
    private void logCrewSwipe() {
        AnalyticsTracker.getInstance().logEvent("on_crew_swipe", new Bundle());
    }

    private void logCrewSelectFromList() {
        AnalyticsTracker.getInstance().logEvent("on_crew_select_from_list", new Bundle());
    }

    /**
     * A tap on the swipe pager confirms the crew shown. It stores the crew, marks it confirmed in
     * SettingsStore, redraws, tells the host selection is finished and records the analytics
     * source by_crew_info.
     */
    private void onViewPagerClick(ViewPager v) {
        if (swipePagerView != null) {
            CrewInfo crewInfo = swipePagerView.getSelectedItem();

            OrderController orderController = OrderController.getInstance();
            SettingsStore settingsStore = SettingsStore.getInstance();
            final AnalyticsTracker tracker = AnalyticsTracker.getInstance();

            // Requires a crew in the pager, selection being allowed (no active order, or one in
            // driver_refused), and a crew that has not refused.
            if (crewInfo != null && hasCrewSelectionAllowed() && !orderController.isCrewRefused(crewInfo)) {
                orderController.clearGuid();
                orderController.setSelectedCrew(crewInfo);
                settingsStore.setCrewConfirmed(true);

                // onAttached redraws with the new selection before the host is told.
                this.onAttached();

                if (listener != null) {
                    listener.onCrewSelectionFinished();
                }

                tracker.setCrewSelectSource("by_crew_info");
                tracker.trackCrewSelected();
            }

        }
    }

    /**
     * Defers the read to getAutoSearchMessage until subscription.
     */
    private Publisher createAutoSearchMessageSingle() {
        return Flowable.fromCallable(() -> getAutoSearchMessage());
    }

    /**
     * Cycles through every MessageType in order. With three types, for example, the reads go 0, 1,
     * 2, and the fourth tick wraps to 0. The wrap is checked before reading, so the index can rest
     * at the count between ticks.
     */
    private String getAutoSearchMessage() {
        // Compares against the number of enum values; the index never goes past it.
        if (autoSearchMessageIndex == MessagesPager.MessageType.values().length) {
            autoSearchMessageIndex = 0;
        }

        String message = messagesPager.getMessageText(MessagesPager.MessageType.fromInt((int) autoSearchMessageIndex));
        autoSearchMessageIndex++;
        return message;
    }

    /**
     * String resource for the first auto-search text, shown before the message rotation begins.
     */
    private int getAutoSearchText() {
        return R.string.order_list_state_auto_search;
    }

    /**
     * Sets the no-crews text in the normal face and a taller minimum height; visibility is left to
     * the caller.
     */
    public void showNoAvailableCrews() {
        if (infoMessageView != null) {
            setNormalTypeface();
            infoMessageView.setText(R.string.available_crews_no_available_crews);
            infoMessageView.setMinHeight((int) getResources().getDimension(R.dimen.long_map_padding));
            // The layout request is posted so it runs after the text and height changes.
            infoMessageView.post(this::relayoutInfoAfterNoCrews);
        }
    }

    /**
     * Maps currentEdit to its editor view. Before the detail can be opened, or with nothing open,
     * the order detail is returned.
     */
    private View getCurrentEditView() {
        if (currentEdit != null && OrderController.getInstance().canOpenOrderDetail()) {
            switch (currentEdit) {
                case ADDRESSES:
                    return trackListView;
                case CREW_GROUP:
                    return crewGroupPagerView;
                case PAYMENTS:
                    return paymentOptionsView;
                case REQUIREMENTS:
                    return requirementsView;
                case COMMENT:
                    return commentView;
                case PHONE:
                    return phoneView;
                case ORDER_TIME:
                    return preOrderView;
                case TRANSPORTER:
                    return transporterView;
                case FLIGHT_NUMBER:
                    return flightNumberView;
                case SUGGESTED:
                    return suggestedAddressesView;
                case BONUS:
                    return bonusView;
                case DETAIL:
                default:
                    return orderDetailView;
            }
        }

        return orderDetailView;
    }

    /**
     * Close step run when a fade back from an editor ends.
     */
    private Runnable getFinishClickHandler() {
        return this::finishEditing;
    }

    /**
     * The editor to fade out. DETAIL and null give null, which makes animateSwap do nothing.
     */
    private View getViewToHide() {
        if (currentEdit != null) {
            switch (currentEdit) {
                case ADDRESSES:
                    return trackListView;
                case CREW_GROUP:
                    return crewGroupPagerView;
                case PAYMENTS:
                    return paymentOptionsView;
                case REQUIREMENTS:
                    return requirementsView;
                case COMMENT:
                    return commentView;
                case PHONE:
                    return phoneView;
                case ORDER_TIME:
                    return preOrderView;
                case TRANSPORTER:
                    return transporterView;
                case FLIGHT_NUMBER:
                    return flightNumberView;
                case SUGGESTED:
                    return suggestedAddressesView;
                case BONUS:
                    return bonusView;
            }
        }

        return null;
    }

    /**
     * The parent panel to fade in: SUGGESTED goes back to the route list, BONUS to payments, and
     * everything else, null included, to the detail.
     */
    private View getViewToShow() {
        if (currentEdit != null) {
            switch (currentEdit) {
                case ADDRESSES:
                case CREW_GROUP:
                case PAYMENTS:
                case REQUIREMENTS:
                case COMMENT:
                case PHONE:
                case ORDER_TIME:
                case TRANSPORTER:
                case FLIGHT_NUMBER:
                    return orderDetailView;
                case SUGGESTED:
                    return trackListView;
                case BONUS:
                    return paymentOptionsView;
            }
        }

        return orderDetailView;
    }

    /**
     * Sets the info text for an order waiting on a crew. It acts only when isVersionOk is false
     * and the text view exists, and needs an active order unless it is called from a broadcast.
     */
    private void setAutoSearchText(boolean fromBroadcast) {
        if (!OrderController.getInstance().isVersionOk() && infoMessageView != null) {
            CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
            UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();

            // fromBroadcast lets the text update before the created order is known.
            if (activeOrder != null || fromBroadcast) {
                if ((activeOrder != null && activeOrder.isPrior()) || (uncreatedOrder != null && uncreatedOrder.isPrior())) {
                    String preOrderMessage = getContext().getString(R.string.pre_order_accepted_message, DateUtils2.formatCreatedOrderTime(activeOrder, true));
                    infoMessageView.setText(preOrderMessage);
                    infoMessageView.setLines(2);
                    infoMessageView.setMinHeight((int) getResources().getDimension(R.dimen.animated_pager_view_height));
                    infoMessageView.setVisibility(VISIBLE);
                    stopAutoSearchMessages();
                    hideMessageTimer();
                } else if (isBusy()) {
                    infoMessageView.setText((CharSequence) null);
                    infoMessageView.setLines(2);
                    infoMessageView.setMinHeight((int) getResources().getDimension(R.dimen.animated_pager_view_height));
                    infoMessageView.setVisibility(VISIBLE);
                    singleLinePlaceholder.setVisibility(GONE);
                    doubleLinePlaceholder.setVisibility(GONE);
                    stopAutoSearchMessages();
                    showMessageTimer();
                } else {
                    hideMessageTimer();
                    if (OrderController.getInstance().isSuggestedCrewOk()) {
                        // With isSuggestedCrewOk, the suggested-crew message is shown unless the
                        // sheet is expanded.
                        if (animatingState != BottomSheetState.EXPANDED) {
                            showSuggestedCrewMessage();
                        }
                    } else {
                        // The first text and the timer are set only when no timer runs, so
                        // repeated calls do not restart the rotation.
                        if (autoSearchSubscription == null) {
                            infoMessageView.setText(getAutoSearchText());
                            startAutoSearchTimer();
                        }

                        // The auto-search text uses one line, unlike the two-line pre-order and
                        // busy texts.
                        infoMessageView.setLines(1);
                        infoMessageView.setMinHeight((int) getResources().getDimension(R.dimen.animated_pager_view_height));
                        infoMessageView.setVisibility(VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Posts the callback 750 ms later, well after the 150 ms fade, so the rollback reloads an
     * editor that is already hidden. new Handler() uses the calling thread's Looper.
     */
    private void setPreviousViewHandler(@Nullable final BaseActivity.VoidCallback callback) {
        // Only one rollback can be pending; a second request is dropped until
        // cancelPreviousViewHandler frees the slot.
        if (handler == null && previousViewRunnable == null) {
            handler = new Handler();
            previousViewRunnable = () -> runPreviousViewAction(callback);
            // Wrapped in runPreviousViewAction, so a null callback is a no-op when the handler
            // fires.
            handler.postDelayed(previousViewRunnable, 750);
        }
    }

    /**
     * Measures the message pager during auto-search while it is visible, and the info text
     * otherwise.
     */
    public int getInfoTextHeight() {
        View view = orderState == OrderProcessStep.ORDER_AUTO_SEARCH && messagesPager.getVisibility() == VISIBLE ?
                messagesPager : infoMessageView;

        return ViewAnimationUtils.measureHeight(view);
    }

    /**
     * Redraws the order detail once the finish screen has changed.
     */
    @Override
    public void onFinishScreenChanged() {
        if (orderDetailView != null) {
            orderDetailView.updateView();
        }
    }

    /**
     * Measured once and then cached. The list pager's item height is used if positive, otherwise
     * the combo info's measured height. A 0 result is stored as 0 and measured again on the next
     * call.
     */
    public int getItemHeight() {
        if (itemHeightCache == 0) {
            if (crewsPagerView != null) {
                itemHeightCache = crewsPagerView.getItemHeight();
                if (itemHeightCache > 0) {
                    return itemHeightCache;
                }
            }

            if (comboCrewInfoView != null) {
                itemHeightCache = ViewAnimationUtils.measureHeight(comboCrewInfoView);
            }
        }

        return itemHeightCache;
    }

    /**
     * The larger of the combo info's measured and inner heights. The photo size plus two small
     * margins are added when isDriverPhotoShown is true. For example, 120 px with an 80 px photo
     * and 8 px margins gives 216.
     */
    public int getItemHeightForAnimation() {
        int height = Math.max(ViewAnimationUtils.measureHeight(comboCrewInfoView),
                comboCrewInfoView.getInnerHeight());

        if (isDriverPhotoShown()) {
            height += (int) getResources().getDimension(R.dimen.driver_photo_size) +
                    (int) getResources().getDimension(R.dimen.small_margin) +
                    (int) getResources().getDimension(R.dimen.small_margin);
        }

        return height;
    }

    /**
     * After a driver refusal, returns the swipe pager's height if the tab has crews, otherwise the
     * info text's height, which also overwrites itemHeightCache. In any other case it returns the
     * combo info height minus its state row.
     */
    public int getItemHeightForSelection() {
        if (OrderController.getInstance().isDriverRefused()) {
            // The pager height is measured once from a new CrewInfoView and kept in the pager; 0
            // means not measured yet.
            if (swipePagerView.getOriginalHeight() == 0) {
                CrewInfoView crewInfoView = new CrewInfoView(getContext());
                int height = ViewAnimationUtils.measureHeight(crewInfoView);
                swipePagerView.setOriginalHeight(height);
            }

            if (hasCrewListItems()) {
                return swipePagerView.getOriginalHeight();
            }

            itemHeightCache = ViewAnimationUtils.measureHeight(infoMessageView);
            return itemHeightCache;
        }

        return ViewAnimationUtils.measureHeight(comboCrewInfoView)
                - ViewAnimationUtils.measureHeight(comboCrewInfoView.getStateView());
    }

    public int getItemHeightForState() {
        return ViewAnimationUtils.measureHeight(comboCrewInfoView);
    }

    public View getTextInfoView() {
        return comboCrewInfoView.getStateView();
    }

    /**
     * Picks the view the host fades. In driver_refused the visible combo info or swipe pager wins.
     * Otherwise an EXPANDED sheet gives the current editor outside selection, or the visible
     * pager. SELECTION gives the swipe pager and COLLAPSED the info text. Any other case gives
     * null.
     */
    public View getViewToAlphaAnimation() {
        CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
        if (createdOrder != null && createdOrder.getState() != null &&
                createdOrder.getState().equals("driver_refused")) {
            if (comboCrewInfoView.getVisibility() == VISIBLE) {
                return comboCrewInfoView;
            }

            if (swipePagerView.getVisibility() == VISIBLE) {
                return swipePagerView;
            }
        }

        // An EXPANDED sheet with neither pager visible during selection falls through to null.
        if (animatingState == BottomSheetState.EXPANDED) {
            if (orderState != OrderProcessStep.SELECTING_AVAILABLE_CREW) {
                return getCurrentEditView();
            } else if (crewsPagerView.getVisibility() == VISIBLE) {
                return crewsPagerView;
            } else if (swipePagerView.getVisibility() == VISIBLE) {
                return swipePagerView;
            }
        } else if (animatingState == BottomSheetState.SELECTION) {
            return swipePagerView;
        } else if (animatingState == BottomSheetState.COLLAPSED) {
            return infoMessageView;
        }

        return null;
    }

    /**
     * Acts only while the payments editor is both visible and current: the list is refreshed and
     * marked as loaded.
     */
    public void hideTrackAndSuggested() {
        if (paymentOptionsView != null && paymentOptionsView.getVisibility() ==
                VISIBLE && currentEdit == CurrentParamEdit.PAYMENTS) {
            paymentOptionsView.refreshOnShow();
            paymentOptionsView.setUserDataLoadComplete(true);
        }
    }

    /**
     * These predicates read currentEdit only; null matches none of them except isNoEdit.
     */
    public boolean isSuggestedEdit() {
        return currentEdit != null && currentEdit == CurrentParamEdit.SUGGESTED;
    }

    public boolean isCommentEdit() {
        return currentEdit != null && currentEdit == CurrentParamEdit.COMMENT;
    }

    public boolean isCrewGroupEdit() {
        return currentEdit != null && currentEdit == CurrentParamEdit.CREW_GROUP;
    }

    public boolean isDetailEdit() {
        return currentEdit != null && currentEdit == CurrentParamEdit.DETAIL;
    }

    /**
     * True for any open editor except DETAIL.
     */
    public boolean isEditingNotDetail() {
        return currentEdit != null && currentEdit != CurrentParamEdit.DETAIL;
    }

    public boolean isPhoneEdit() {
        return currentEdit != null && currentEdit == CurrentParamEdit.PHONE;
    }

    public boolean isRequirementsEdit() {
        return currentEdit != null && currentEdit == CurrentParamEdit.REQUIREMENTS;
    }

    public boolean isEditingRequirements() {
        return currentEdit != null && currentEdit == CurrentParamEdit.REQUIREMENTS;
    }

    /**
     * True while no panel, not even the detail, counts as open.
     */
    public boolean isNoEdit() {
        return currentEdit == null;
    }

    /**
     * Remembers the open editor, unless it is DETAIL, for restoreEditView. Otherwise editView
     * keeps its previous value.
     */
    public void saveCurrentEditView() {
        if (isEditingNotDetail()) {
            editView = getCurrentEditView();
        }
    }

    /**
     * The host sets this before a close to mark it as confirmed.
     */
    public void setDoneButtonClicked(boolean clicked) {
        doneButtonClicked = clicked;
    }

    public void setImagesClickHandler(CrewInfoView.CrewInfoListener listener) {
        if (comboCrewInfoView != null) {
            comboCrewInfoView.setImagesClickHandler(listener);
        }

        if (orderDetailView != null) {
            orderDetailView.setImagesClickHandler(listener);
        }
    }

    /**
     * Lets the host mark the list as already chosen, which stops refreshCrewList from
     * auto-picking.
     */
    public void setListItemSelected(boolean listItemSelected) {
        this.listItemSelected = listItemSelected;
    }

    public void setListener(@Nullable OrderContentListener listener) {
        this.listener = listener;
    }

    public void setMainContainerDraggingState(final boolean isDraggingState) {

    }

    /**
     * Finishing an update clears both confirm flags, so the next close starts out unconfirmed.
     */
    public void setOrderUpdatedNow(boolean orderUpdatedNow) {
        this.orderUpdating = orderUpdatedNow;
        if (!orderUpdatedNow) {
            updateFlag = false;
            doneButtonClicked = false;
        }
    }

    /**
     * The progress bar's visibility is also what isOrderUpdating reads.
     */
    @Override
    public void setOrderUpdateProgressVisible(final boolean enabled) {
        orderUpdateProgress.setVisibility(enabled ? VISIBLE : GONE);
    }

    public void setScreenHeight(int screenHeight) {
        if (suggestedAddressesView != null) {
            suggestedAddressesView.setScreenHeight(screenHeight);
        }
    }

    /**
     * Only stores the state; the views change on the next updateCrewViews or onAttached.
     */
    public void setAnimatingContainerState(BottomSheetState state) {
        animatingState = state;
    }

    public void setCurrentTabsState(CrewSortMode mode) {
        crewTab = mode;
    }

    public void setOrderState(OrderProcessStep step) {
        orderState = step;
    }

    public BottomSheetState getAnimatingState() {
        return animatingState;
    }

    /**
     * Fades payments out and bonus in, with BONUS set first. The crew widgets become INVISIBLE,
     * not GONE, so they keep their space during the swap. It is blocked while the order updates.
     */
    public void showBonusEditAnimated() {
        if (!orderUpdating) {
            comboCrewInfoView.setVisibility(INVISIBLE);
            swipePagerView.setVisibility(INVISIBLE);
            currentEdit = CurrentParamEdit.BONUS;
            infoMessageView.setVisibility(GONE);
            paymentOptionsView.setUserDataLoadComplete(false);
            animateSwap(paymentOptionsView, bonusView, this::showBonusView);
        }
    }

    /**
     * Chooses the text or pager for the crew slot from the order's state, then hides every crew
     * widget, the detail and every editor, and forgets the open editor.
     */
    public void showCrewInfoSpaceOnly() {
        if (hasSelectedCrew()) {
            comboCrewInfoView.setVisibility(VISIBLE);
            comboCrewInfoView.setAlpha(1.0f);
            infoMessageView.setVisibility(GONE);
        } else {
            // Not a new immediate order: the info text shows, with auto-search text for state new
            // or the open-list prompt for driver_refused when the tab has crews.
            if (!OrderController.getInstance().isNewNowOrder()) {
                comboCrewInfoView.setVisibility(GONE);
                infoMessageView.setVisibility(VISIBLE);
                infoMessageView.setAlpha(1.0f);

                String state = OrderController.getInstance().getLastOrderState();
                if (state != null) {
                    // Any state other than new or driver_refused leaves the text as it was.
                    if (state.equals("new")) {
                        setAutoSearchText(false);
                    } else if (state.equals("driver_refused") && hasCrewListItems()) {
                        showOpenListMessage();
                    }
                }

            } else if (!isBusy()) {
                comboCrewInfoView.setVisibility(GONE);
                messagesPager.setVisibility(VISIBLE);
                if (messagesPager.getVisibility() == VISIBLE) {
                    messagesPager.applySmallMargins();
                }

                infoMessageView.setVisibility(VISIBLE);
                infoMessageView.setAlpha(1.0f);
            } else {
                messageTimerView.setVisibility(VISIBLE);
                infoMessageView.setVisibility(INVISIBLE);
                messagesPager.setVisibility(GONE);
            }
        }

        // Runs on every path, after the choices above.
        crewsPagerView.setVisibility(GONE);
        comboCrewInfoView.setVisibility(GONE);
        swipePagerView.setVisibility(GONE);
        orderDetailView.setVisibility(GONE);
        trackListView.setVisibility(GONE);
        suggestedAddressesView.setVisibility(GONE);
        crewGroupPagerView.setVisibility(GONE);
        paymentOptionsView.setVisibility(GONE);
        bonusView.setVisibility(GONE);
        requirementsView.setVisibility(GONE);
        commentView.setVisibility(GONE);
        phoneView.setVisibility(GONE);
        preOrderView.setVisibility(GONE);
        transporterView.setVisibility(GONE);
        flightNumberView.setVisibility(GONE);
        editView = null;
        currentEdit = null;
    }

    @Override
    public void onSwipeCompleted() {

    }

    /**
     * Opens the requirements editor with REQUIREMENTS set first; it is blocked while the order
     * updates.
     */
    @Override
    public void onRequirementsEdit() {
        if (!orderUpdating) {
            comboCrewInfoView.setVisibility(INVISIBLE);
            swipePagerView.setVisibility(INVISIBLE);
            currentEdit = CurrentParamEdit.REQUIREMENTS;
            infoMessageView.setVisibility(GONE);
            paymentOptionsView.setActive(false);

            // The cost estimate for the order's crew type is shown before the editor fades in.
            updatePreliminaryCost();
            animateSwap(orderDetailView, requirementsView, this::showRequirementsView);
        }
    }

    @Override
    public void onCommentEdit() {
        if (!orderUpdating) {
            comboCrewInfoView.setVisibility(INVISIBLE);
            swipePagerView.setVisibility(INVISIBLE);
            currentEdit = CurrentParamEdit.COMMENT;
            paymentOptionsView.setActive(false);
            animateSwap(orderDetailView, commentView, this::showCommentView);
        }
    }

    /**
     * Switches the crew list tab. For example, position 1 selects MOST_RATED, and the list is
     * redrawn through updateStateForSelection. A null position does nothing.
     */
    @Override
    public void onTabSelected(Integer selectedPosition) {
        if (selectedPosition != null) {
            // Positions are compared with equals because they arrive as Integer; an unknown one
            // keeps the current tab.
            if (selectedPosition.equals(TAB_NEAREST)) {
                crewTab = CrewSortMode.NEAREST;
            } else if (selectedPosition.equals(TAB_MOST_RATED)) {
                crewTab = CrewSortMode.MOST_RATED;
            } else if (selectedPosition.equals(TAB_FAVOURITE)) {
                crewTab = CrewSortMode.FAVOURITE;
            }

            // When cash is not allowed, the selected crew is cleared on each tab switch.
            if (!OrderController.getInstance().isCashAllowed()) {
                OrderController.getInstance().setSelectedCrew(null);
            }

            listItemSelected = false;
            updateStateForSelection();

            if (listener != null) {
                listener.onCrewTabChanged(crewTab);
            }

            // The prompt and minimum height follow whether the new tab has crews.
            if (hasCrewListItems()) {
                infoMessageView.setText(R.string.select_crew_open_list);
                infoMessageView.setMinHeight((int) getResources().getDimension(R.dimen.pre_screen_bottom_min_height));
            } else {
                infoMessageView.setText(R.string.available_crews_no_available_crews);
                infoMessageView.setMinHeight((int) getResources().getDimension(R.dimen.long_map_padding));
            }

            logCrewSwipe();
        }
    }

    /**
     * Shows the swipe pager in place of the list pager; it needs a host.
     */
    public void showCrewSwipePager() {
        if (listener != null) {
            swipePagerView.setVisibility(VISIBLE);
            crewsPagerView.setVisibility(GONE);
            // Without an active order, or with a pending crew flag, the flag is consumed and the
            // open editor forgotten.
            if (listener != null && (OrderController.getInstance().getActiveOrder() == null || crewPending)) {
                crewPending = false;
                currentEdit = null;
            }
        }
    }

    /**
     * Opens the crew-group editor with CREW_GROUP set first; it is blocked while the order
     * updates.
     */
    @Override
    public void onCrewGroupEdit() {
        if (!orderUpdating) {
            comboCrewInfoView.setVisibility(INVISIBLE);
            swipePagerView.setVisibility(INVISIBLE);
            currentEdit = CurrentParamEdit.CREW_GROUP;
            infoMessageView.setVisibility(GONE);
            paymentOptionsView.setActive(false);
            animateSwap(orderDetailView, crewGroupPagerView, this::showCrewGroupView);
        }
    }

    /**
     * False without a host; the same holds for isEditBlocked and canEditOrder.
     */
    @Override
    public boolean isBusy() {
        return listener != null && listener.isBusy();
    }

    @Override
    public boolean isEditBlocked() {
        return listener != null && listener.isEditBlocked();
    }

    @Override
    public boolean canEditOrder() {
        return listener != null && listener.canEditOrder();
    }

    /**
     * Unlike most editors this is not blocked while orderUpdating is set, and it hides
     * flightNumberView itself before animateSwap fades it in.
     */
    @Override
    public void onFlightNumberEdit() {
        flightNumberView.setVisibility(INVISIBLE);
        swipePagerView.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.FLIGHT_NUMBER;
        paymentOptionsView.setActive(false);
        animateSwap(orderDetailView, flightNumberView, this::showFlightNumberView);
    }

    /**
     * Marks the list as user-chosen, so refreshCrewList stops auto-picking. The pager's current
     * crew is stored in the controller and the host is told; a pager without a selection changes
     * only the flag.
     */
    @Override
    public void onSelectionCleared() {
        listItemSelected = true;

        if (swipePagerView != null) {
            CrewInfo crewInfo = swipePagerView.getSelectedItem();
            if (crewInfo != null) {
                OrderController.getInstance().setSelectedCrew(crewInfo);
                if (listener != null) {
                    listener.onCrewSelected();
                }
            }
        }
    }

    /**
     * Opens the pre-order time editor with ORDER_TIME set first; it is blocked while the order
     * updates.
     */
    @Override
    public void onTimeEdit() {
        if (!orderUpdating) {
            comboCrewInfoView.setVisibility(INVISIBLE);
            swipePagerView.setVisibility(INVISIBLE);
            currentEdit = CurrentParamEdit.ORDER_TIME;
            paymentOptionsView.setActive(false);
            animateSwap(orderDetailView, preOrderView, this::showPreOrderView);
        }
    }

    @Override
    public void onCarInfoClick() {

    }

    /**
     * Opens the phone editor with PHONE set first; it is blocked while the order updates.
     */
    @Override
    public void onPhoneEdit() {
        if (!orderUpdating) {
            comboCrewInfoView.setVisibility(INVISIBLE);
            swipePagerView.setVisibility(INVISIBLE);
            currentEdit = CurrentParamEdit.PHONE;
            paymentOptionsView.setActive(false);
            animateSwap(orderDetailView, phoneView, this::showPhoneView);
        }
    }

    /**
     * Shows or hides the loading overlay and its progress bar together.
     */
    @Override
    public void setLoading(boolean visible) {
        loadProgress.setVisibility(visible ? VISIBLE : GONE);
        whiteFlap.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Opens payments with PAYMENTS set first; it is blocked while the order updates.
     */
    @Override
    public void onPaymentEdit() {
        if (!orderUpdating) {
            comboCrewInfoView.setVisibility(INVISIBLE);
            swipePagerView.setVisibility(INVISIBLE);
            currentEdit = CurrentParamEdit.PAYMENTS;
            infoMessageView.setVisibility(GONE);
            paymentOptionsView.setUserDataLoadComplete(false);
            // Bonus is hidden first, so only payments fades in.
            bonusView.setVisibility(GONE);
            animateSwap(orderDetailView, paymentOptionsView, this::showPaymentsView);
        }
    }

    /**
     * Like onFlightNumberEdit, it is not blocked by orderUpdating.
     */
    @Override
    public void onTransporterEdit() {
        transporterView.setVisibility(INVISIBLE);
        swipePagerView.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.TRANSPORTER;
        paymentOptionsView.setActive(false);
        animateSwap(orderDetailView, transporterView, this::showTransporterView);
    }

    /**
     * Opens the route list with ADDRESSES set first; it is blocked while the order updates.
     */
    @Override
    public void onAddressesEdit() {
        if (!orderUpdating) {
            comboCrewInfoView.setVisibility(INVISIBLE);
            swipePagerView.setVisibility(INVISIBLE);
            currentEdit = CurrentParamEdit.ADDRESSES;
            // The suggestions view is reset to DEPARTURE, so a later add-stop starts from the
            // default display.
            suggestedAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
            paymentOptionsView.setActive(false);
            animateSwap(orderDetailView, trackListView, this::showTrackList);
        }
    }

    /**
     * Starts the add-card flow in the payments list, only while PAYMENTS is the current editor.
     */
    public void refreshPaymentOptions() {
        if (paymentOptionsView != null && currentEdit == CurrentParamEdit.PAYMENTS) {
            paymentOptionsView.startAddingCard();
        }
    }

    /**
     * Reloads both payment editors from PaymentManager's options, which drops unsaved payment and
     * bonus choices.
     */
    public void refreshPaymentOptionsFromDefault() {
        if (paymentOptionsView != null) {
            paymentOptionsView.setPaymentOptions(getDefaultPaymentOptions());
            paymentOptionsView.onAttached();
        }

        if (bonusView != null) {
            bonusView.setPaymentOptions(getDefaultPaymentOptions());
            bonusView.onAttached();
        }
    }

    /**
     * Reloads every editor from the controller's current order. The two payment editors get
     * PaymentManager's options without a redraw.
     */
    public void refreshAllEditViews() {
        if (orderDetailView != null) {
            orderDetailView.updateView();
        }

        if (suggestedAddressesView != null) {
            suggestedAddressesView.setUpdatedOrder(copyUpdatedOrder());
            suggestedAddressesView.onAttached();
        }

        if (trackListView != null) {
            trackListView.setUpdatedOrder(copyUpdatedOrder());
            trackListView.onAttached();
        }

        if (crewGroupPagerView != null) {
            crewGroupPagerView.setUpdatedOrder(copyUpdatedOrder());
            crewGroupPagerView.onAttached();
        }

        // Cached requirements for the old crew type are cleared before reloading. This happens
        // only when the view already holds an order.
        if (requirementsView != null) {
            UpdatedOrder updatedOrder = requirementsView.getUpdatedOrder();
            if (updatedOrder != null) {
                RequirementsRepository.getInstance().clearForCrewType(updatedOrder.getUsedCrewType());
                requirementsView.setUpdatedOrder(copyUpdatedOrder());
                requirementsView.onAttached();
            }
        }

        if (commentView != null) {
            commentView.setUpdatedOrder(copyUpdatedOrder());
            commentView.onAttached();
        }

        if (phoneView != null) {
            phoneView.setUpdatedOrder(copyUpdatedOrder());
            phoneView.onAttached();
        }

        if (preOrderView != null) {
            preOrderView.setUpdatedOrder(copyUpdatedOrder());
            preOrderView.onAttached();
        }

        // Options are set here but not drawn; the next show method or onAttached draws them.
        if (bonusView != null) {
            bonusView.setPaymentOptions(getDefaultPaymentOptions());
        }

        if (paymentOptionsView != null) {
            paymentOptionsView.setPaymentOptions(getDefaultPaymentOptions());
        }
    }

    /**
     * Adds a stop when the controller allows editing points. A null destination is appended to the
     * route list's order and selected, and then the suggestions editor opens to fill it.
     */
    @Override
    public void onAddressPlaceholderSelected() {
        if (OrderController.getInstance().canEditOrderPoints()) {
            stopType = AddressFocus.ARRIVAL;

            if (suggestedAddressesView != null) {
                suggestedAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
                suggestedAddressesView.onAttached();
                suggestedAddressesView.setVisibility(VISIBLE);
            }

            AnalyticsTracker.getInstance().trackAddStop();

            if (trackListView != null) {
                UpdatedOrder updatedOrder = trackListView.getUpdatedOrder();
                if (updatedOrder != null) {
                    // The index is count - 1; for example, a third stop gets index 2.
                    // removeEmptyDestination drops it again if it stays empty.
                    updatedOrder.addDestinationAddress(null);
                    updatedOrder.setSelectedArrivalIndex(updatedOrder.getDestinationAddressesCount() - 1);
                    trackListView.setUpdatedOrder(updatedOrder);
                    trackListView.setOrderState(OrderController.getInstance().getLastOrderState());
                    showSuggestedEdit();
                }
            }
        }
    }

    /**
     * Forwarded to the host.
     */
    @Override
    public void onAlertRequested() {
        if (listener != null) {
            listener.showAlert();
        }
    }

    @Override
    public void onAuthorizationRequired(String phone) {
        if (listener != null) {
            listener.onAuthorizationRequired(phone);
        }
    }

    /**
     * Switches to SUGGESTED before the host opens the map search, and sets suggestedPending so the
     * next close goes through resumeSuggestedEdit. Both steps need a host.
     */
    @Override
    public void onMapOpened() {
        hideEditOverlay();
        // Set even without a host, so the editor state changes although no map opens.
        currentEdit = CurrentParamEdit.SUGGESTED;
        suggestedActive = true;
        if (listener != null) {
            listener.openMapSearch(stopType, suggestedAddressesView.getUpdatedOrder(), this::resumeSuggestedEdit);
            suggestedPending = true;
        }

        // Enables address search and records the map search in analytics on every call.
        AddressSearchManager.getInstance().setSearchEnabled(true);
        AnalyticsTracker.getInstance().trackMapSearch();
        AnalyticsTracker.getInstance().logEvent("on_map_search_tab_select", new Bundle());
    }

    /**
     * Expands the sheet, then reopens the bonus editor.
     */
    @Override
    public void onBackRequested() {
        if (listener != null) {
            listener.expandContainer();
        }

        showBonusEditAnimated();
    }

    /**
     * Forwarded to the host.
     */
    @Override
    public void onCityInfoReceived(CityInfo cityInfo) {
        if (listener != null) {
            listener.onCityChanged(cityInfo);
        }
    }

    /**
     * Confirm from the comment editor; it closes the same way as onDone.
     */
    @Override
    public void onCommentFinished() {
        hideEditOverlay();
        updateFlag = true;
        showDetailViewFromEdit();
        // Set after the close call, which clears it, so finishEditing at the end of the fade sees
        // a confirmed close.
        doneButtonClicked = true;
    }

    @Override
    public void onSelectionChanged() {

    }

    @Override
    public void onDismissed() {

    }

    @Override
    public void onEditRequested() {

    }

    /**
     * The route list is redrawn before the close.
     */
    @Override
    public void onFinishViewEvent() {
        if (trackListView != null) {
            trackListView.onAttached();
        }

        showDetailViewFromEdit();
    }

    /**
     * Same as onMapOpened, but only with a host and a suggestions view, and without hiding the
     * keyboard or recording analytics.
     */
    @Override
    public void onNextStep() {
        if (listener != null) {

            final MenuComboAddressesView addressesView = suggestedAddressesView;

            if (addressesView != null) {
                currentEdit = CurrentParamEdit.SUGGESTED;
                suggestedActive = true;
                listener.openMapSearch(stopType, addressesView.getUpdatedOrder(), this::resumeSuggestedEdit);
                suggestedPending = true;
            }

        }
    }

    /**
     * The user chose from the list. The flags are set before onAttached redraws, then the
     * controller's guid is cleared, the host is told, and the list selection is logged.
     */
    public void onSelectionCancelled() {
        crewGroupPending = true;
        listItemSelected = true;
        crewAccepted = true;
        onAttached();

        OrderController.getInstance().clearGuid();
        if (listener != null) {
            listener.onCrewSelectionFinished();
        }

        logCrewSelectFromList();
    }

    @Override
    public void onAddPressed() {

    }

    /**
     * Refreshes the host's header with the bonus options, only while BONUS is current.
     */
    @Override
    public void onBonusChanged() {
        if (listener != null && currentEdit == CurrentParamEdit.BONUS && bonusView != null) {
            String editingTitle = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentOptionsAndTitle(bonusView.getPaymentOptions(), editingTitle);
        }
    }

    @Override
    public void onCrewTypeSelected(OrderStep step) {

    }

    @Override
    public void onPaymentChanged() {

    }

    @Override
    public void onAddressQueryChanged(AddressFocus focus, String address) {

    }

    @Override
    public void onCodesRequested() {

    }

    @Override
    public void onFamilyAccountRequested() {

    }

    @Override
    public void onAddFundsRequested() {

    }

    @Override
    public void onPreOrderChanged() {

    }

    @Override
    public void onRequirementsUpdated() {

    }

    /**
     * The detail's address rows open the address editor over the route list, which gets a copy of
     * the order to edit, as showTrackList gives it.
     */
    @Override
    public void onDepartureAddressClick() {
        if (autoDisplayEnabled && OrderController.getInstance().canOpenOrderDetail()) {
            // stopType tells the map search which slot to fill. The route list gets a new order
            // built from the controller's before the suggestions open.
            stopType = AddressFocus.DEPARTURE;
            trackListView.setUpdatedOrder(copyUpdatedOrder());

            if (suggestedAddressesView != null) {
                suggestedAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
            }

            showSuggestedEdit();
        }
    }

    @Override
    public void onArrivalAddressClick() {
        if (OrderController.getInstance().canOpenOrderDetail()) {
            stopType = AddressFocus.ARRIVAL;
            trackListView.setUpdatedOrder(copyUpdatedOrder());

            if (suggestedAddressesView != null) {
                suggestedAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
            }

            showSuggestedEdit();
        }
    }

    /**
     * Unlike the departure and arrival clicks, it keeps the route list's current order and uses
     * ARRIVAL focus with the STOP display.
     */
    @Override
    public void onIntermediateAddressSelected() {
        if (OrderController.getInstance().canOpenOrderDetail()) {
            stopType = AddressFocus.ARRIVAL;

            if (suggestedAddressesView != null) {
                suggestedAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.STOP);
            }

            showSuggestedEdit();
        }
    }

    @Override
    public void onFavoritesClick() {
        FavoriteActivity.start(getContext());
    }

    @Override
    public void onHeaderClick() {
        if (listener != null) {
            listener.onHeaderClick();
        }
    }

    /**
     * Confirm from an editor: the phone is stored, the keyboard hidden and the editor closed.
     */
    @Override
    public void onDone() {
        // Writes the typed phone into the controller's order before the close reads it.
        applyPhoneToDial();
        hideEditOverlay();
        updateFlag = true;
        showDetailViewFromEdit();
        // Set after showDetailViewFromEdit, which clears it on exit, so finishEditing at the end
        // of the 150 ms fade sees true and reports a confirmed close.
        doneButtonClicked = true;
    }

    @Override
    public void onPaymentTypeChanged(PaymentOptionsListView.PaymentType paymentType) {

    }

    /**
     * The host saves the requirements list's own order.
     */
    public void onRequirementsSaved() {
        if (listener != null) {
            listener.saveRequirements(requirementsView.getUpdatedOrder());
        }
    }

    // The requirements list reports its scroll state under its own listener name.
    @Override
    public void onScrollChanged(boolean scrollEnabled, boolean listEnabled) {
        onScrollStateChanged2(scrollEnabled, listEnabled);
    }

    /**
     * Forwards scroll flags to the host. onScrollChanged and onSwipeChanged also end here.
     */
    @Override
    public void onScrollStateChanged2(boolean scrollEnabled, boolean listEnabled) {
        if (listener != null) {
            listener.setScrollState(scrollEnabled, listEnabled);
        }
    }

    /**
     * Full redraw for the current step. It refreshes the crew area, redraws the detail, may close
     * a stale suggestions editor, and then keeps either crew selection or detail mode.
     */
    @Override
    public void onAttached() {
        updateStateForSelection();
        OrderController controller = OrderController.getInstance();
        // With no requirements while selection is allowed, the crew widgets and placeholders are
        // hidden.
        if (!controller.hasRequirements() && hasCrewSelectionAllowed()) {
            hideCrewContent();
            hidePlaceholders();
        }

        orderDetailView.updateView();
        // A suggestions editor opened for an order in state new is closed once the controller
        // reports that the order has left new.
        if (currentEdit == CurrentParamEdit.SUGGESTED) {
            if (trackListView != null && trackListView.getOrderState() != null
                    && trackListView.getOrderState().equals("new") && controller.getLastOrderState() != null
                    && !controller.getLastOrderState().equals("new")) {
                showDetailViewFromEdit();
            }
        } else if (currentEdit == CurrentParamEdit.TRANSPORTER) {
            // An open transporter editor is refilled with the current active order.
            if (transporterView != null) {
                transporterView.setCreatedOrder(controller.getActiveOrder());
                transporterView.onAttached();
            }
        }

        // Before the detail can open, and outside auto-search, the view stays in crew selection.
        if (!controller.canOpenOrderDetail() && orderState != OrderProcessStep.ORDER_AUTO_SEARCH) {
            if (orderState == OrderProcessStep.SELECTING_AVAILABLE_CREW) {
                if (crewsPagerView != null) {
                    crewsPagerView.onAttached();
                }

                if (swipePagerView != null) {
                    swipePagerView.onAttached();
                }

                // With crews on the tab, the open-list prompt shows only in a collapsed sheet.
                // Without crews, the no-crews or auto-search text shows unless the list pager is
                // visible.
                if (hasCrewListItems()) {
                    if (animatingState == BottomSheetState.COLLAPSED) {
                        showOpenListMessage();
                    }
                } else if (crewsPagerView.getVisibility() != VISIBLE) {
                    showNoCrewsOrAutoSearch();
                }

                if (swipePagerView != null) {
                    swipePagerView.onAttached();
                    swipePagerView.requestLayout();
                }
                return;
            }

            // Any other step before the detail can open hides the detail and every editor.
            hideDetailAndEditViews();
            return;
        }

        // Detail mode: the swipe pager is hidden, editors affected by the order's state are
        // closed, and the host's list is enabled.
        swipePagerView.setVisibility(GONE);
        updateOrderStateViews();
        setCrewListEnabled(true);
        // In SELECTION the keyboard is hidden.
        if (animatingState == BottomSheetState.SELECTION) {
            hideEditOverlay();
        }

        // With no selected crew the auto-search text is refreshed, not as a broadcast.
        if (controller.getSelectedCrew() == null) {
            setAutoSearchText(false);
        }
    }

    /**
     * Fades the route list out and the suggestions in, with SUGGESTED set first; it is blocked
     * while the order updates.
     */
    public void showSuggestedEdit() {
        if (!orderUpdating) {
            comboCrewInfoView.setVisibility(INVISIBLE);
            swipePagerView.setVisibility(INVISIBLE);
            currentEdit = CurrentParamEdit.SUGGESTED;
            paymentOptionsView.setActive(false);
            animateSwap(trackListView, suggestedAddressesView, this::showSuggestedAddresses);
        }
    }

    /**
     * Closes the open editor. It applies that editor's own steps, fades back to the parent panel
     * and runs finishEditing when the fade ends. Afterwards it tidies up based on which pair was
     * swapped.
     */
    public void showDetailViewFromEdit() {
        // While a map search is pending, closing only brings back the route list.
        if (suggestedPending && listener != null) {
            resumeSuggestedEdit();
            return;
        }

        // A pending rollback from an earlier close is cancelled first, so it cannot undo this one.
        cancelPreviousViewHandler();
        hideEditOverlay();
        UpdatedOrder order = OrderController.getInstance().getUpdatedOrder();
        // The crew-group branch needs a host; without one a CREW_GROUP close falls through to the
        // branches below.
        if (listener != null && currentEdit == CurrentParamEdit.CREW_GROUP) {
            listener.setCrewListVisible(false);
            // Only a confirmed close commits the pager's selected crew type.
            if (doneButtonClicked) {
                if (crewGroupPagerView != null) {
                    crewGroupPagerView.confirmSelectedCrewType();
                }
            }

            // The editor branches show the suggested-crew message whenever isSuggestedCrewOk is
            // true; SUGGESTED is the one branch without it.
            if (OrderController.getInstance().isSuggestedCrewOk()) {
                showSuggestedCrewMessage();
            }
        } else if (currentEdit == CurrentParamEdit.PHONE) {
            String phoneNumber = phoneView.getPhoneNumber();
            // A non-empty number that fails AuthProvider's pattern opens a blocking dialog and
            // keeps the editor open. Cancel falls back to the profile phone, and the other button
            // only leaves the editor open. Without an AppCompatActivity context no dialog shows,
            // but the close is still stopped.
            if (phoneNumber != null && !phoneNumber.isEmpty() && !AuthProvider.getInstance().isPhoneRegexpValid(phoneNumber)) {
                if (getContext() instanceof AppCompatActivity) {
                    AppCompatActivity activity = (AppCompatActivity) getContext();
                    new MessageDialog.DialogBuilder(activity)
                            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                            .setMessage(R.string.phone_to_dial_dialog_error)
                            .setButton1(R.string.phone_to_dial_dialog_error_positive_btn, this::onPhoneErrorConfirmed)
                            .setButton4(R.string.app_cancel, this::onPhoneErrorCancelled)
                            .setCancelable(false)
                            .show(MessageDialog.DialogBuilder.generateUniqueTag());
                }
                return;
            }

            // A non-empty number is stored; an empty or null one becomes the profile phone.
            if (phoneNumber != null && !phoneNumber.isEmpty()) {
                if (order != null) {
                    order.setPhoneToDial(phoneNumber);
                }
            } else if (order != null) {
                phoneNumber = AuthProvider.getInstance().getPhoneNumber();
                order.setPhoneToDial(phoneNumber);
            }

            if (OrderController.getInstance().isSuggestedCrewOk()) {
                showSuggestedCrewMessage();
            }
        } else if (currentEdit == CurrentParamEdit.REQUIREMENTS) {
            // The cost text and its progress bar are hidden when requirements close.
            preliminaryCostTextView.setVisibility(INVISIBLE);
            costLoadProgress.setVisibility(GONE);
            if (OrderController.getInstance().isSuggestedCrewOk()) {
                showSuggestedCrewMessage();
            }
        } else if (currentEdit == CurrentParamEdit.COMMENT) {
            String orderComment = commentView.getOrderComment();
            if (order != null) {
                order.setComment(orderComment);
            }

            if (OrderController.getInstance().isSuggestedCrewOk()) {
                showSuggestedCrewMessage();
            }
        } else if (currentEdit == CurrentParamEdit.SUGGESTED) {
            // Leaving SUGGESTED clears the selected arrival, and the host's sheet becomes
            // non-draggable.
            if (order != null) {
                order.setSelectedArrivalIndex(-1);
            }

            if (listener != null) {
                listener.setMainContainerDraggingState(false);
                hideEditOverlay();
            }
        } else if (currentEdit != CurrentParamEdit.ADDRESSES) {
            if (currentEdit == CurrentParamEdit.PAYMENTS) {
                if (OrderController.getInstance().isSuggestedCrewOk()) {
                    showSuggestedCrewMessage();
                }

                if (paymentOptionsView != null) {
                    paymentOptionsView.setActive(false);
                }
            } else if (currentEdit == CurrentParamEdit.BONUS) {
                // The bonus value is committed and the entered code cleared. Its options then go
                // to the payments list, which is refreshed and marked as loaded.
                if (bonusView != null && paymentOptionsView != null) {
                    bonusView.commitValue();
                    bonusView.clearEnteredCode();
                    PaymentOptionsForEdit options = bonusView.getPaymentOptions();
                    if (options != null) {
                        paymentOptionsView.setPaymentOptions(options);
                        paymentOptionsView.onAttached();
                    }

                    paymentOptionsView.refreshOnShow();
                    paymentOptionsView.setUserDataLoadComplete(true);
                }

                if (OrderController.getInstance().isSuggestedCrewOk()) {
                    showSuggestedCrewMessage();
                }

                if (listener != null) {
                    listener.refreshPaymentsFooter();
                }
            }
        } else if (OrderController.getInstance().isSuggestedCrewOk()) {
            showSuggestedCrewMessage();
        }

        // The combo info is made INVISIBLE and the detail refreshed before the panels swap.
        comboCrewInfoView.setVisibility(INVISIBLE);
        orderDetailView.updateView();
        View viewToShow = getViewToShow();
        View viewToHide = getViewToHide();
        // finishEditing runs only after the fade, and only when both views are non-null.
        animateSwap(viewToHide, viewToShow, getFinishClickHandler());
        // Leaving the crew-group pager for the detail restores sheet scrolling, hides the host's
        // crew groups, deactivates requirements and hides the info text.
        if (viewToShow instanceof OrderDetailView) {
            if (viewToHide instanceof CrewGroupDetailInfoPagerView) {
                if (listener != null) {
                    listener.setScrollState(true, false);
                    listener.setCrewGroupsVisible(false);
                }

                requirementsView.setActive(false);
                infoMessageView.setVisibility(GONE);
            }
        } else if (viewToShow instanceof MenuTrackListView && viewToHide instanceof MenuComboAddressesView) {
            if (listener != null) {
                listener.onAddressesSelectionClosed();
            }
        } else if (viewToHide instanceof MenuTrackListView) {
            if (listener != null) {
                listener.setScrollState(true, false);
            }
        } else if (viewToHide instanceof PaymentOptionsListView) {
            if (!doneButtonClicked) {
                setPreviousViewHandler(this::resetPaymentsView);
            }
        } else if (viewToHide instanceof MenuBonusView && !doneButtonClicked) {
            setPreviousViewHandler(this::refreshBonusOptions);
        }

        // Cleared on every path that gets this far; confirm callbacks set it again after this
        // call.
        doneButtonClicked = false;
    }

    public boolean isSuggestedActive() {
        return suggestedActive;
    }

    /**
     * Selection is allowed before any order exists, or after the driver refused.
     */
    public boolean hasCrewSelectionAllowed() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        return order == null || (order.getState() != null && order.getState().equals("driver_refused"));
    }

    public void setCrewAccepted() {
        crewAccepted = true;
    }

    /**
     * Returns 0 once release has cleared the combo info.
     */
    public int getCrewInfoHeight() {
        if (comboCrewInfoView != null) {
            return ViewAnimationUtils.measureHeight(comboCrewInfoView);
        }
        return 0;
    }

    public void setDetailEdit() {
        currentEdit = CurrentParamEdit.DETAIL;
    }

    public void clearEdit() {
        currentEdit = null;
    }

    /**
     * Swaps the cost text for its progress bar while loading, only when cost calculation is on.
     */
    public void showCostProgress(boolean loading) {
        if (OrderController.getInstance().isUseCalcOrderCost()) {
            costLoadProgress.setVisibility(loading ? VISIBLE : GONE);
            preliminaryCostTextView.setVisibility(loading ? INVISIBLE : VISIBLE);
        }
    }

    /**
     * Returns a new UpdatedOrder built from the controller's, or null when there is none; editors
     * then get that null.
     */
    public UpdatedOrder copyUpdatedOrder() {
        UpdatedOrder order = OrderController.getInstance().getUpdatedOrder();
        if (order != null) {
            return new UpdatedOrder(order);
        }
        return null;
    }

    /**
     * Forwards the loading flag to the transporter view.
     */
    public void setTransporterLoading(boolean loading) {
        if (transporterView != null) {
            transporterView.setDownloading(loading);
        }
    }

    public void setCrewListEnabled(boolean enabled) {
        if (listener != null) {
            listener.setCrewListEnabled(enabled);
        }
    }

    /**
     * Drops the change flags in both payment editors' options and sets them back, so the next
     * isPaymentOptionChanged check starts from them.
     */
    public void dropPaymentChangeFlags() {
        if (paymentOptionsView != null && paymentOptionsView.getPaymentOptions() != null) {
            PaymentOptionsForEdit options = paymentOptionsView.getPaymentOptions();
            options.dropChangeFlags();
            paymentOptionsView.setPaymentOptions(options);
        }

        if (bonusView != null && bonusView.getPaymentOptions() != null) {
            PaymentOptionsForEdit options = bonusView.getPaymentOptions();
            options.dropChangeFlags();
            bonusView.setPaymentOptions(options);
        }
    }

    /**
     * Without blocked edits it shows the no-crews text. When edits are blocked, or there is no
     * host, it shows auto-search text with a timer, and hides the combo info for a new or
     * driver_refused order.
     */
    public void showNoCrewsOrAutoSearch() {
        if (infoMessageView != null) {
            if (listener != null && !listener.isEditBlocked()) {
                setNormalTypeface();
                infoMessageView.setText(R.string.available_crews_no_available_crews);
                infoMessageView.setVisibility(VISIBLE);
                infoMessageView.setMinHeight((int) getResources().getDimension(R.dimen.long_map_padding));
            } else {
                // The first text and the timer are set only when no timer runs, so the rotation is
                // not restarted.
                if (autoSearchSubscription == null) {
                    infoMessageView.setText(getAutoSearchText());
                    startAutoSearchTimer();
                }

                infoMessageView.setMinHeight((int) getResources().getDimension(R.dimen.pre_screen_bottom_min_height));
                infoMessageView.setVisibility(VISIBLE);
                CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
                String state = createdOrder != null ? createdOrder.getState() : null;
                if (state != null && (state.equals("new") || state.equals("driver_refused"))) {
                    comboCrewInfoView.setVisibility(GONE);
                }
            }
        }
    }

    /**
     * The next getItemHeight measures again.
     */
    public void resetItemHeight() {
        itemHeightCache = 0;
    }

    /**
     * Shows the price for the order's crew type when cost calculation is on. It needs both an
     * updated and a created order and a crew type, and returns early otherwise.
     */
    public void updatePreliminaryCost() {
        if (OrderController.getInstance().isUseCalcOrderCost()) {
            UpdatedOrder updatedOrder = OrderController.getInstance().getUpdatedOrder();
            CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
            if (updatedOrder == null || createdOrder == null) {
                return;
            }

            OrderPreliminaryInfo preliminaryInfo = OrderController.getInstance().getPreliminaryInfo();
            CrewType usedCrewType = updatedOrder.getUsedCrewType();
            // The early returns also skip hiding costLoadProgress at the end.
            if (usedCrewType == null) {
                return;
            }

            OrderPreliminaryInfo.Cost cost = preliminaryInfo.getCostForCrewGroup(usedCrewType);
            // "~" marks an estimated, not final, cost
            String prefix = !usedCrewType.isEstimateIsFinal() && cost.getCost() > 0.0 ? "~" : "";
            preliminaryCostTextView.setText(String.format("%1$s%2$s", prefix,
                    PaymentManager.getInstance().formatPriceWithKey(cost.getCost())));
            preliminaryCostTextView.setVisibility(VISIBLE);
        } else {
            preliminaryCostTextView.setVisibility(GONE);
        }

        costLoadProgress.setVisibility(GONE);
    }

    /**
     * Shows the placeholder for a type: the list pager placeholder for LIST_CHOICE and the
     * one-line placeholder for AUTO_SEARCH. ORDER_STATE hides the first two.
     */
    public void showPlaceholder(PlaceHoldersType type) {
        switch (type) {
            case LIST_CHOICE:
                crewsPagerPlaceholder.setVisibility(VISIBLE);
                singleLinePlaceholder.setVisibility(GONE);
                break;
            case AUTO_SEARCH:
                crewsPagerPlaceholder.setVisibility(GONE);
                singleLinePlaceholder.setVisibility(VISIBLE);
                break;
            // PRE_ORDER is the only type that shows the two-line placeholder; every other type
            // hides it at the end.
            case PRE_ORDER:
                crewsPagerPlaceholder.setVisibility(GONE);
                singleLinePlaceholder.setVisibility(GONE);
                doubleLinePlaceholder.setVisibility(VISIBLE);
                return;
            case ORDER_STATE:
                crewsPagerPlaceholder.setVisibility(GONE);
                singleLinePlaceholder.setVisibility(GONE);
                break;
            default:
                return;
        }

        doubleLinePlaceholder.setVisibility(GONE);
    }

    /**
     * Open-list prompt in the normal face, with its layout request posted after the size change.
     */
    public void showOpenListMessage() {
        if (infoMessageView != null) {
            setNormalTypeface();
            infoMessageView.setText(R.string.select_crew_open_list);
            infoMessageView.setMinHeight((int) getResources().getDimension(R.dimen.pre_screen_bottom_min_height));
            infoMessageView.setVisibility(VISIBLE);
            infoMessageView.post(this::relayoutInfoAfterOpenList);
        }
    }

    public void hideCrewInfo() {
        comboCrewInfoView.setVisibility(GONE);
    }

    /**
     * Suggested-crew text in bold, with its layout request posted after the size change.
     */
    public void showSuggestedCrewMessage() {
        if (infoMessageView != null) {
            setBoldTypeface();
            infoMessageView.setText(R.string.suggested_crew_msg);
            infoMessageView.setMinHeight((int) getResources().getDimension(R.dimen.suggested_addresses_view_entrance_width));
            infoMessageView.setVisibility(VISIBLE);
            infoMessageView.post(this::relayoutInfoAfterSuggested);
        }
    }

    /**
     * Hides the detail and every editor, and the host's crew list with them.
     */
    public void hideDetailAndEditViews() {
        orderDetailView.setVisibility(GONE);
        hideAllEditViews();
        if (listener != null) {
            listener.setCrewListVisible(false);
        }
    }

    /**
     * The pagers become INVISIBLE, not GONE, so their space stays.
     */
    public void hideAllContent() {
        hideDetailAndEditViews();
        swipePagerView.setVisibility(INVISIBLE);
        crewsPagerView.setVisibility(INVISIBLE);
    }

    /**
     * Redraws the detail and the requirements list without reloading their orders.
     */
    public void refreshDetailAndRequirements() {
        if (orderDetailView != null) {
            orderDetailView.updateView();
        }

        if (requirementsView != null) {
            requirementsView.onAttached();
        }
    }

    /**
     * Shows the combo info in place of both pagers; it needs a host.
     */
    public void showCrewInfo() {
        if (listener != null) {
            swipePagerView.setVisibility(GONE);
            crewsPagerView.setVisibility(GONE);
            comboCrewInfoView.setVisibility(VISIBLE);
            comboCrewInfoView.onAttached();
            if (listener != null && (OrderController.getInstance().getActiveOrder() == null || crewPending)) {
                crewPending = false;
                currentEdit = null;
            }
        }
    }

    /**
     * Redraws the combo info from its current content.
     */
    public void refreshCrewInfo() {
        comboCrewInfoView.onAttached();
    }

    /**
     * Writes into the phone editor's own order, not the controller's, then redraws the editor.
     */
    public void setPhoneToDial(String phone) {
        if (phoneView != null) {
            UpdatedOrder updatedOrder = phoneView.getUpdatedOrder();
            if (updatedOrder != null) {
                updatedOrder.setPhoneToDial(phone);
            }

            phoneView.setUpdatedOrder(updatedOrder);
            phoneView.onAttached();
        }
    }

    /**
     * Acts only during crew selection before the detail can open. The list pager fades to full
     * alpha over 100 ms, and the other views' alphas reset for their next showing.
     */
    public void showCrewsPager() {
        if (!OrderController.getInstance().canOpenOrderDetail() && orderState == OrderProcessStep.SELECTING_AVAILABLE_CREW) {
            infoMessageView.setVisibility(GONE);
            comboCrewInfoView.setVisibility(GONE);
            swipePagerView.setVisibility(GONE);
            crewsPagerView.setVisibility(VISIBLE);
            crewsPagerView.animate().alpha(1.0f).setDuration(100).start();
            infoMessageView.setAlpha(1.0f);
            swipePagerView.setAlpha(1.0f);
        }
    }

    /**
     * Redraws the crew slot for the active order's state. driver_refused fills the combo info,
     * shown only when edits are not blocked. new hides the placeholders and refreshes the
     * auto-search text. Other states change nothing.
     */
    public void updateCrewInfoForState() {
        CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
        if (createdOrder != null) {
            String state = createdOrder.getState();
            if (state != null) {
                if (!state.equals("new")) {
                    if (state.equals("driver_refused")) {
                        crewsPagerPlaceholder.setVisibility(GONE);
                        singleLinePlaceholder.setVisibility(GONE);
                        doubleLinePlaceholder.setVisibility(GONE);
                        comboCrewInfoView.setContent(createdOrder);
                        if (listener != null && !listener.isEditBlocked()) {
                            comboCrewInfoView.setVisibility(VISIBLE);
                        }
                    }
                } else {
                    crewsPagerPlaceholder.setVisibility(GONE);
                    singleLinePlaceholder.setVisibility(GONE);
                    doubleLinePlaceholder.setVisibility(GONE);
                    setAutoSearchText(false);
                }
            }
        }
    }

    /**
     * Hides every crew widget; the info text stays visible only when edits are blocked or there is
     * no host.
     */
    public void hideCrewContent() {
        if (listener != null && !listener.isEditBlocked()) {
            infoMessageView.setVisibility(GONE);
        } else {
            infoMessageView.setVisibility(VISIBLE);
        }

        comboCrewInfoView.setVisibility(GONE);
        crewsPagerView.setVisibility(GONE);
        swipePagerView.setVisibility(GONE);
    }

    /**
     * Leaves only the swipe pager and hides every editor; the detail view is left as it is.
     */
    public void showSwipePagerOnly() {
        infoMessageView.setVisibility(GONE);
        comboCrewInfoView.setVisibility(GONE);
        crewsPagerView.setVisibility(GONE);
        swipePagerView.setVisibility(VISIBLE);
        crewsPagerView.setAlpha(1.0f);
        trackListView.setVisibility(GONE);
        suggestedAddressesView.setVisibility(GONE);
        crewGroupPagerView.setVisibility(GONE);
        paymentOptionsView.setVisibility(GONE);
        bonusView.setVisibility(GONE);
        requirementsView.setVisibility(GONE);
        commentView.setVisibility(GONE);
        phoneView.setVisibility(GONE);
        preOrderView.setVisibility(GONE);
        transporterView.setVisibility(GONE);
        flightNumberView.setVisibility(GONE);
        editView = null;
    }

    /**
     * Drops child listeners and references so children no longer call back. The message pager is
     * stopped but kept, the rollback cancelled, and disposables.clear() disposes every
     * subscription while leaving the container reusable.
     */
    public void release() {
        if (swipePagerView != null) {
            swipePagerView.release();
            swipePagerView.setListener(null);
            swipePagerView = null;
        }

        if (crewsPagerView != null) {
            crewsPagerView.release();
            crewsPagerView.setListener(null);
            crewsPagerView = null;
        }

        if (comboCrewInfoView != null) {
            comboCrewInfoView.dispose();
            comboCrewInfoView = null;
        }

        if (orderDetailView != null) {
            orderDetailView.setListener(null);
            orderDetailView.release();
            orderDetailView = null;
        }

        if (trackListView != null) {
            trackListView.setListener(null);
            trackListView = null;
        }

        if (suggestedAddressesView != null) {
            suggestedAddressesView.setListener(null);
            suggestedAddressesView = null;
        }

        CrewTypePagerView groupsPager = crewGroupPagerView;
        if (groupsPager != null) {
            groupsPager.setListener(null);
            crewGroupPagerView = null;
        }

        if (requirementsView != null) {
            requirementsView.setListener(null);
            requirementsView.release();
            requirementsView = null;
        }

        if (commentView != null) {
            commentView.setListener(null);
            commentView = null;
        }

        if (phoneView != null) {
            phoneView.setListener(null);
            phoneView = null;
        }

        if (preOrderView != null) {
            preOrderView.setListener(null);
            preOrderView.release();
            preOrderView = null;
        }

        // messagesPager is only stopped and hidden; its reference is kept.
        if (messagesPager != null) {
            messagesPager.stopAutoSearch();
            messagesPager.setVisibility(GONE);
        }

        cancelPreviousViewHandler();
        // Also ends the subscriptions that the combo info and detail views added.
        disposables.clear();
    }

    /**
     * With a crew on the uncreated order, the combo info is the only visible part and every editor
     * is hidden; without one nothing changes.
     */
    public void showSelectedCrewInfo() {
        if (hasSelectedCrew()) {
            infoMessageView.setVisibility(GONE);
            comboCrewInfoView.setVisibility(VISIBLE);
            comboCrewInfoView.setAlpha(1.0f);
            crewsPagerView.setVisibility(GONE);
            swipePagerView.setVisibility(GONE);
            swipePagerView.setAlpha(1.0f);
            crewsPagerView.setAlpha(1.0f);
            orderDetailView.setVisibility(GONE);
            trackListView.setVisibility(GONE);
            suggestedAddressesView.setVisibility(GONE);
            crewGroupPagerView.setVisibility(GONE);
            requirementsView.setVisibility(GONE);
            commentView.setVisibility(GONE);
            phoneView.setVisibility(GONE);
            preOrderView.setVisibility(GONE);
            transporterView.setVisibility(GONE);
            flightNumberView.setVisibility(GONE);
            bonusView.setVisibility(GONE);
            paymentOptionsView.setVisibility(GONE);
            paymentOptionsView.setActive(false);
            editView = null;
        }
    }

    /**
     * Brings back the saved editor, or the detail, at full alpha after hiding the crew widgets.
     * Every other editor listed is hidden, and the detail's scroll and sections are reset when it
     * is not the one restored.
     */
    public void restoreEditView(boolean resetEdit) {
        comboCrewInfoView.setVisibility(GONE);
        comboCrewInfoView.setAlpha(0.0f);
        infoMessageView.setVisibility(GONE);
        infoMessageView.setAlpha(0.0f);
        swipePagerView.setVisibility(GONE);
        crewsPagerView.setVisibility(GONE);
        messagesPager.setVisibility(GONE);
        View shownView;
        // A null editView means no editor was saved, so the detail is shown.
        if (editView != null) {
            editView.setVisibility(VISIBLE);
            shownView = editView;
        } else {
            orderDetailView.setVisibility(VISIBLE);
            shownView = orderDetailView;
        }

        shownView.setAlpha(1.0f);
        if (trackListView != editView) {
            trackListView.setVisibility(GONE);
        }

        if (suggestedAddressesView != editView) {
            suggestedAddressesView.setVisibility(GONE);
        }

        // Restoring the crew-group editor is reported to the host.
        if (crewGroupPagerView != editView) {
            crewGroupPagerView.setVisibility(GONE);
        } else if (listener != null) {
            listener.onCrewGroupEditRestored();
        }

        if (requirementsView != editView) {
            requirementsView.setVisibility(GONE);
        }

        if (commentView != editView) {
            commentView.setVisibility(GONE);
        }

        if (phoneView != editView) {
            phoneView.setVisibility(GONE);
        }

        if (preOrderView != editView) {
            preOrderView.setVisibility(GONE);
        }

        // The detail is reset only when an editor, not the detail, is restored.
        if (orderDetailView != editView) {
            orderDetailView.resetScrollPosition();
            orderDetailView.collapseSections();
        }

        if (transporterView != editView) {
            transporterView.setVisibility(GONE);
        }

        if (flightNumberView != editView) {
            flightNumberView.setVisibility(GONE);
        }

        // resetEdit forgets the saved editor and makes DETAIL current.
        if (resetEdit) {
            editView = null;
            currentEdit = CurrentParamEdit.DETAIL;
        }

        if (listener != null) {
            listener.setMainContainerDraggingState(true);
        }

        // The sheet is made draggable again and the suggested-crew message shown on every restore.
        showSuggestedCrewMessage();
    }

    /**
     * Hides detail and editors only during crew selection.
     */
    public void hideEditViewsIfSelecting() {
        if (orderState == OrderProcessStep.SELECTING_AVAILABLE_CREW) {
            orderDetailView.setVisibility(GONE);
            hideAllEditViews();
        }
    }

    public boolean isDriverPhotoShown() {
        return comboCrewInfoView.isAllInfoHidden();
    }

    /**
     * Read from the progress bar's visibility, not from orderUpdating.
     */
    public boolean isOrderUpdating() {
        return orderUpdateProgress.getVisibility() != GONE;
    }

    /**
     * Cancel in the invalid-phone dialog. The controller's order gets the profile phone and the
     * input is cleared, so the next showDetailViewFromEdit passes the pattern check with an empty
     * number and closes.
     */
    public void onPhoneErrorCancelled() {
        String profilePhone = AuthProvider.getInstance().getPhoneNumber();
        UpdatedOrder order = OrderController.getInstance().getUpdatedOrder();
        if (order != null) {
            order.setPhoneToDial(profilePhone);
        }

        // An empty input skips the pattern check in showDetailViewFromEdit.
        phoneView.clearPhoneInput();
        showDetailViewFromEdit();
    }

    /**
     * The confirm button leaves the phone editor open with the typed number.
     */
    public void onPhoneErrorConfirmed() {
    }

    public void showLoadingProgress() {
        comboCrewInfoView.showLoadingProgress();
    }

    /**
     * Reads the crew on the uncreated order, not the controller's selected crew.
     */
    public boolean hasSelectedCrew() {
        UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
        return uncreatedOrder != null && uncreatedOrder.getSelectedCrew() != null;
    }

    /**
     * The next updateAutoSearchViews drops the open editor; the detail view is notified now.
     */
    public void markAutoSearchPending() {
        autoSearchPending = true;
        orderDetailView.onOrderUpdated();
    }

    public void setCrewGroupPending() {
        crewGroupPending = true;
    }

    public void setCrewPending() {
        crewPending = true;
    }

    /**
     * Hides the swipe pager and combo info only.
     */
    public void hideCrewSwipeAndInfo() {
        swipePagerView.setVisibility(GONE);
        comboCrewInfoView.setVisibility(GONE);
    }

    @Override
    public ViewGroup getRootView() {
        return rootView;
    }

    /**
     * Closes the open editor like a cancel.
     */
    @Override
    public void onCloseRequested() {
        showDetailViewFromEdit();
    }

    // The address editor's "Pick on the map" opens the map search.
    @Override
    public void onOpenMapClicked() {
        onMapOpened();
    }

    /**
     * The pager's edge flags are forwarded as the host's scroll and list flags.
     */
    @Override
    public void onSwipeChanged(boolean reachedLeftEdge, boolean reachedRightEdge) {
        onScrollStateChanged2(reachedLeftEdge, reachedRightEdge);
    }

    /**
     * Phone option from the detail opens the phone editor.
     */
    @Override
    public void onPhoneOptionSelected() {
        onPhoneEdit();
    }

    @Override
    public void onNotesOptionSelected() {
        onCommentEdit();
    }

    /**
     * A refresh request redraws the crew list.
     */
    @Override
    public void onRefreshRequested() {
        refreshCrewList();
    }

    @Override
    public void onBonusRequested() {
        showBonusEditAnimated();
    }

    // A card added from the payment editor is bound in the add card screen.
    @Override
    public void onAddCardRequested() {
        // Starts the add-card screen only when the context is an Activity; otherwise nothing
        // happens.
        if (getContext() instanceof Activity) {
            AddCardActivity.start((Activity) getContext(), null);
        }
    }

    // Confirming ends the bonus editor; finishEditing takes BONUS back to the payments editor.
    @Override
    public void onBonusConfirmed() {
        // Closes the bonus editor as confirmed, in the same order as onDone.
        hideEditOverlay();
        updateFlag = true;
        showDetailViewFromEdit();
        doneButtonClicked = true;
    }

    // The order's client agreement is loaded and stored, then the agreement screen opens.
    @Override
    public void onOfferDownload() {
        // Needs an active order. The download runs on the IO scheduler, and both success and error
        // end in onOfferDownloaded on the main thread, so the loading state is cleared either way.
        long orderId = OrderController.getInstance().getActiveOrder().getOrderId();
        disposables.add(OrderController.getInstance().downloadAgreement(orderId)
                .subscribeOn(app.rx.schedulers.IoScheduler.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(saved -> onOfferDownloaded(), error -> {
                    AppLogger.getInstance().logException(error);
                    onOfferDownloaded();
                }));
    }

    /** The agreement screen renders the stored agreement, or says it could not be loaded. */
    private void onOfferDownloaded() {
        // Clears the transporter view's loading state before the agreement screen opens.
        setTransporterLoading(false);
        com.zenrenix.taxophone.ui.agreement.AgreementActivity.start(getContext());
    }
}
