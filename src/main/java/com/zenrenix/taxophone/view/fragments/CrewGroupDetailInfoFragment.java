/*
 * Builds the detail page for one crew group: its name, image, minimum or estimated price (with a
 * struck-through pre-discount price), car list, a tariff description shown either as HTML in a
 * WebView or as plain text, an info button, and a raised, reduced, prize or auction banner.
 * newInstance attaches a CrewType before the view exists. onViewCreated binds the views and then
 * runs updateViews once, which does nothing when no crew type is attached. Every price and banner
 * decision reads the current state of process-wide singletons such as OrderController,
 * PaymentManager, JaldaToRepository, CrewTypeManager and AuthProvider. The fragment also reports
 * through CrewGroupListener.onSwipeChanged whether its description scroll can still move up or
 * down.
 */
package com.zenrenix.taxophone.view.fragments;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.transition.TransitionManager;

import com.bumptech.glide.Glide;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;
import com.zenrenix.taxophone.view.fragments.base.BaseFragment;

import app.garlavex.GarlaVexManager;

import auth.AuthProvider;

import app.log.AppLogger;

import com.bumptech.glide.request.RequestListener;

import app.widget.CrewTypePagerView;

import com.bumptech.glide.load.DataSource;

import app.order.OrderController;

import com.bumptech.glide.load.engine.GlideException;

import settings2.JaldaToRepository;

import app.company.TaxiCompanyRepository;

import app.util3.DisplayUtils;
import app.util3.UrlLauncher;
import app.util3.StringUtils;

import com.bumptech.glide.request.target.Target;

import crewtypes.CrewTypeManager;

import appstate.PaymentManager;

/**
 * All screen content comes from the crewType field and the singletons it queries. The only other
 * state is the bound views, the listener and the resumed flag.
 */
public class CrewGroupDetailInfoFragment extends BaseFragment {

    /**
     * The framework recreates fragments through this no-argument constructor. crewType is assigned
     * only by newInstance and is never written to the arguments Bundle, so a recreated instance
     * has a null crewType, and updateViews leaves the layout's default contents.
     */
    @Keep
    public CrewGroupDetailInfoFragment() {
        super();
    }

    private ConstraintLayout rootLayout;
    private TextView crewGroupNameView;
    private TextView currentPriceView;
    private TextView priceWithDiscountView;
    private TextView minPriceView;
    private ImageView crewTypeImage;
    private TextView tariffCarsView;
    private TextView tariffDescView;
    private WebView tariffHtmlDescView;
    private TextView tariffIncMsgView;
    private TextView tariffIncCommentView;
    private ImageView incImageView;
    private Group tariffIncGroup;
    private ImageButton infoImageButton;
    private ProgressBar imageLoadWaitBar;
    private NestedScrollView tariffDescScroll;
    private View tariffIncSeparator;
    private ProgressBar pageLoadBar;

    /**
     * Optional receiver of the scroll and swipe state. It can be null, so every call to it is
     * null-checked.
     */
    private CrewTypePagerView.CrewGroupListener crewGroupListener;

    /**
     * True only between onResume and onPause. Scroll callbacks check it so that a page that is not
     * in front does not report its scroll state.
     */
    private boolean resumed;
    private final boolean tariffFlag = false;
    /**
     * Set only by newInstance. Several update methods dereference it without a null check; they
     * are reached only through updateViews, which checks it first.
     */
    private CrewType crewType;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_crew_group_detail_info, container, false);
    }

    @Override
    public void onPause() {
        // resumed is cleared before the listener is notified, so a late scroll callback cannot
        // overwrite the state reported on the next line.
        resumed = false;
        // On leaving the page, reports both directions as allowed, so the listener is not left
        // holding this page's scroll limits.
        if (crewGroupListener != null) crewGroupListener.onSwipeChanged(true, true);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before dispatching so that later scroll changes are also forwarded. The listener
        // gets the current scroll state on every resume.
        resumed = true;
        dispatchScrollState();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindViews must run first because every update method writes through the fields it
        // assigns.
        bindViews(view);
        updateViews();
    }

    private boolean hasHtmlTariffInfo() {
        // TextUtils.isEmpty is true for both null and "", so either one means no HTML description.
        return crewType != null && !TextUtils.isEmpty(crewType.getHtmlTariffInfo());
    }

    /**
     * A null type counts as neither group. The result gates the prize state in both the price
     * color and the increase banner.
     */
    private boolean isNormalOrSuperGroup(CrewType crewType) {
        if (crewType == null) return false;
        return crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.NORMAL ||
                crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP;
    }

    /**
     * Looks up the company chat URL for the currently selected VTM. Only the info button uses
     * this, and it shows the button only when the URL is non-empty.
     */
    private boolean hasChatUrl() {
        VtmInfo vtm = GarlaVexManager.getInstance().findSelectedVtm();
        String chatUrl = TaxiCompanyRepository.getInstance().getCompanyChatUrl(vtm);
        return !TextUtils.isEmpty(chatUrl);
    }

    private void bindViews(@NonNull View view) {
        rootLayout = view.findViewById(R.id.root);
        crewGroupNameView = view.findViewById(R.id.crew_group_name);
        currentPriceView = view.findViewById(R.id.current_price);
        priceWithDiscountView = view.findViewById(R.id.price_with_discount);
        minPriceView = view.findViewById(R.id.min_price);
        crewTypeImage = view.findViewById(R.id.crew_type_image);
        tariffCarsView = view.findViewById(R.id.tariff_cars);
        tariffDescView = view.findViewById(R.id.tariff_desc);
        tariffHtmlDescView = view.findViewById(R.id.tariff_html_desc);
        tariffIncMsgView = view.findViewById(R.id.tariff_inc_msg);
        tariffIncCommentView = view.findViewById(R.id.tariff_inc_comment);
        incImageView = view.findViewById(R.id.inc_image_view);
        tariffIncGroup = view.findViewById(R.id.tariff_inc_group);
        infoImageButton = view.findViewById(R.id.info_image_view);
        imageLoadWaitBar = view.findViewById(R.id.image_load_wait_bar);
        tariffDescScroll = view.findViewById(R.id.tariff_desc_scroll);
        tariffIncSeparator = view.findViewById(R.id.tariff_inc_separator);
        pageLoadBar = view.findViewById(R.id.page_load_bar);


        // One-time setup that depends on the bound views. The strike-through flag stays on the
        // discount view for its whole life, whatever text it later gets.
        strikeThroughPrice();
        setupScrollListener();
        setupOverScroll(tariffDescScroll);
    }

    /**
     * Runs only from updateDescription, and only when HTML tariff info exists. The HTML is wrapped
     * by StringUtils.wrapHtml and loaded with a null base URL. With LOAD_NO_CACHE, the WebView
     * does not serve its resources from the cache.
     */
    private void setupWebView() {
        tariffHtmlDescView.getSettings().setJavaScriptEnabled(true);
        tariffHtmlDescView.getSettings().setDomStorageEnabled(true);
        tariffHtmlDescView.getSettings().setBuiltInZoomControls(true);
        tariffHtmlDescView.getSettings().setDisplayZoomControls(false);
        tariffHtmlDescView.getSettings().setUseWideViewPort(true);
        tariffHtmlDescView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // An initial scale of 0 leaves the zoom level to the WebView's default, which works
        // together with the wide viewport set above.
        tariffHtmlDescView.setInitialScale(0);
        tariffHtmlDescView.setWebChromeClient(new WebChromeClient());
        tariffHtmlDescView.setWebViewClient(UrlLauncher.createWebViewClient(pageLoadBar, getContext()));
        tariffHtmlDescView.loadDataWithBaseURL(null, StringUtils.wrapHtml(crewType != null ? crewType.getHtmlTariffInfo() : ""), "text/html", "utf-8", null);

        // The handler consumes the long press. Together with the two lines below, this means a
        // long press on the description opens no selection menu and gives no haptic feedback.
        tariffHtmlDescView.setOnLongClickListener(CrewGroupDetailInfoFragment::onTariffHtmlLongClick);
        tariffHtmlDescView.setLongClickable(false);
        tariffHtmlDescView.setHapticFeedbackEnabled(false);
    }

    private void strikeThroughPrice() {
        // ORs the flag into the existing paint flags, so flags already set on the view are kept.
        priceWithDiscountView.setPaintFlags(priceWithDiscountView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    private void setupScrollListener() {
        // Every scroll position change of the description goes to onScrollChanged. The coordinates
        // themselves are ignored.
        tariffDescScroll.setOnScrollChangeListener(this::onScrollChanged);
    }

    private void onScrollChanged(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Only the resumed page reports, so off-screen pages do not change the listener's state.
        if (resumed) dispatchScrollState();
    }

    private void dispatchScrollState() {
        // canScrollVertically(1) tests scrolling down and -1 tests scrolling up. For example, at
        // the top of long content the call is onSwipeChanged(true, false), and at the bottom it is
        // onSwipeChanged(false, true).
        boolean canScrollDown = tariffDescScroll.canScrollVertically(1);
        boolean canScrollUp = tariffDescScroll.canScrollVertically(-1);
        // When nothing can scroll, downward scrolling is reported as allowed
        boolean canScroll = canScrollDown || canScrollUp ? canScrollDown : true;
        if (crewGroupListener != null) crewGroupListener.onSwipeChanged(canScroll, canScrollUp);
    }

    /**
     * Returning true marks the long click as handled, so the WebView does not act on it.
     */
    private static boolean onTariffHtmlLongClick(View v) {
        return true;
    }

    /**
     * The info button opens the tariffs screen. It is wired up only when updateInfoButton decides
     * the button is visible.
     */
    private void onInfoClick(View v) {
        TariffsActivity.start(getContext());
    }

    /**
     * Can be called before or after the view exists. onResume sends the state to whichever
     * listener is set at that time.
     */
    public void setCrewGroupListener(CrewTypePagerView.CrewGroupListener crewGroupListener) {
        this.crewGroupListener = crewGroupListener;
    }

    /**
     * updateMinPrice runs before updatePrices. Both write minPriceView, and the early returns in
     * updatePrices can hide the minimum price that the earlier call set.
     */
    private void updateViews() {
        if (crewType != null) {
            updateName();
            loadImage();
            updateMinPrice();
            updatePrices();
            updateCarsText();
            updateDescription();
            updateInfoButton();
            updateIncreaseInfo();
        }
    }

    private void updateName() {
        if (crewType != null) {
            crewGroupNameView.setText(crewType.getName());
        }
    }

    /**
     * Links the image's bottom to the car text first and shows the spinner. The empty-path branch
     * and the load-failure callback both undo that link through resetTariffCarsConstraints.
     */
    private void loadImage() {
        connectImageToCars();
        imageLoadWaitBar.setVisibility(View.VISIBLE);

        if (crewType.getImgPath().isEmpty()) {
            crewTypeImage.setVisibility(View.GONE);
            imageLoadWaitBar.setVisibility(View.GONE);
            resetTariffCarsConstraints();
        } else {
            Context context = getContext();
            // Falls back to the application instance when the fragment is detached, so the Glide
            // request always has a context. With the application context, Glide ties the request
            // to the application's lifecycle.
            if (context == null) context = TaxophoneApplication.instance();

            // Sizes the decoded image to half the screen width in a 4:3 box. For a 1080 px wide
            // screen, that is 540 by 405 px.
            int width = DisplayUtils.getScreenWidth() / 2;
            int height = (int) (width * 0.75);

            Glide
                    .with(context)
                    .load(crewType.getImgPath())
                    .override(width, height)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            imageLoadWaitBar.setVisibility(View.GONE);
                            resetTariffCarsConstraints();
                            // Returning false lets Glide carry on with its normal failure handling
                            // on the target. Here, only the spinner and the constraints are
                            // changed.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // The ready callback can arrive after the view has been torn down. Any
                            // exception from hiding the spinner is logged and not thrown out of
                            // the Glide callback.
                            try {
                                imageLoadWaitBar.setVisibility(View.GONE);
                            } catch (Exception e) {
                                AppLogger.getInstance().logException(e);
                            }
                            // Returning false lets Glide put the drawable into crewTypeImage
                            // itself.
                            return false;
                        }

                    })
                    .into(crewTypeImage);
        }
    }

    /**
     * Clones the live constraints so that only the one connection changes, then puts the image
     * directly above tariff_cars.
     */
    private void connectImageToCars() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.connect(R.id.crew_type_image, ConstraintSet.BOTTOM, R.id.tariff_cars, ConstraintSet.TOP, 0);
        constraintSet.applyTo(rootLayout);
        rootLayout.requestLayout();
    }

    private void updateMinPrice() {
        // JaldaTo and bus types never show a minimum price. This early exit clears the text but
        // leaves the view's visibility unchanged.
        if (crewType != null && (crewType.isJaldaTo() || crewType.isBusType())) {
            minPriceView.setText(null);
            return;
        }

        if (crewType != null && !crewType.needToShowEstimate()) {
            minPriceView.setText(null);
            return;
        }

        OrderController orderManager = OrderController.getInstance();
        // While an existing order is being updated, a positive preliminary cost in online mode
        // makes the minimum price redundant. A missing preliminary info counts as a cost of 0.
        if (orderManager.getUpdatedOrder() != null) {
            OrderPreliminaryInfo info = orderManager.getPreliminaryInfo();
            double currentCost = info != null ? info.getCostForCrewGroup(crewType).getCost() : 0d;
            if (currentCost > 0 && orderManager.isOnlineMode()) {
                minPriceView.setText(null);
                minPriceView.setVisibility(View.GONE);
                return;
            }
        }
        AddressBeforeCreating addressBeforeCreating = orderManager.getUncreatedOrder().getDestinationAddress();

        // When a destination is in play and the order is ready for pricing, updatePrices shows the
        // actual cost, so the minimum price is hidden.
        if ((JaldaToRepository.getInstance().isUseDestinations() || addressBeforeCreating != null) && isOrderReadyForPrice()) {
            minPriceView.setText(null);
            minPriceView.setVisibility(View.GONE);
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        int currentCrewTypeId = CrewTypeManager.getInstance().getCurrentCrewTypeId();

        double basePrice;
        // If any of the four auction-related conditions holds, the base price is passed through
        // getAuctionCost. Otherwise the plain base price from getBasePrice is used.
        if ((orderManager.isAuctionEnabled() && crewType.getCrewTypeId() == currentCrewTypeId) ||
                orderManager.isCrewTypeFlag(crewType) ||
                (orderManager.canUseCrewType(crewType) && paymentManager.isAuction()) ||
                (orderManager.isCrewTypeAllowed(crewType) && paymentManager.isAuction())) {
            basePrice = orderManager.getAuctionCost(getBasePrice(), crewType);
        } else {
            basePrice = getBasePrice();
        }

        boolean cardPaymentActive = orderManager.isCardPaymentEnabled();
        boolean canUseAuctionOrders = crewType.canUseAuctionOrders();
        double currentCost = 0;
        OrderPreliminaryInfo preliminaryInfo = orderManager.getPreliminaryInfo();
        if (preliminaryInfo != null) {
            currentCost = preliminaryInfo.getCostForCrewGroup(crewType).getCost();
        }

        double auctionCost = paymentManager.getAuctionCostForCrew(crewType);

        // Text is chosen by priority: an editable order shows the "from" format with the base
        // price; a positive base price comes next; then a positive destination cost; then card
        // payment or an auction with a positive auction cost. For example, a base price of 250
        // that is neither editable nor auction shows the "from" format with 250 formatted by
        // formatPriceWithKey.
        if (orderManager.isOrderEditAllowed()) {
            minPriceView.setText(String.format(TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from), PaymentManager.getInstance().formatPrice(basePrice)));
        } else if (basePrice > 0) {
            // Editable prices and flagged crew types show the bare base price without the "from"
            // wording. Auction crews show the auction cost instead.
            if (orderManager.isPriceEditable(crewType) || orderManager.isCrewTypeFlag(crewType)) {
                minPriceView.setText(paymentManager.formatPriceWithKey(basePrice));
            } else if (paymentManager.isAuctionForCrew(crewType) || paymentManager.isAuctionForCrew(crewType)) {
                minPriceView.setText(paymentManager.formatPriceWithKey(auctionCost));
            } else {
                minPriceView.setText(String.format(TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from), paymentManager.formatPriceWithKey(basePrice)));
            }
            // Only the positive base price branch sets the view to visible here. The "from"
            // branches below leave its visibility as it was.
            minPriceView.setVisibility(View.VISIBLE);
            return;
        } else if (isDestinationPriceRequired() && currentCost > 0) {
            minPriceView.setText(String.format(TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from), paymentManager.formatPriceWithKey(currentCost)));
        } else if (cardPaymentActive || (canUseAuctionOrders && auctionCost > 0)) {
            // currentCost comes from the preliminary info and is 0 when there is none.
            minPriceView.setText(String.format(TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from), paymentManager.formatPriceWithKey(currentCost)));
        } else {
            minPriceView.setText(null);
            minPriceView.setVisibility(View.GONE);
            return;
        }
    }

    /**
     * Decides whether a real price can be shown instead of a minimum. When an existing order is
     * being edited and its detail can be opened, online mode alone decides the result.
     */
    private boolean isOrderReadyForPrice() {
        OrderController orderManager = OrderController.getInstance();
        UncreatedOrder uncreatedOrder = orderManager.getUncreatedOrder();

        if (orderManager.getUpdatedOrder() != null && orderManager.isOrderEditingEnabled() && orderManager.canOpenOrderDetail()) {
            return orderManager.isOnlineMode();
        }

        AddressBeforeCreating departureAddress = orderManager.getDepartureAddressFromState();
        AddressBeforeCreating destinationAddress = uncreatedOrder.getDestinationAddress();
        boolean departureAllowed = OrderController.getInstance().isDepartureAllowed();

        boolean emptyDeparture = (departureAddress == null || departureAddress.isEmptyTitle());
        // The destination counts as missing only when departure is allowed. If departure is not
        // allowed, emptyDestination is false whatever the destination is.
        boolean emptyDestination = departureAllowed && (destinationAddress == null || destinationAddress.isEmptyTitle());
        boolean isDestinationRequired = JaldaToRepository.getInstance().isUseDestinations();
        boolean isAvailableState = CrewTypeManager.getInstance().isAvailableState();
        // Every condition must hold: online mode, destinations not required, both addresses
        // titled, not in the available state, and no active order.
        return orderManager.isOnlineMode() && !isDestinationRequired && !emptyDeparture && !emptyDestination && !isAvailableState && !orderManager.hasActiveOrder();
    }

    private void updatePrices() {
        // For destination-based or JaldaTo types, an order that is ready for pricing hides the
        // minimum price and stops here. In that case the current price view is left as it was.
        if (JaldaToRepository.getInstance().isUseDestinations() || crewType.isJaldaTo()) {
            if (isOrderReadyForPrice()) {
                minPriceView.setText(null);
                minPriceView.setVisibility(View.GONE);
                return;
            }
        }

        if (crewType != null && crewType.isBusType()) {
            minPriceView.setText(null);
            minPriceView.setVisibility(View.GONE);
            return;
        }

        if (crewType != null && !crewType.needToShowEstimate()) {
            minPriceView.setText(null);
            minPriceView.setVisibility(View.GONE);
            return;
        }

        if (JaldaToRepository.getInstance().isUseDestinations() && isOrderReadyForPrice()) {
            minPriceView.setText(null);
            minPriceView.setVisibility(View.GONE);
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        OrderController orderManager = OrderController.getInstance();
        OrderPreliminaryInfo info = orderManager.getPreliminaryInfo();

        // Without preliminary info, readiness, permission to set a departure, or an auth token,
        // the current price is cleared and nothing else changes.
        if (info == null || !isOrderReadyForPrice() || !orderManager.isDepartureAllowed()) {
            currentPriceView.setText(null);
            return;
        }

        if (!AuthProvider.getInstance().hasToken()) {
            currentPriceView.setText(null);
            return;
        }

        if (crewType instanceof FakeCrewType) {
            // For a FakeCrewType, whether the estimate is final is taken from whether the current
            // crew type can be changed. The tilde decision below reads this flag.
            crewType.setEstimateIsFinal(orderManager.isCurrentCrewTypeChangeable());
        }

        OrderPreliminaryInfo.Cost cost = info.getCostForCrewGroup(crewType);
        String tildaChar = "~";
        double currentCost;
        // When canUseCrewType is true, the raw cost is passed through getAuctionCost, in the same
        // way updateMinPrice adjusts the base price.
        if (orderManager.canUseCrewType(crewType)) {
            currentCost = orderManager.getAuctionCost(cost.getCost(), crewType);
        } else {
            currentCost = cost.getCost();
        }

        String tilda = "";
        // A "~" prefix marks an approximate price. It is added only for a positive cost whose
        // estimate is not final, when the price is not editable and the crew type is not in
        // auction mode. For example, a cost of 300 that is not final is shown as "~" followed by
        // the formatted 300.
        if (!crewType.isEstimateIsFinal() && !orderManager.isPriceEditable(crewType) && !(orderManager.canUseCrewType(crewType) && paymentManager.isAuction())) {
            if (currentCost > 0) {
                tilda = tildaChar;
            }
        }

        // Editable orders show the price through formatPrice, without a discount check.
        if (orderManager.isOrderEditAllowed()) {
            currentPriceView.setText(String.format("%1$s%2$s", tilda, paymentManager.formatPrice(currentCost)));
        } else {
            // If the discounted price differs and discounts may be shown, the original price goes
            // to the struck-through view and the discounted price becomes the main one. For
            // example, 500 becomes 450: the struck-through view shows 500 (when estimates are
            // shown) and the current price shows 450.
            double discountPrice = paymentManager.getFinalPriceForCrewType(currentCost, currentCost);
            if (discountPrice != currentCost && paymentManager.canShowDiscount()) {
                String price = paymentManager.formatPriceWithKey(currentCost);
                if (crewType.needToShowEstimate()) {
                    priceWithDiscountView.setText(String.format("%1$s%2$s", tilda, price));
                } else {
                    priceWithDiscountView.setText(null);
                }
                currentPriceView.setText(String.format("%1$s%2$s", tilda, paymentManager.formatPriceWithKey(discountPrice)));
            } else {
                currentPriceView.setText(String.format("%1$s%2$s", tilda, paymentManager.formatPriceWithKey(currentCost)));
                priceWithDiscountView.setText(null);
                priceWithDiscountView.setVisibility(View.GONE);
            }
        }

        boolean isInc = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
        boolean isDec = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
        // Prize applies only to normal or super groups, and only when the tariff is neither
        // increased nor reduced. Any of the three colors the price with the accent color unless
        // the price is editable.
        boolean isPrize = info.isPrize() && isNormalOrSuperGroup(crewType) && !isInc && !isDec;
        int textColor = R.color.vtm_info_text_color;
        if (getContext() != null && !orderManager.isPriceEditable(crewType) && (isPrize || isInc || isDec)) {
            textColor = R.color.accent;
        }
        currentPriceView.setTextColor(ContextCompat.getColor(getContext(), textColor));
    }

    private void updateCarsText() {
        // Because && binds tighter than ||, cars are shown for any type that is not JaldaTo, and
        // for JaldaTo types only when destinations are used.
        if (crewType != null && !crewType.isJaldaTo() ||
                crewType != null && JaldaToRepository.getInstance().isUseDestinations()) {
            tariffCarsView.setText(crewType.getCars());
        } else {
            tariffCarsView.setText(null);
        }
    }

    private void updateInfoButton() {
        // Shown only when there is something to show (a per-km minimum text or HTML info), a chat
        // URL exists, and destinations are not used.
        if (crewType != null &&
                (!TextUtils.isEmpty(crewType.getMinCostForKmFormat()) || !TextUtils.isEmpty(crewType.getHtmlTariffInfo())) &&
                hasChatUrl() && !JaldaToRepository.getInstance().isUseDestinations()) {
            infoImageButton.setVisibility(View.VISIBLE);
            infoImageButton.setOnClickListener(this::onInfoClick);
        } else {
            infoImageButton.setVisibility(View.GONE);
            // The hidden button also has its click listener cleared, so it keeps no handler.
            infoImageButton.setOnClickListener(null);
        }
    }

    private void updateDescription() {
        // HTML info takes priority over the plain per-km text, and only in that case is the
        // WebView set up and loaded.
        if (hasHtmlTariffInfo()) {
            setupWebView();
            tariffHtmlDescView.setVisibility(View.VISIBLE);
            tariffDescView.setVisibility(View.GONE);
        } else {
            tariffDescView.setVisibility(View.VISIBLE);
            tariffHtmlDescView.setVisibility(View.GONE);

            if (crewType != null) {
                tariffDescView.setText(crewType.getMinCostForKmFormat());
            }
        }
    }

    private void resetTariffCarsConstraints() {
        // beginDelayedTransition has to be called before the constraint change so the change is
        // animated. It is skipped when the fragment is not visible.
        if (isVisible()) TransitionManager.beginDelayedTransition(rootLayout);

        // This runs from the Glide failure callback as well, possibly after detach, so the context
        // falls back to the application instance for reading the dimension.
        Context context = getContext();
        if (context == null) context = TaxophoneApplication.instance();

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        // Removes the image-to-cars link that connectImageToCars made and pins tariff_cars below
        // top_guideline. getDimension returns pixels, and the cast truncates them.
        constraintSet.clear(R.id.crew_type_image, ConstraintSet.BOTTOM);
        constraintSet.connect(R.id.tariff_cars, ConstraintSet.TOP, R.id.top_guideline, ConstraintSet.BOTTOM, (int) context.getResources().getDimension(R.dimen.medium_margin));
        constraintSet.applyTo(rootLayout);
        rootLayout.requestLayout();
    }

    private void updateIncreaseInfo() {
        OrderController orderManager = OrderController.getInstance();
        OrderPreliminaryInfo info = orderManager.getPreliminaryInfo();
        // Without preliminary info, or for bus and non-normal types, the whole banner is hidden
        // and no message is set.
        if (info == null || crewType.isBusType() || !crewType.isNormalType()) {
            tariffIncGroup.setVisibility(View.GONE);
            tariffIncCommentView.setVisibility(View.GONE);
            tariffIncSeparator.setVisibility(View.GONE);
            return;
        }

        OrderPreliminaryInfo.Cost cost = info.getCostForCrewGroup(crewType);
        boolean allowCrewType = orderManager.canUseCrewType(crewType);
        // Because && binds tighter than ?:, a type that is not normal or super always yields
        // false. Otherwise, inside SelectCrewActivity the order's prize flag is used, and
        // elsewhere the preliminary info's prize flag is used.
        boolean orderLoaded = isNormalOrSuperGroup(crewType) && getContext() instanceof SelectCrewActivity ?
                orderManager.isPrizeOrder() : isNormalOrSuperGroup(crewType) && info.isPrize();
        boolean isIncreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
        boolean isDecreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
        // The banner and its separator are shown if the tariff is increased or reduced, the prize
        // state holds, or the crew type can be used for auction.
        boolean visible = isIncreased || isDecreased || orderLoaded || allowCrewType;
        
        tariffIncGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
        tariffIncSeparator.setVisibility(visible ? View.VISIBLE : View.GONE);

        String comment = cost.getTariffComment();
        // Auction text takes priority over prize, increase and decrease messages, and it always
        // shows its fixed comment.
        if (allowCrewType) {
            tariffIncMsgView.setText(R.string.auction_tariff_msg);
            tariffIncCommentView.setText(R.string.crew_type_detail_auction_info);
            tariffIncCommentView.setVisibility(View.VISIBLE);
        } else if (info.isPrize()) {
            // Within a prize quote, a prize order shows only its title and hides the comment.
            // Increase and decrease titles come next, and a tariff comment is shown only when none
            // of these apply.
            if (orderLoaded) {
                tariffIncMsgView.setText(R.string.prize_trip_title);
                tariffIncCommentView.setText(null);
                tariffIncCommentView.setVisibility(View.GONE);
            } else if (isIncreased) {
                tariffIncMsgView.setText(R.string.tariff_increased_dialog_title);
            } else if (isDecreased) {
                tariffIncMsgView.setText(R.string.tariff_decreased_dialog_title);
            } else if (!TextUtils.isEmpty(comment) && visible) {
                tariffIncCommentView.setText(comment);
                tariffIncCommentView.setVisibility(View.VISIBLE);
            } else {
                tariffIncCommentView.setText(null);
                tariffIncCommentView.setVisibility(View.GONE);
            }
        } else {
            // In the non-prize case, the comment and the increase or decrease title are set
            // separately, so both can appear together.
            if (!TextUtils.isEmpty(comment) && visible) {
                tariffIncCommentView.setText(comment);
                tariffIncCommentView.setVisibility(View.VISIBLE);
            } else {
                tariffIncCommentView.setText(null);
                tariffIncCommentView.setVisibility(View.GONE);
            }

            if (isIncreased) {
                tariffIncMsgView.setText(R.string.tariff_increased_dialog_title);
            } else if (isDecreased) {
                tariffIncMsgView.setText(R.string.tariff_decreased_dialog_title);
            }
        }

        // The icon follows the same priority as the text: auction, prize, increased, decreased.
        // With none of these, the image is cleared.
        if (orderManager.canUseCrewType(crewType)) {
            incImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_auction));
        } else if (orderLoaded) {
            incImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_tariff_prize));
        } else if (isIncreased) {
            incImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_tariff_increased));
        } else if (isDecreased) {
            incImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_tariff_decreased));
        } else {
            incImageView.setImageBitmap(null);
        }
    }

    /**
     * With card payment, the base price is the preliminary cost for this group, and 0 when there
     * is no preliminary info yet. Otherwise it is the type's minimum cost. Negative values are
     * clamped, so -1 becomes 0.
     */
    private double getBasePrice() {
        if (crewType != null) {
            double price = 0D;
            if (OrderController.getInstance().isCardPaymentEnabled()) {
                OrderPreliminaryInfo info = OrderController.getInstance().getPreliminaryInfo();
                if (info == null) return 0d;
                OrderPreliminaryInfo.Cost cost = info.getCostForCrewGroup(crewType);
                price = cost.getCost();
            } else {
                price = crewType.getMinCost();
            }
            return Math.max(price, 0d);
        }
        return 0d;
    }

    /**
     * Each early return rules out a case where a destination-based price cannot apply: no token,
     * offline, departure not allowed, or a partner or delivery type.
     */
    private boolean isDestinationPriceRequired() {
        if (!AuthProvider.getInstance().hasToken()) return false;

        OrderController orderManager = OrderController.getInstance();

        if (!orderManager.isOnlineMode()) return false;

        if (!orderManager.isDepartureAllowed()) return false;

        if (crewType.isPartnerType() || crewType.isDeliveryType()) return false;

        boolean orderLoaded = orderManager.hasActiveOrder();
        AddressBeforeCreating destinationAddress = orderManager.getUncreatedOrder().getDestinationAddress();

        // Requires a titled destination on the order being built and no active order.
        return (destinationAddress != null && !destinationAddress.isEmptyTitle() && !orderLoaded);
    }

    /**
     * The crew type is assigned directly and is not stored in arguments. It must be set before the
     * view is created, because updateViews reads it only once, from onViewCreated.
     */
    public static CrewGroupDetailInfoFragment newInstance(CrewType crewType) {
        CrewGroupDetailInfoFragment crewGroupDetailInfoFragment = new CrewGroupDetailInfoFragment();
        crewGroupDetailInfoFragment.crewType = crewType;
        return crewGroupDetailInfoFragment;
    }

    /**
     * Returns the attached type, or null for an instance the framework recreated through the
     * no-argument constructor.
     */
    public CrewType getCrewType() {
        return crewType;
    }
}
