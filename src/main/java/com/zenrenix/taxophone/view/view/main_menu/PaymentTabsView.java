/*
 * Shows a bottom strip of up to three tabs: payment method, requirements and pre-order time.
 * Whether each tab is active comes from three flags: PaymentManager.isCashAllowedNow,
 * RequirementsRepository.needsUpdate and OrderController.isDelivery. onAttached tells the listener
 * to refresh, then splits the width with guidelines, grows the height and fills each tab's icons
 * and texts. Selection is visual only: setSelectedTab maps a position to buildTabViews, which
 * packs the selected tab and the other two into a TabViews bundle. applyTabStyle then animates
 * colours and icon alphas on that bundle. buildTabViews reads selectedTab before setSelectedTab
 * overwrites it, so the previously selected tab's texts can be dimmed.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import appstate.PaymentManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import app.departure.DepartureTimeManager;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;

import crewtypes.CrewTypeManager;

import java.util.Date;
import java.util.List;

import app.client.ClientInfoRepository;

import app.order.OrderController;

import settings2.JaldaToRepository;

import app.util3.SystemUtils;

import requirements.RequirementsRepository;

/**
 * Bottom tab bar with up to three tabs (payment type, requirements, pre-order time); each tab is
 * shown only when its condition holds in PaymentManager, RequirementsRepository or OrderController.
 */
public class PaymentTabsView extends PaymentMenuBaseView implements View.OnClickListener {

    /**
     * Callbacks to the owner. onRefresh fires at the start of onAttached, before any flag is read,
     * so state the listener changes there is seen by the same refresh. The three click callbacks
     * are dispatched from onClick by view id.
     */
    public interface TabSelectionListener {
        void onRefresh();
        void onPaymentTypeTabClick();
        void onRequirementsTabClick();
        void onPreOrderTimeTabClick();
    }

    /**
     * The ConstraintLayout whose guideline_0 and guideline_1 positions updateGuidelines rewrites
     * on every refresh.
     */
    private ConstraintLayout rootLayout;
    /**
     * Each Group toggles one tab's views as a unit. updateGuidelines sets them first, and the
     * update methods run after it in onAttached and may change them again. For example, in
     * single-tab mode updateGuidelines makes paymentGroup GONE and updatePaymentTypeView then
     * makes it INVISIBLE.
     */
    private Group paymentGroup;
    private Group requirementsGroup;
    private Group preOrderTimeGroup;
    private View paymentTypeTabView;
    private ImageView paymentTypeIcon;
    private ImageView paymentTypeIconUnselected;
    private TextView paymentTypeName;
    private TextView paymentTypeSubtitle;
    private View requirementsTabView;
    private ImageView requirementsIcon;
    private ImageView requirementsIconUnselected;
    private TextView requirementsLabel;
    private TextView requirementsCounter;
    private View preOrderTimeTabView;
    private TextView dateTimeText;
    private TextView flightNumberText;
    private TextView preOrderLabel;
    private ImageView preOrderTimeIcon;
    private ImageView preOrderTimeIconUnselected;
    /**
     * Requested minimum height in pixels. It stays 0 until setHeight is called, and adjustHeight
     * ignores 0.
     */
    private int targetHeight;
    /**
     * Last position passed to setSelectedTab (0 requirements, 1 payment, 2 pre-order), 0 by
     * default. It is stored after styling, so buildTabViews sees the previous selection.
     */
    private int selectedTab;

    /**
     * May be null at any time, and every callback site checks it first.
     */
    @Nullable
    private TabSelectionListener listener;
    // Bonus icons of SberPay and SBP cards; MasterCard keeps bitmapCache and Visa bitmapIcon.
    private Bitmap sberPayBitmap;
    /**
     * These bitmaps and drawables are built lazily the first time their card type is shown with a
     * bonus. They are then reused on every later refresh, so each icon is decoded once per view
     * instance.
     */
    private Drawable sberPayDrawable;
    private Bitmap sbpBitmap;
    private Drawable sbpDrawable;

    /**
     * Inflates during construction, so every view field is bound before any other method can run.
     * A missing id in the layout would leave a field null and make findViews throw on the first
     * setOnClickListener.
     */
    public PaymentTabsView(@NonNull Context context) {
        super(context);
        inflateLayout();
    }

    /**
     * attachToRoot is true, so the inflated hierarchy becomes this view's child. findViews must
     * run only after that, because it looks the ids up in this view.
     */
    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_full_tabs_and_button_view, this, true);
        findViews();
    }

    /**
     * Binds every child once and registers this view as the click listener of the three tab areas,
     * so onClick can tell them apart by id. The pre-order icons are tinted only if delivery is on
     * at construction time. Otherwise they keep whatever the layout gives them, and nothing later
     * sets them. The requirements icons set here are set again in updateRequirementsView on each
     * refresh.
     */
    private void findViews() {
        this.rootLayout = findViewById(R.id.root);
        this.paymentTypeIcon = findViewById(R.id.payment_type_icon);
        this.paymentTypeIconUnselected = findViewById(R.id.payment_type_icon_unselected);
        this.paymentTypeName = findViewById(R.id.payment_type_name);
        this.paymentTypeSubtitle = findViewById(R.id.payment_type_subtitle);
        this.paymentTypeTabView = findViewById(R.id.payment_type_tab_view);
        this.paymentTypeTabView.setOnClickListener(this);
        this.paymentGroup = findViewById(R.id.payment_group);
        this.requirementsIcon = findViewById(R.id.requirements_icon);
        this.requirementsIcon.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_requirements));
        this.requirementsIconUnselected = findViewById(R.id.requirements_icon_unselected);
        this.requirementsIconUnselected.setImageDrawable(BitmapUtils.tintDrawableWithColor(getContext(), R.drawable.ic_requirements, R.color.secondary_accent_color));
        this.requirementsCounter = findViewById(R.id.requirements_counter);
        this.requirementsLabel = findViewById(R.id.requirements_label);
        this.requirementsLabel.setText(R.string.requirements_views_list_title);
        this.requirementsTabView = findViewById(R.id.requirements_tab_view);
        this.requirementsTabView.setOnClickListener(this);
        this.requirementsGroup = findViewById(R.id.requirements_group);
        this.preOrderTimeIcon = findViewById(R.id.pre_order_time_icon);
        this.preOrderTimeIconUnselected = findViewById(R.id.pre_order_time_icon_unselected);
        if (OrderController.getInstance().isDelivery()) {
            this.preOrderTimeIcon.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_pre_order));
            this.preOrderTimeIconUnselected.setImageDrawable(BitmapUtils.tintDrawableWithColor(getContext(), R.drawable.ic_pre_order, R.color.secondary_accent_color));
        }
        this.preOrderLabel = findViewById(R.id.pre_order_lable);
        this.preOrderLabel.setText(R.string.requirements_views_pre_order_time);
        this.dateTimeText = findViewById(R.id.date_time);
        this.flightNumberText = findViewById(R.id.flight_number);
        this.preOrderTimeTabView = findViewById(R.id.pre_order_time_tab_view);
        this.preOrderTimeTabView.setOnClickListener(this);
        this.preOrderTimeGroup = findViewById(R.id.pre_order_time_group);
    }

    /**
     * Recolours the counter badge background in place to the accent colour. This works only for
     * ColorDrawable and GradientDrawable backgrounds; any other background type keeps its colour.
     */
    private void tintRequirementsCounter() {
        final int countersFragmentColor = ContextCompat.getColor(getContext(), R.color.accent);
        if (requirementsCounter.getBackground() instanceof ColorDrawable) {
            ColorDrawable background = (ColorDrawable) requirementsCounter.getBackground();
            if (background != null) {
                background.setColor(countersFragmentColor);
            }
        } else if (requirementsCounter.getBackground() instanceof GradientDrawable) {
            GradientDrawable background = (GradientDrawable) requirementsCounter.getBackground();
            if (background != null) {
                background.setColor(countersFragmentColor);
            }
        }
    }

    /**
     * Styles the bundle from buildTabViews. The first tab slot, title, subtitle and icon are the
     * newly selected tab; the requirements-named slots are the second tab and the pre-order-named
     * slots the third. Each tab has an accent-tinted icon and a secondary-tinted one, and
     * selection is shown by their alphas. The selected tab's accent icon goes to 1 and its
     * secondary icon to 0. The other two tabs' accent icons go to 0 and their secondary icons to
     * 1. With animate false, the same end values are set at once, with null checks.
     */
    private void applyTabStyle(@NonNull final TabViews tabViews, final boolean animate) {
        final int transparentTabColor = ContextCompat.getColor(getContext(), R.color.tabs_transparent_layer);
        final int selectedTabColor;
        if (SystemUtils.isDarkThemeActive()) {
            // Opaque colour literals chosen by SystemUtils.isDarkThemeActive on every call, not
            // read from resources like the other colours.
            selectedTabColor = 0xFF3C3C3C;
        } else {
            selectedTabColor = 0xFFFFFFFF;
        }
        final int accentColor = ContextCompat.getColor(getContext(), R.color.accent);
        final int secondaryAccentColor = ContextCompat.getColor(getContext(), R.color.secondary_accent_color);
        // Secondary-tinted icons are set without animation even when animate is true. Only the
        // accent-tinted icons fade.
        if (tabViews.paymentTabIconUnselected != null) {
            tabViews.paymentTabIconUnselected.setAlpha(0f);
        }
        if (tabViews.requirementsIconUnselected != null) {
            tabViews.requirementsIconUnselected.setAlpha(1f);
        }
        if (tabViews.preOrderIconUnselected != null) {
            tabViews.preOrderIconUnselected.setAlpha(1f);
        }
        // Selected tab: the background goes from the transparent layer colour to the opaque
        // selected colour, and the title and subtitle go from secondary accent to accent.
        View currentView = tabViews.paymentTab;
        if (animate) {
            ViewAnimationUtils.animateBackgroundColor(currentView, transparentTabColor, selectedTabColor);
            ViewAnimationUtils.animateTextColor(tabViews.paymentTitle, secondaryAccentColor, accentColor);
            ViewAnimationUtils.animateTextColor(tabViews.paymentSubtitle, secondaryAccentColor, accentColor);
            ViewAnimationUtils.animateAlpha(tabViews.paymentIcon, 1f);
        } else {
            if (currentView != null) {
                currentView.setBackgroundColor(selectedTabColor);
            }
            if (tabViews.paymentTitle != null) {
                tabViews.paymentTitle.setTextColor(accentColor);
            }
            if (tabViews.paymentIcon != null) {
                tabViews.paymentIcon.setAlpha(1f);
            }
        }
        // Second tab: this reverses the selected-tab change. Its accent icon sits in the
        // paymentIconUnselected slot, as buildTabViews fills it, so fading that slot to 0 hides
        // this tab's accent icon.
        currentView = tabViews.requirementsTab;
        if (animate) {
            ViewAnimationUtils.animateBackgroundColor(currentView, selectedTabColor, transparentTabColor);
            ViewAnimationUtils.animateTextColor(tabViews.requirementsTitle, accentColor, secondaryAccentColor);
            ViewAnimationUtils.animateTextColor(tabViews.requirementsSubtitle, accentColor, secondaryAccentColor);
            ViewAnimationUtils.animateAlpha(tabViews.paymentIconUnselected, 0f);
        } else {
            if (currentView != null) {
                currentView.setBackgroundColor(transparentTabColor);
            }
            if (tabViews.requirementsTitle != null) {
                tabViews.requirementsTitle.setTextColor(secondaryAccentColor);
            }
            if (tabViews.paymentIconUnselected != null) {
                tabViews.paymentIconUnselected.setAlpha(0f);
            }
        }
        // Third tab: the background returns to the transparent layer and the accent icon in the
        // preOrderIcon slot is hidden. The text step here uses the requirementsSubtitle slot.
        currentView = tabViews.preOrderTab;
        if (animate) {
            ViewAnimationUtils.animateBackgroundColor(currentView, selectedTabColor, transparentTabColor);
            ViewAnimationUtils.animateTextColor(tabViews.requirementsSubtitle, accentColor, secondaryAccentColor);
            ViewAnimationUtils.animateAlpha(tabViews.preOrderIcon, 0f);
        } else {
            if (currentView != null) {
                currentView.setBackgroundColor(transparentTabColor);
            }
            if (tabViews.requirementsSubtitle != null) {
                tabViews.requirementsSubtitle.setTextColor(secondaryAccentColor);
            }
            if (tabViews.preOrderIcon != null) {
                tabViews.preOrderIcon.setAlpha(0f);
            }
        }
        // The counter badge turns accent only when the selected slot is the requirements tab, and
        // secondary accent otherwise. This badge animation runs even when animate is false.
        if (tabViews.paymentTab != null) {
            if (tabViews.paymentTab.getId() == requirementsTabView.getId()) {
                ViewAnimationUtils.animateBackgroundColor(requirementsCounter, secondaryAccentColor, accentColor);
            } else {
                ViewAnimationUtils.animateBackgroundColor(requirementsCounter, accentColor, secondaryAccentColor);
            }
        }
    }

    /**
     * Only ever enlarges the view. With targetHeight 200 and a current height of 150, the layout
     * height becomes 200. At a height of 250, or with targetHeight 0, nothing changes. Before the
     * first layout pass getHeight returns 0, so any positive target applies. Without layout
     * params, which means no parent, the step is skipped.
     */
    private void adjustHeight() {
        if (getHeight() < targetHeight && targetHeight != 0) {
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params != null) {
                final int buttonHeight = targetHeight;
                params.height = buttonHeight;
                setLayoutParams(params);
                requestLayout();
            }
        }
    }

    /**
     * Chooses one of five layouts from the three flags and applies it by cloning the root's
     * constraints, changing both guideline percentages and writing them back. clone must come
     * first, because applyTo replaces the root's constraints with the set's full contents. All
     * three tabs give thirds, at 0.333 and 0.666.
     */
    private void updateGuidelines() {
        ConstraintSet constraintSet = new ConstraintSet();
        boolean cashAllowed = PaymentManager.getInstance().isCashAllowedNow();
        boolean needsUpdate = RequirementsRepository.getInstance().needsUpdate();
        boolean isDelivery = OrderController.getInstance().isDelivery();
        constraintSet.clone(rootLayout);
        if (cashAllowed && needsUpdate && isDelivery) {
            constraintSet.setGuidelinePercent(R.id.guideline_0, 0.333f);
            constraintSet.setGuidelinePercent(R.id.guideline_1, 0.666f);
            paymentGroup.setVisibility(VISIBLE);
            requirementsGroup.setVisibility(VISIBLE);
            preOrderTimeGroup.setVisibility(VISIBLE);
        } else if (cashAllowed && needsUpdate) {
            constraintSet.setGuidelinePercent(R.id.guideline_0, 0.5f);
            constraintSet.setGuidelinePercent(R.id.guideline_1, 1.0f);
            paymentGroup.setVisibility(VISIBLE);
            requirementsGroup.setVisibility(VISIBLE);
            preOrderTimeGroup.setVisibility(INVISIBLE);
        } else if (needsUpdate && isDelivery) {
            constraintSet.setGuidelinePercent(R.id.guideline_0, 0.5f);
            constraintSet.setGuidelinePercent(R.id.guideline_1, 0.5f);
            paymentGroup.setVisibility(GONE);
            requirementsGroup.setVisibility(VISIBLE);
            preOrderTimeGroup.setVisibility(VISIBLE);
        } else if (cashAllowed && isDelivery) {
            constraintSet.setGuidelinePercent(R.id.guideline_0, 0.0f);
            constraintSet.setGuidelinePercent(R.id.guideline_1, 0.5f);
            paymentGroup.setVisibility(VISIBLE);
            requirementsGroup.setVisibility(INVISIBLE);
            preOrderTimeGroup.setVisibility(VISIBLE);
        } else {
            constraintSet.setGuidelinePercent(R.id.guideline_0, 0.0f);
            constraintSet.setGuidelinePercent(R.id.guideline_1, 0.1f);
            paymentGroup.setVisibility(GONE);
            requirementsGroup.setVisibility(GONE);
            preOrderTimeGroup.setVisibility(GONE);
        }
        constraintSet.applyTo(rootLayout);
        requestLayout();
    }

    /**
     * Fills the payment tab only when cash is allowed and at least two tabs are active. Inside
     * that, content depends on whether the current client may pay or QR payment is on. The switch
     * is on PaymentOptions.getCurrentPaymentType, which must not be null here, because switching
     * on a null String throws. A type matching no case leaves the previous icons and texts in
     * place. paymentGroup is made VISIBLE only on the allowed path.
     */
    private void updatePaymentTypeView() {
        boolean cashAllowedNow = PaymentManager.getInstance().isCashAllowedNow();
        if (cashAllowedNow && !this.isSingleTabMode()) {
            final ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
            if (PaymentManager.getInstance().isPaymentAllowed(currentClient) || PaymentManager.getInstance().getPaymentOptions().useQR()) {
                paymentGroup.setVisibility(VISIBLE);
                String paymentKindType = PaymentManager.getInstance().getPaymentOptions().getCurrentPaymentType();
                switch (paymentKindType) {
                    // The bonus variant of the icon is chosen by hasBonusPayment. The subtitle is
                    // cleared and hidden, and CENTER keeps the icon at its own size.
                    case "cash": {
                        setImageLayout(false);
                        if (hasBonusPayment()) {
                            paymentTypeIcon.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_cash_bonus));
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.tintDrawableWithColor(getContext(), R.drawable.ic_cash_bonus, R.color.secondary_accent_color));
                        } else {
                            paymentTypeIcon.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_cash));
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.tintDrawableWithColor(getContext(), R.drawable.ic_cash, R.color.secondary_accent_color));
                        }
                        paymentTypeName.setText(R.string.statistics_cash_text);
                        paymentTypeSubtitle.setText(null);
                        paymentTypeSubtitle.setVisibility(INVISIBLE);
                        paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER);
                        paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER);
                    }
                    break;
                    // Both cashless strings share this branch. The icon pair depends on whether
                    // the client is an entity or an individual. If neither check holds, the icons
                    // from the previous refresh stay.
                    case "cashless":
                    case "cashless_n_cash": {
                        setImageLayout(false);
                        if (hasBonusPayment()) {
                            if (this.isEntityClient()) {
                                paymentTypeIcon.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_acc_business_bonus));
                                paymentTypeIconUnselected.setImageDrawable(BitmapUtils.tintDrawableWithColor(getContext(), R.drawable.ic_acc_business_bonus, R.color.secondary_accent_color));
                            } else if (this.isIndividualClient()) {
                                paymentTypeIcon.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_individual_bonus));
                                paymentTypeIconUnselected.setImageDrawable(BitmapUtils.tintDrawableWithColor(getContext(), R.drawable.ic_individual_bonus, R.color.secondary_accent_color));
                            }
                        } else {
                            if (this.isEntityClient()) {
                                paymentTypeIcon.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_acc_business_large));
                                paymentTypeIconUnselected.setImageDrawable(BitmapUtils.tintDrawableWithColor(getContext(), R.drawable.ic_acc_business_large, R.color.secondary_accent_color));
                            } else if (this.isIndividualClient()) {
                                paymentTypeIcon.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_individual));
                                paymentTypeIconUnselected.setImageDrawable(BitmapUtils.tintDrawableWithColor(getContext(), R.drawable.ic_individual, R.color.secondary_accent_color));
                            }
                        }
                        // With a client, the subtitle shows the client's name and the title shows
                        // the account kind.
                        if (currentClient != null) {
                            paymentTypeSubtitle.setText(currentClient.getName());
                            paymentTypeSubtitle.setVisibility(VISIBLE);
                            // Every client type other than ENTITY falls to default. There the
                            // family label is used for a family super user who canManageEmployees,
                            // or for a family simple user. Anyone else gets the individual label.
                            switch (currentClient.getClientType()) {
                                case ENTITY:
                                    paymentTypeName.setText(R.string.activity_balance_item_client_type_entity);
                                    break;
                                default:
                                    if ((currentClient.isFamilyAccountForSuperUser() && this.canManageEmployees()) || currentClient
                                            .isFamilyAccountForSimpleUser()) {
                                        paymentTypeName.setText(R.string.nav_item_favorites_family_msg);
                                    } else {
                                        paymentTypeName.setText(R.string.activity_balance_item_client_type_individual);
                                    }
                            }
                        } else {
                            // without a client the subtitle gets the individual label, the title stays as it is
                            paymentTypeSubtitle.setText(R.string.activity_balance_item_client_type_individual);
                        }
                        paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER);
                        paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER);
                    }
                    break;
                    // The card comes from getUsedBankCard and may be null. With a bonus, card
                    // types that have an enlarged branded icon get setImageLayout(true) and a
                    // cached bitmap; any other card gets the generic bonus icon at normal size.
                    // Without a bonus, branded icons come straight from resources at normal size.
                    // A null card gets the generic card icon.
                    case "card": {
                        CardForStorage card = this.getUsedBankCard();
                        if (card != null) {
                            if (hasBonusPayment()) {
                                if (card.isBrandVisa()) {
                                    setImageLayout(true);
                                    // The accent icon bitmap is cached after the first build. The
                                    // secondary-tinted version is produced again from the cached
                                    // drawable each time this branch runs.
                                    if (bitmapIcon == null) {
                                        bitmapIcon = buildIconBitmap(R.drawable.ic_visa_bonus, false);
                                    }
                                    paymentTypeIcon.setImageBitmap(bitmapIcon);
                                    if (drawableIcon == null) {
                                        drawableIcon = new BitmapDrawable(this.getResources(), bitmapIcon);
                                    }
                                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.applyTint(drawableIcon, R.color.secondary_accent_color));
                                } else if (card.isBrandMasterCard()) {
                                    setImageLayout(true);
                                    if (bitmapCache == null) {
                                        bitmapCache =
                                                buildIconBitmap(R.drawable.ic_mastercard_bonus, false);
                                    }
                                    paymentTypeIcon.setImageBitmap(bitmapCache);
                                    if (drawableCache == null) {
                                        drawableCache = new BitmapDrawable(this.getResources(), bitmapCache);
                                    }
                                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.applyTint(drawableCache,
                                            R.color.secondary_accent_color));
                                } else if (card.isSberPayCard()) {
                                    setImageLayout(true);
                                    if (sberPayBitmap == null) {
                                        sberPayBitmap = buildIconBitmap(R.drawable.ic_sberpay_logo_04, true);
                                    }
                                    paymentTypeIcon.setImageBitmap(sberPayBitmap);
                                    if (sberPayDrawable == null) {
                                        sberPayDrawable = new BitmapDrawable(this.getResources(), sberPayBitmap);
                                    }
                                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.applyTint(sberPayDrawable,
                                            R.color.secondary_accent_color));
                                } else if (card.isSbp()) {
                                    setImageLayout(true);
                                    if (sbpBitmap == null) {
                                        sbpBitmap = buildIconBitmap(R.drawable.ic_sbp_large, false);
                                    }
                                    paymentTypeIcon.setImageBitmap(sbpBitmap);
                                    if (sbpDrawable == null) {
                                        sbpDrawable = new BitmapDrawable(this.getResources(), sbpBitmap);
                                    }
                                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.applyTint(sbpDrawable,
                                            R.color.secondary_accent_color));
                                } else {
                                    setImageLayout(false);
                                    paymentTypeIcon.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_bank_card_bonus));
                                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.tintDrawableWithColor(getContext(), R.drawable.ic_bank_card_bonus, R.color.secondary_accent_color));
                                }
                            } else if (card.isBrandVisa()) {
                                setImageLayout(false);
                                paymentTypeIcon.setImageResource(R.drawable.ic_visa);
                                paymentTypeIconUnselected.setImageDrawable(BitmapUtils.tintDrawableWithColor(getContext(), R.drawable.ic_visa, R.color.secondary_accent_color));
                            } else if (card.isBrandMasterCard()) {
                                setImageLayout(false);
                                paymentTypeIcon.setImageResource(R.drawable.ic_mastercard);
                                paymentTypeIconUnselected.setImageDrawable(BitmapUtils.tintDrawableWithColor(getContext(), R.drawable.ic_mastercard, R.color.secondary_accent_color));
                            } else if (card.isSberPayCard()) {
                                setImageLayout(false);
                                paymentTypeIcon.setImageResource(R.drawable.ic_sberpay_logo_04);
                                // For these two logos, the secondary icon is built with
                                // BitmapUtils.recolorResource using the secondary accent and
                                // white, not with the tint helpers the other branches use.
                                paymentTypeIconUnselected.setImageDrawable(BitmapUtils.recolorResource(R.drawable.ic_sberpay_logo_04, R.color.secondary_accent_color, Color.parseColor("#FFFFFF")));
                            } else if (card.isSbp()) {
                                setImageLayout(false);
                                paymentTypeIcon.setImageResource(R.drawable.ic_sbp);
                                paymentTypeIconUnselected.setImageDrawable(BitmapUtils.recolorResource(R.drawable.ic_sbp, R.color.secondary_accent_color, Color.parseColor("#FFFFFF")));
                            } else {
                                setImageLayout(false);
                                paymentTypeIcon.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_bank_card));
                                paymentTypeIconUnselected.setImageDrawable(BitmapUtils.tintDrawableWithColor(getContext(), R.drawable.ic_bank_card, R.color.secondary_accent_color));
                            }
                        } else {
                            setImageLayout(false);
                            paymentTypeIcon.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_bank_card));
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.tintDrawableWithColor(getContext(), R.drawable.ic_bank_card, R.color.secondary_accent_color));
                        }
                        // Without a client, this block is skipped and the title and subtitle keep
                        // their previous text. For ENTITY clients, the subtitle is made visible
                        // even when there is no card, so it shows whatever text it held before.
                        if (currentClient != null) {
                            switch (currentClient.getClientType()) {
                                case ENTITY:
                                    paymentTypeName.setText(R.string.activity_balance_item_client_type_entity);
                                    if (card != null) {
                                        paymentTypeSubtitle.setText(card.getTruncatedNumber());
                                        paymentTypeSubtitle.setVisibility(VISIBLE);
                                    } else {
                                        paymentTypeSubtitle.setVisibility(VISIBLE);
                                    }
                                    break;
                                default: {
                                    // The wallet checks come before the family and individual
                                    // labels, so a client with one of these cards never gets the
                                    // family title.
                                    if (hasSberPayCard()) {
                                        paymentTypeName.setText("SberPay");
                                        paymentTypeSubtitle.setText(null);
                                        paymentTypeSubtitle.setVisibility(VISIBLE);
                                    } else if (hasSbpCard()) {
                                        // The option title is a format pattern. Formatting it with
                                        // an empty argument and trimming removes the gap the
                                        // argument would leave: a pattern like "Name %s" becomes
                                        // "Name " and then "Name". A pattern with no specifier
                                        // comes back unchanged.
                                        String text = getContext().getString(R.string.sbp_payment_option_title);
                                        text = String.format(text, "");
                                        text = text.trim();
                                        paymentTypeName.setText(text);
                                        // Here the full number from getNumber is shown, not the
                                        // truncated one used in the other card branches.
                                        paymentTypeSubtitle.setText(card != null ? card.getNumber() : null);
                                        paymentTypeSubtitle.setVisibility(VISIBLE);
                                    } else {
                                        if (this.isFamilySimpleUser() || (this.isFamilySuperUser() && this.canManageEmployees())) {
                                            paymentTypeName.setText(R.string.nav_item_favorites_family_msg);
                                        } else {
                                            paymentTypeName.setText(R.string.activity_balance_item_client_type_individual);
                                        }
                                        paymentTypeSubtitle.setVisibility(VISIBLE);
                                        if (card != null) {
                                            // For this gate the same title pattern is filled with
                                            // the card number and used as the subtitle. Otherwise
                                            // the subtitle is the truncated card number.
                                            if (hasSbpCardForGate()) {
                                                String text = getContext().getString(R.string.sbp_payment_option_title);
                                                text = String.format(text, card.getNumber());
                                                text = text.trim();
                                                paymentTypeSubtitle.setText(text);
                                            } else {
                                                paymentTypeSubtitle.setText(card.getTruncatedNumber());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Applied after all client-type handling, so when this setting is on it
                        // hides the card subtitle for every client type.
                        if (JaldaToRepository.getInstance().isUseDestinations()) {
                            paymentTypeSubtitle.setVisibility(INVISIBLE);
                            paymentTypeSubtitle.setText(null);
                        }
                        // CENTER_INSIDE scales the enlarged card bitmaps down to fit the icon
                        // bounds. The cash, cashless and QR branches use CENTER.
                        paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    }
                    break;
                    // Always uses the enlarged icon layout with CENTER_CROP. The title is a fixed
                    // literal, not a string resource.
                    case "gPay": {
                        setImageLayout(true);
                        paymentTypeIcon.setImageResource(R.drawable.ic_google_pay_mark_800_gray);
                        Drawable drawable = BitmapUtils.recolorResource(R.drawable.ic_google_pay_mark_800_gray, R.color.secondary_accent_color, Color.parseColor("#FFFFFF"));
                        paymentTypeIconUnselected.setImageDrawable(drawable);
                        paymentTypeName.setText("Google Pay");
                        paymentTypeSubtitle.setText(null);
                        paymentTypeSubtitle.setVisibility(INVISIBLE);
                        paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                    break;
                    // Same as the cash branch, with a QR icon pair and title.
                    case "qr": {
                        setImageLayout(false);
                        if (hasBonusPayment()) {
                            paymentTypeIcon.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_qr_bonus));
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.tintDrawableWithColor(getContext(), R.drawable.ic_qr_bonus, R.color.secondary_accent_color));
                        } else {
                            paymentTypeIcon.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_qr_small));
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.tintDrawableWithColor(getContext(), R.drawable.ic_qr_small, R.color.secondary_accent_color));
                        }
                        paymentTypeName.setText(R.string.select_payment_options_qr_title);
                        paymentTypeSubtitle.setText(null);
                        paymentTypeSubtitle.setVisibility(INVISIBLE);
                        paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER);
                        paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER);
                    }
                }
            } else {
                // The client may not pay and QR is off. The icons and title show the no-payments
                // state, the subtitle text is cleared and its visibility is left as before.
                paymentTypeIconUnselected.setImageDrawable(BitmapUtils.tintDrawableWithColor(getContext(), R.drawable.ic_no_payments, R.color.secondary_accent_color));
                paymentTypeIcon.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_no_payments));
                paymentTypeName.setText(R.string.no_payments_available_msg);
                paymentTypeSubtitle.setText(null);
            }
        } else {
            // Covers both cash not allowed and single-tab mode. The content is cleared so nothing
            // old shows if the tab comes back before the next fill.
            paymentTypeIcon.setImageDrawable(null);
            paymentTypeIconUnselected.setImageDrawable(null);
            paymentTypeName.setText(null);
            paymentTypeSubtitle.setText(null);
            paymentGroup.setVisibility(INVISIBLE);
        }
    }

    /**
     * Fills the requirements tab when requirements need updating and at least two tabs are active.
     * The badge shows how many entries getRequirementsFor returns for the selected crew type: with
     * three entries it reads "3" on an accent background.
     */
    private void updateRequirementsView() {
        RequirementsRepository requirementsRepository = RequirementsRepository.getInstance();
        if (requirementsRepository.needsUpdate() && !isSingleTabMode()) {
            requirementsLabel.setText(R.string.requirements_views_list_title);
            requirementsIcon.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_requirements));
            requirementsIcon.setAlpha(1f);
            requirementsIconUnselected.setImageDrawable(BitmapUtils.tintDrawableWithColor(getContext(), R.drawable.ic_requirements, R.color.secondary_accent_color));
            requirementsGroup.setVisibility(VISIBLE);
            CrewType crewType = CrewTypeManager.getInstance().getSelectedType();
            // With no crew type selected, the method returns after showing the tab. The badge
            // keeps its text and visibility from the last refresh.
            if (null == crewType) {
                return;
            }
            List<?> requirementsList = RequirementsRepository.getInstance().getRequirementsFor(
                    crewType,
                    true,
                    false);
            if (null != requirementsList && !requirementsList.isEmpty()) {
                requirementsCounter.setText(String.valueOf(requirementsList.size()));
                tintRequirementsCounter();
                requirementsCounter.setVisibility(VISIBLE);
            } else {
                requirementsCounter.setVisibility(INVISIBLE);
                requirementsCounter.setText(null);
            }
        } else {
            // Clears and hides the tab's content, text and icons, as the payment tab does.
            requirementsCounter.setText(null);
            requirementsLabel.setText(null);
            requirementsIcon.setImageDrawable(null);
            requirementsIconUnselected.setImageDrawable(null);
            requirementsGroup.setVisibility(INVISIBLE);
            requirementsCounter.setVisibility(INVISIBLE);
        }
    }

    /**
     * Fills the pre-order tab when the order is a delivery and at least two tabs are active.
     * getUncreatedOrder must return an order here, since its result is used directly. Date text
     * appears only for a departure time that is not "now", formatted by DepartureTimeManager. The
     * flight number appears only when the feature is on and the order has a non-empty number;
     * otherwise flightNumberText keeps its previous state. This method can hide preOrderTimeGroup
     * but never shows it, so showing it is left to updateGuidelines.
     */
    private void updatePreOrderView() {
        OrderController manager = OrderController.getInstance();
        if (manager.isDelivery() && !isSingleTabMode()) {
            preOrderLabel.setText(R.string.requirements_views_pre_order_time);
            UncreatedOrder order = manager.getUncreatedOrder();
            if (!order.isDepartureTimeNow()) {
                Date shiftedDate = order.getDepartureTimeInDateFormat();
                String text = DepartureTimeManager.getInstance().formatDepartureText(shiftedDate, false);
                dateTimeText.setText(text);
                dateTimeText.setVisibility(VISIBLE);
                if (manager.isFlightNumberEnabled() && !TextUtils.isEmpty(order.getFlightNumber())) {
                    flightNumberText.setText(order.getFlightNumber());
                    flightNumberText.setVisibility(VISIBLE);
                }
            } else {
                dateTimeText.setText(null);
                dateTimeText.setVisibility(INVISIBLE);
                flightNumberText.setText(null);
                flightNumberText.setVisibility(INVISIBLE);
            }
        } else {
            // flightNumberText is cleared but its visibility is not changed in this branch.
            dateTimeText.setText(null);
            flightNumberText.setText(null);
            preOrderLabel.setText(null);
            dateTimeText.setVisibility(INVISIBLE);
            preOrderTimeGroup.setVisibility(INVISIBLE);
        }
    }

    /**
     * Runs the full refresh, but only when the view is shown on screen. A hidden view is not
     * updated until the hook runs again while shown. The order matters: the listener refresh comes
     * first so the flags read afterwards are current, and updateGuidelines runs before the update
     * methods so their visibility changes come last.
     */
    @Override
    protected void onAttached() {
        if (this.isShown()) {
            if (listener != null) {
                listener.onRefresh();
            }
            updateGuidelines();
            adjustHeight();
            updatePaymentTypeView();
            updateRequirementsView();
            updatePreOrderView();
        }
    }

    /**
     * True when at least two of the three flags hold. For example, cash off, requirements on and
     * delivery on returns true through the third test. For the same flag values this is always the
     * opposite of isSingleTabMode.
     */
    public boolean isMultiTabMode() {
        boolean paymentTypeTabVisible = PaymentManager.getInstance().isCashAllowedNow();
        boolean requirementsTabVisible = RequirementsRepository.getInstance().needsUpdate();
        boolean preOrderTimeTabVisible = OrderController.getInstance().isDelivery();
        if (paymentTypeTabVisible && requirementsTabVisible && preOrderTimeTabVisible) {
            return true;
        } else if (paymentTypeTabVisible && requirementsTabVisible) {
            return true;
        } else if (requirementsTabVisible && preOrderTimeTabVisible) {
            return true;
        } else return paymentTypeTabVisible && preOrderTimeTabVisible;
    }

    /**
     * Counts the active tabs from the same three flags used by updateGuidelines. Only delivery on
     * gives 1, and nothing on gives 0, so both return true.
     */
    public boolean isSingleTabMode() {
        int visibleTabsCount = 0;
        visibleTabsCount += PaymentManager.getInstance().isCashAllowedNow() ? 1 : 0;
        visibleTabsCount += RequirementsRepository.getInstance().needsUpdate() ? 1 : 0;
        visibleTabsCount += OrderController.getInstance().isDelivery() ? 1 : 0;
        return visibleTabsCount < 2;
    }

    /**
     * Packs the views for applyTabStyle in slot order: selected tab, second tab, third tab.
     * newTabType 1 is payment, 2 is pre-order, and any other value is requirements. Pre-order
     * views become null when delivery is off. selectedTab here still holds the previous selection.
     * It decides which text views go into the second tab's title and subtitle slots, so the tab
     * that loses the highlight is the one whose text gets dimmed. For example, moving to payment
     * from pre-order puts preOrderLabel and dateTimeText there.
     */
    private TabViews buildTabViews(int newTabType) {
        final boolean preOrderTimeTabEnabled = OrderController.getInstance().isDelivery();
        TabViews views;
        switch (newTabType) {
            case 1: {
                //we've selected payment type tab
                views = new TabViews(paymentTypeTabView, requirementsTabView, preOrderTimeTabEnabled ? preOrderTimeTabView : null,
                        paymentTypeName, paymentTypeSubtitle, selectedTab == 2 && preOrderTimeTabEnabled ? preOrderLabel : requirementsLabel,
                        selectedTab == 2 && preOrderTimeTabEnabled ? dateTimeText : requirementsLabel, paymentTypeIcon, requirementsIcon,
                        preOrderTimeTabEnabled ? preOrderTimeIcon : null, paymentTypeIconUnselected, requirementsIconUnselected,
                        preOrderTimeTabEnabled ? preOrderTimeIconUnselected : null);
            }
            break;
            // The pre-order tab is first, requirements second and payment third. Text from the
            // previous selection fills the second title slots: the payment name and subtitle if it
            // was payment, or else the requirements label and payment name.
            case 2: {
                //we've selected pre-order time tab
                views = new TabViews(
                        preOrderTimeTabEnabled ? preOrderTimeTabView : null, requirementsTabView, paymentTypeTabView,
                        preOrderTimeTabEnabled ? preOrderLabel : null,
                        dateTimeText,
                        selectedTab == 1 ? paymentTypeName : requirementsLabel,
                        selectedTab == 1 ? paymentTypeSubtitle : paymentTypeName,
                        preOrderTimeTabEnabled ? preOrderTimeIcon : null,
                        paymentTypeIcon, requirementsIcon,
                        preOrderTimeTabEnabled ? preOrderTimeIconUnselected : null,
                        paymentTypeIconUnselected, requirementsIconUnselected);
            }
            break;
            // The requirements tab has no subtitle slot, so it gets null. The second text slots
            // take the payment texts if payment was selected before, or else the pre-order texts
            // when delivery is on. Otherwise they are null.
            default: {
                //we've selected requirements tab
                views = new TabViews(requirementsTabView, paymentTypeTabView, preOrderTimeTabEnabled ? preOrderTimeTabView : null, requirementsLabel,
                        null, selectedTab == 1 ? paymentTypeName : preOrderTimeTabEnabled ? preOrderLabel : null,
                        selectedTab == 1 ? paymentTypeSubtitle : preOrderTimeTabEnabled ? dateTimeText : null, requirementsIcon,
                        paymentTypeIcon, preOrderTimeTabEnabled ? preOrderTimeIcon : null,
                        requirementsIconUnselected, paymentTypeIconUnselected,
                        preOrderTimeTabEnabled ? preOrderTimeIconUnselected : null);
            }
        }
        return views;
    }

    /**
     * Returns null when there is no current client or no payment options. A family simple user's
     * card is looked up by the payment gate owner id and the client's own id. Every other client
     * uses the single used card from the options.
     */
    private CardForStorage getUsedBankCard() {
        final ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        CardForStorage card = null;
        if (null != currentClient) {
            final PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
            if (options != null) {
                if (currentClient.isFamilyAccountForSimpleUser()) {
                    card = options.getUsedFamilyBankCard(currentClient.getPaymentGateOwnerId(), currentClient.getId());
                } else {
                    card = options.getUsedBankCard();
                }
            }
        }
        return card;
    }

    /**
     * true enlarges the selected icon to 1.4 times icon_size with small_margin on top; false uses
     * icon_size and medium_margin. With an icon_size of 24 px, the enlarged side is 33 px, since
     * 33.6 is truncated by the int cast. Only the accent icon's params change, and the secondary
     * icon is only asked to lay out again. The cast requires the icon's parent to supply margin
     * layout params.
     */
    private void setImageLayout(boolean sber_pay) {
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) paymentTypeIcon.getLayoutParams();
        params.height = (int) (getResources().getDimension(R.dimen.icon_size) * (sber_pay ? 1.4f : 1.0));
        params.width = (int) (getResources().getDimension(R.dimen.icon_size) * (sber_pay ? 1.4f : 1.0));
        params.topMargin = (int) (sber_pay ? getResources().getDimension(R.dimen.small_margin) : getResources().getDimension(R.dimen.medium_margin));
        paymentTypeIcon.setLayoutParams(params);
        paymentTypeIcon.requestLayout();
        paymentTypeIconUnselected.requestLayout();
    }

    /**
     * Only forwards the click by view id. The highlight is not changed here; it changes only
     * through setSelectedTab. Without a listener, clicks do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.payment_type_tab_view) {
            if (listener != null) {
                listener.onPaymentTypeTabClick();
            }
        } else if (v.getId() == R.id.requirements_tab_view) {
            if (listener != null) {
                listener.onRequirementsTabClick();
            }
        } else if (v.getId() == R.id.pre_order_time_tab_view) {
            if (listener != null) {
                listener.onPreOrderTimeTabClick();
            }
        }
    }

    /**
     * Stored only. It takes effect at the next onAttached, through adjustHeight.
     */
    public void setHeight(int targetHeight) {
        this.targetHeight = targetHeight;
    }

    public void setListener(@Nullable TabSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Position 1 asks for payment, but with cash not allowed the pre-order tab is styled as
     * selected instead. Position 0 asks for requirements; when those are not needed it falls back
     * to payment if cash is allowed, and otherwise styles nothing. Position 2 styles only for a
     * delivery, and any other position styles nothing. selectedTab always records the requested
     * position, even after a fallback or no styling. So position 1 with cash off styles pre-order
     * but stores 1, and the next buildTabViews treats payment as the previous tab.
     */
    public void setSelectedTab(int position) {
        final boolean cashAllowed = PaymentManager.getInstance().isCashAllowedNow();
        final boolean needsUpdate = RequirementsRepository.getInstance().needsUpdate();
        final boolean isDelivery = OrderController.getInstance().isDelivery();
        TabViews views;
        if (position == 1) {
            //payment type tab selected
            if (!cashAllowed) {
                views = buildTabViews(2);
            } else {
                views = buildTabViews(1);
            }
            applyTabStyle(views, true);
        } else if (position == 0) {
            //requirements tab selected
            if (needsUpdate) {
                views = buildTabViews(0);
                applyTabStyle(views, true);
            } else if (cashAllowed) {
                views = buildTabViews(1);
                applyTabStyle(views, true);
            }
        } else if (position == 2 && isDelivery) {
            views = buildTabViews(2);
            applyTabStyle(views, true);
        }
        selectedTab = position;
    }

    /**
     * Holds the views applyTabStyle needs for one selection change. The field names do not match
     * tabs. The payment-named view slots hold the selected tab, the requirements-named ones the
     * second tab and the pre-order-named ones the third. paymentIconUnselected holds the second
     * tab's accent icon, and paymentTabIconUnselected holds the selected tab's secondary icon. Any
     * slot may be null.
     */
    private static class TabViews {
        View paymentTab;
        View requirementsTab;
        View preOrderTab;
        TextView paymentTitle;
        TextView paymentSubtitle;
        TextView requirementsTitle;
        TextView requirementsSubtitle;
        ImageView paymentIcon;
        ImageView paymentIconUnselected;
        ImageView preOrderIcon;
        ImageView paymentTabIconUnselected;
        ImageView requirementsIconUnselected;
        ImageView preOrderIconUnselected;

        /**
         * Parameters are stored in order into the slots described above, with no checks, so
         * buildTabViews must pass the views in exactly this order.
         */
        TabViews(View paymentTab, View requirementsTab, View preOrderTab, TextView paymentTitle, TextView paymentSubtitle,
                 TextView requirementsTitle, TextView requirementsSubtitle, ImageView paymentIcon, ImageView paymentIconUnselected,
                 ImageView preOrderTimeIcon, ImageView paymentTabIconUnselected, ImageView requirementsIconUnselected,
                 ImageView preOrderTimeIconUnselected) {
            this.paymentTab = paymentTab;
            this.requirementsTab = requirementsTab;
            this.preOrderTab = preOrderTab;
            this.paymentTitle = paymentTitle;
            this.paymentSubtitle = paymentSubtitle;
            this.requirementsTitle = requirementsTitle;
            this.requirementsSubtitle = requirementsSubtitle;
            this.paymentIcon = paymentIcon;
            this.paymentIconUnselected = paymentIconUnselected;
            this.preOrderIcon = preOrderTimeIcon;
            this.paymentTabIconUnselected = paymentTabIconUnselected;
            this.requirementsIconUnselected = requirementsIconUnselected;
            this.preOrderIconUnselected = preOrderTimeIconUnselected;
        }


    }
}
