/*
 * Drives the animated layout changes of the main screen's bottom panel: collapsing and expanding
 * content blocks, showing or hiding the additional button group with its bottom separator, and
 * sliding the pick-up and arrival address layouts by animating their bottom margins. Each entry
 * method builds PropertyAnimator instances, mostly through ViewAnimationUtils, and chains stages
 * through end listeners, so a fade finishes before the matching height change starts; for example,
 * fadeInViews fades a view out and only then does expandViews collapse it. Panel heights and
 * margin targets come from resource dimensions plus flags read from the OrderController,
 * CrewTypeManager and JaldaToRepository singletons. getSpacingOffset consumes the OrderController
 * GUI-state flag, so the order in which margin checks run decides which of them sees it.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.view.view.main_menu.ArrivalAddressViews;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView2;

import app.order.OrderController;
import app.util3.DisplayUtils;
import crewtypes.CrewTypeManager;
import settings2.JaldaToRepository;

/**
 * Holds only static helpers and is package-private, so it is reached from other classes of this
 * package.
 */
abstract class BottomPanelAnimations {

    /**
     * Returns extra spacing to subtract from an expected bottom margin. When the OrderController
     * GUI-state flag is set, it is cleared and 0 is returned, so only the first caller after the
     * flag is raised gets 0. Later callers get 60 dp in pixels, e.g. 60 * 3.0 = 180 px at density
     * 3.0. The cast truncates fractional results, so 60 * 1.33 gives 79.
     */
    private static int getSpacingOffset() {
        if (OrderController.getInstance().isGuiState()) {
            OrderController.getInstance().setGuiState(false);
            return 0;
        } else {
            return (int) (60 * TaxophoneApplication.instance().getResources().getDisplayMetrics().density);
        }
    }

    /**
     * Height reserved for the auction block: auction_view_height plus normal_margin, then either
     * the corner radius (when multi-address is on, the session is not OK, or destinations are
     * used) or the caller's additionalOffset. Each dimension is truncated separately. Example with
     * 200 + 16: multi-address on and corner radius 24 gives 240; all three conditions false with
     * additionalOffset 48 gives 264.
     */
    private static int computeAuctionHeight(boolean multiAddressEnabled, boolean sessionOk, boolean useDestinations, int additionalOffset) {
        Resources resources = TaxophoneApplication.instance().getResources();
        int height = (int) resources.getDimension(R.dimen.auction_view_height)
                + (int) resources.getDimension(R.dimen.normal_margin);

        boolean shouldReduceHeight = multiAddressEnabled || !sessionOk || useDestinations;
        return shouldReduceHeight
                ? height + (int) resources.getDimension(R.dimen.screen_default_corner_radius)
                : height + additionalOffset;
    }

    /**
     * Base offset of 120 dp in partner mode and 60 dp otherwise, converted to pixels by
     * DisplayUtils.
     */
    private static int getDefaultBottomOffset() {
        return DisplayUtils.dpToPxInt(
                OrderController.getInstance().isPartnerMode() ? 120 : 60
        );
    }

    /**
     * Total bottom-panel height: base offset + crew-types value + auction height + main-screen
     * corner radius + the caller's extra margin. maxTypeCount is added directly to the pixel
     * values, and only when CrewTypeManager reports crew types as shown. adapterItemHeight reaches
     * the result only when none of the auction corner-radius conditions hold. Example: 180 + 150 +
     * 264 + 24 + 10 = 628.
     */
    static int computeBottomHeight(int adapterItemHeight, int maxTypeCount, int additionalBottomMargin) {
        Resources resources = TaxophoneApplication.instance().getResources();

        boolean sessionOk = OrderController.getInstance().isSessionOk();
        boolean multiAddressEnabled = OrderController.getInstance().isMultiAddressEnabled();
        boolean shouldIncludeCrewHeight = CrewTypeManager.getInstance().shouldShowCrewTypes(multiAddressEnabled);
        boolean useDestinations = JaldaToRepository.getInstance().isUseDestinations();

        int defaultOffset = getDefaultBottomOffset();
        int crewHeight = shouldIncludeCrewHeight ? maxTypeCount : 0;
        int auctionHeight = computeAuctionHeight(multiAddressEnabled, sessionOk, useDestinations, adapterItemHeight);

        int defaultCornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);

        return defaultOffset + crewHeight + auctionHeight + defaultCornerRadius + additionalBottomMargin;
    }

    /**
     * Final step of a collapse: GONE removes the view from layout, and the height is handed back
     * to setWrapContentHeight after the collapse animator has driven it to 0.
     */
    private static void hideView(View view) {
        view.setVisibility(View.GONE);
        ViewAnimationUtils.setWrapContentHeight(view);
    }

    /**
     * Alpha is forced to 0 before the animator is built, so the view does not show at full opacity
     * before the fade-in begins. Runs after the additional group has grown to full height.
     */
    private static void fadeInView(View view, int mAnimationDuration) {
        ViewAnimationUtils.setWrapContentHeight(view);
        view.setAlpha(0);
        PropertyAnimator fadeAnimator = ViewAnimationUtils.createAnimator(
                view, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1,
                mAnimationDuration);
        fadeAnimator.start();
    }

    /**
     * Makes every non-null view in the array VISIBLE, then notifies the listener. A null or empty
     * array still reaches the listener call, so the caller is notified even when nothing is shown.
     */
    private static void showViewsAndNotify(View[] views, PropertyAnimator.EndListener passengerCountListener) {
        if (views != null && views.length > 0) {
            for (View view : views) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
        if (passengerCountListener != null)
            passengerCountListener.onAnimationEnd();
    }

    /**
     * Makes mArrivalLayout VISIBLE at alpha 0 and lets an ArrivalAddressViews prepare itself
     * before fading in. Once the fade ends, the hidden extra views are shown and the listener
     * fires. The first argument only gets wrap-content height and is not animated.
     */
    private static void revealArrivalAddress(View view, View mArrivalLayout,
                                             int mAnimationDuration, View[] views, PropertyAnimator.EndListener
                                                     passengerCountListener) {
        ViewAnimationUtils.setWrapContentHeight(view);
        mArrivalLayout.setVisibility(View.VISIBLE);
        mArrivalLayout.setAlpha(0f);
        if (mArrivalLayout instanceof ArrivalAddressViews) {
            ((ArrivalAddressViews) mArrivalLayout).prepareForShow();
        }
        PropertyAnimator fadeAnimator = new PropertyAnimator(
                mArrivalLayout, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1,
                mAnimationDuration);
        fadeAnimator.start();
        fadeAnimator.setEndListener(() -> showViewsAndNotify(views, passengerCountListener));
    }

    /**
     * Second stage of fadeInViews. It collapses view from mContentPostHeight to 0, resizes the
     * spacer, the arrival layout and its parent to mSpacerPostHeight, grows the two option
     * containers from 0, and optionally re-targets the pick-up and arrival bottom margins. Margin
     * animators start as soon as they are built; the other animators are started together at the
     * end.
     */
    private static void expandViews(final View view, final View[] views, int mContentPostHeight, int mAnimationDuration,
                            final View mSpacer, int mSpacerPostHeight, final View mArrivalLayout,
                            final PropertyAnimator.EndListener passengerCountListener, final View mCarOptionsLayout, final View mAdditionalServicesLayout,
                            int mAnimationDuration2, final boolean updateAdditionalGroup, View pickUpAddressLayout, int bottomOffset, View mainMenuView,
                            boolean isCrewTypesVisible, View arrivalLayout)
    {
        // INVISIBLE keeps the view and the extra views in layout, so the height animation still
        // shrinks the space they take while their content is hidden.
        view.setVisibility(View.INVISIBLE);
        if (views != null && views.length > 0) {
            for (View aview : views) {
                if (aview != null)
                    aview.setVisibility(View.INVISIBLE);
            }
        }
        PropertyAnimator fistAnimator = new PropertyAnimator(view, ViewAnimationUtils.AnimatedProperty.HEIGHT,
                        mContentPostHeight, 0, mAnimationDuration);

        PropertyAnimator secondAnimator = new PropertyAnimator(mSpacer,
                        ViewAnimationUtils.AnimatedProperty.HEIGHT,
                        mSpacer.getHeight(), mSpacerPostHeight,
                        mAnimationDuration);
        // The parent starts from the arrival layout's height rather than its own, so parent and
        // child animate over the same range and stay in step.
        final View parent = (View) mArrivalLayout.getParent();
        PropertyAnimator thirdAnimatior = new PropertyAnimator(parent,
                        ViewAnimationUtils.AnimatedProperty.HEIGHT,
                        mArrivalLayout.getHeight(), mSpacerPostHeight,
                        mAnimationDuration);

        PropertyAnimator fourthAnimator = new PropertyAnimator(mArrivalLayout,
                        ViewAnimationUtils.AnimatedProperty.HEIGHT,
                        mArrivalLayout.getHeight(), mSpacerPostHeight,
                        mAnimationDuration);

        // When the arrival layout reaches its target, it and its parent go back to wrap-content
        // height; only then is the listener notified.
        fourthAnimator.setEndListener(() -> {
            ViewAnimationUtils.setWrapContentHeight(parent);
            ViewAnimationUtils.setWrapContentHeight(mArrivalLayout);
                if (passengerCountListener != null)
                    passengerCountListener.onAnimationEnd();
            });

        PropertyAnimator fifthAnimator = null;
        PropertyAnimator sixthAnimator = null;
        // The option containers grow only when both are non-null, from 0 up to the approximate
        // crew-types container height; otherwise neither is animated.
        if (mCarOptionsLayout != null && mAdditionalServicesLayout != null) {
            fifthAnimator = new PropertyAnimator(mCarOptionsLayout,
                            ViewAnimationUtils.AnimatedProperty.HEIGHT, 0,
                            (int)TaxophoneApplication.getApplication().getResources().getDimension(R.dimen.crew_types_container_approximate_height), mAnimationDuration2);
        }
        if (mCarOptionsLayout != null && mAdditionalServicesLayout != null)
            sixthAnimator = new PropertyAnimator(mAdditionalServicesLayout,
                            ViewAnimationUtils.AnimatedProperty.HEIGHT, 0,
                            (int)TaxophoneApplication.getApplication().getResources().getDimension(R.dimen.crew_types_container_approximate_height), mAnimationDuration2);
        // The expected margin is bottomOffset minus the collapsed content height minus
        // normal_margin, e.g. 400 - 120 - 16 = 264. If the margin already equals it, nothing is
        // animated. Otherwise translation is cleared, so only the margin positions the layout, and
        // the margin animates from its current value to bottomOffset.
        if (updateAdditionalGroup) {
            if (pickUpAddressLayout != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) pickUpAddressLayout.getLayoutParams();
                int extraMargin = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.normal_margin);
                int expectedMargin = bottomOffset - mContentPostHeight - extraMargin;
                if (mainMenuView instanceof MainMenuView2) {
                    MainMenuView2 menuView = (MainMenuView2) mainMenuView;
                    // The spacing offset is subtracted only when crew types are visible, payment
                    // is enabled and the additional group is taller than 25 px. getSpacingOffset
                    // clears the GUI-state flag, so when this check and the arrival check below
                    // both pass with the flag set, the pick-up layout gets 0 and the arrival
                    // layout gets the 60 dp offset.
                    if (isCrewTypesVisible && OrderController.getInstance().isPaymentEnabled() && menuView.getAdditionalGroup().getHeight() > 25) {
                        expectedMargin -= getSpacingOffset();
                    }
                }
                if (params.bottomMargin != expectedMargin) {
                    pickUpAddressLayout.setTranslationY(0);
                    PropertyAnimator marginAnimator = ViewAnimationUtils.createAnimator(
                            pickUpAddressLayout, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM,
                            params.bottomMargin, bottomOffset,
                            mAnimationDuration2);
                    marginAnimator.start();
                }
            }
            // Same rule for the arrival layout. Here a menu view that is not a MainMenuView2 is
            // kept as null, and the spacing check requires it to be non-null.
            if (arrivalLayout != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) arrivalLayout.getLayoutParams();
                int extraMargin = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.normal_margin);
                int expectedMargin = bottomOffset - mContentPostHeight - extraMargin;
                MainMenuView2 menuView;
                if (mainMenuView instanceof MainMenuView2) {
                    menuView = (MainMenuView2) mainMenuView;
                } else {
                    menuView = null;
                }
                if (isCrewTypesVisible && OrderController.getInstance().isPaymentEnabled() && menuView != null && menuView.getAdditionalGroup().getHeight() > 25) {
                    expectedMargin -= getSpacingOffset();
                }
                if (params.bottomMargin != expectedMargin) {
                    arrivalLayout.setTranslationY(0);
                    PropertyAnimator marginAnimator = ViewAnimationUtils.createAnimator(
                            arrivalLayout, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM,
                            params.bottomMargin, bottomOffset,
                            mAnimationDuration2);
                    marginAnimator.start();
                }
            }
        }
        fistAnimator.start();
        secondAnimator.start();
        thirdAnimatior.start();
        fourthAnimator.start();
        if (fifthAnimator != null)
            fifthAnimator.start();
        if (sixthAnimator != null)
            sixthAnimator.start();
    }

    /**
     * Entry point for hiding a content block. It forces adjustMinHeigthView opaque and VISIBLE,
     * records its height, and fades it out over mAnimationDuration2. It then passes that height
     * and the remaining arguments to expandViews for the collapse and resize stage.
     */
    static void fadeInViews(View adjustMinHeigthView, View adjustBottomMarginView,
                            View mArrivalLayout, View[] views, View mMainCarOptionsLayout, View mAdditionalCarOptionsLayout,
                            View pickUpAddressLayout, View pickUpAddressLayout2, View mainMenuView, int postHeight,
                            PropertyAnimator.EndListener passengerCountListener,
                            int mAnimationDuration, int mAnimationDuration2,
                            boolean updatePickUpElementsMargins,
                            boolean updateArrivalLayout,
                            int bottomOffset) {


        // Setting alpha 1 and VISIBLE gives the fade-out a known starting state.
        if (adjustMinHeigthView.getAlpha() != 1f) {
            adjustMinHeigthView.setAlpha(1f);
        }
        if (adjustMinHeigthView.getVisibility() != View.VISIBLE) {
            adjustMinHeigthView.setVisibility(View.VISIBLE);
        }
        // Captured before the fade and handed to expandViews as the starting height of the
        // collapse.
        int height = adjustMinHeigthView.getHeight();
        PropertyAnimator mainMotionInputView1AlphaHideAnimator = new
                PropertyAnimator(adjustMinHeigthView, ViewAnimationUtils.AnimatedProperty.ALPHA, 1,
                0, mAnimationDuration2);
        mainMotionInputView1AlphaHideAnimator.setEndListener(
                () -> expandViews(adjustMinHeigthView, views, height, mAnimationDuration,
                        adjustBottomMarginView, postHeight, mArrivalLayout,
                        passengerCountListener, mAdditionalCarOptionsLayout,
                        mMainCarOptionsLayout, mAnimationDuration2, updatePickUpElementsMargins,
                        pickUpAddressLayout, bottomOffset, mainMenuView,
                        updateArrivalLayout, pickUpAddressLayout2
                )
        );
        mainMotionInputView1AlphaHideAnimator.start();
    }

    /**
     * Shows the menu's additional button group when it is hidden and payment is enabled, then
     * moves the pick-up and arrival bottom margins. buttonsViewHeight is the menu's stored value,
     * or the measured height of the group when that value is 0.
     */
    static void updateBottomMargins(MainMenuView2 mainMenuView, View pickUpAddressLayout, View arrivalLayout,
                                       int mAnimationDuration, int mAnimationDuration2, int bottomOffset) {

        View additionalGroup = mainMenuView.getAdditionalGroup();
        boolean paymentEnabled = OrderController.getInstance().isPaymentEnabled();

        int buttonsViewHeight = mainMenuView.getButtonsViewHeight() != 0 ? mainMenuView.getButtonsViewHeight() : ViewAnimationUtils.measureHeight(mainMenuView.getAdditionalGroup());

        if (additionalGroup.getVisibility() != View.VISIBLE && paymentEnabled) {
            // Wrap-content on the menu and its parent lets them grow while the group's height
            // animates up from 0.
            ViewAnimationUtils.setWrapContentHeight(mainMenuView);
            ViewAnimationUtils.setWrapContentHeight((View) mainMenuView.getParent());

            additionalGroup.setVisibility(View.VISIBLE);

            // The group grows from 0 to buttonsViewHeight and its end listener then fades it in,
            // so the content appears only once space exists. Meanwhile the bottom separator
            // shrinks from the corner radius to 0.
            PropertyAnimator additionGroupAnimation = ViewAnimationUtils.createAnimator(
                    additionalGroup, ViewAnimationUtils.AnimatedProperty.HEIGHT, 0,
                    buttonsViewHeight, mAnimationDuration);

            additionGroupAnimation.setEndListener(() -> fadeInView(additionalGroup, mAnimationDuration2));

            PropertyAnimator bottomSeparatorAnimation = ViewAnimationUtils.createAnimator(
                    mainMenuView.getBottomSeparator(), ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    (int) TaxophoneApplication.instance().getResources().getDimension(
                            R.dimen.screen_default_corner_radius), 0, mAnimationDuration);
            additionGroupAnimation.start();
            bottomSeparatorAnimation.start();

            // Here the expected margin is bottomOffset plus the button height minus normal_margin,
            // e.g. 300 + 96 - 16 = 380. On a mismatch, translation and any set online-order flag
            // are cleared, and the margin animates from its current value to bottomOffset.
            if (pickUpAddressLayout != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) pickUpAddressLayout.getLayoutParams();
                int extraMargin = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.normal_margin);
                int expectedMargin = bottomOffset + buttonsViewHeight - extraMargin;
                if (params.bottomMargin != expectedMargin) {
                    pickUpAddressLayout.setTranslationY(0);
                    if (OrderController.getInstance().isOnlineOrder()) {
                        OrderController.getInstance().setOnlineOrder(false);
                    }
                    PropertyAnimator marginAnimator = ViewAnimationUtils.createAnimator(
                            pickUpAddressLayout, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM,
                            params.bottomMargin, bottomOffset,
                            mAnimationDuration2);
                    marginAnimator.start();
                }
            }
            if (arrivalLayout != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) arrivalLayout.getLayoutParams();
                int extraMargin = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.normal_margin);
                int expectedMargin = buttonsViewHeight + bottomOffset - extraMargin;
                if (params.bottomMargin != expectedMargin) {
                    arrivalLayout.setTranslationY(0);
                    if (OrderController.getInstance().isOnlineOrder()) {
                        OrderController.getInstance().setOnlineOrder(false);
                    }
                    PropertyAnimator marginAnimator = ViewAnimationUtils.createAnimator(
                            arrivalLayout, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM,
                            params.bottomMargin, bottomOffset,
                            mAnimationDuration2);
                    marginAnimator.start();
                }
            }
        } else if (additionalGroup.getAlpha() != 1f && paymentEnabled && additionalGroup.getVisibility() != View.VISIBLE) {
            PropertyAnimator buttonsViewAnimator = ViewAnimationUtils
                    .createAnimator(additionalGroup, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, mAnimationDuration2);

            buttonsViewAnimator.start();

            // In this branch the expected margin leaves out normal_margin: it is buttonsViewHeight
            // + bottomOffset.
            if (pickUpAddressLayout != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) pickUpAddressLayout.getLayoutParams();
                if (params.bottomMargin != buttonsViewHeight + bottomOffset) {
                    pickUpAddressLayout.setTranslationY(0);
                    if (OrderController.getInstance().isOnlineOrder()) {
                        OrderController.getInstance().setOnlineOrder(false);
                    }
                    PropertyAnimator marginAnimator = ViewAnimationUtils.createAnimator(
                            pickUpAddressLayout, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM,
                            params.bottomMargin, bottomOffset,
                            mAnimationDuration2);
                    marginAnimator.start();
                }
            }
            if (arrivalLayout != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) arrivalLayout.getLayoutParams();
                if (params.bottomMargin != buttonsViewHeight + bottomOffset) {
                    arrivalLayout.setTranslationY(0);
                    if (OrderController.getInstance().isOnlineOrder()) {
                        OrderController.getInstance().setOnlineOrder(false);
                    }
                    PropertyAnimator marginAnimator = ViewAnimationUtils.createAnimator(
                            arrivalLayout, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM,
                            params.bottomMargin,
                            bottomOffset,
                            mAnimationDuration2);
                    marginAnimator.start();
                }
            }
        }
    }

    /**
     * Second stage of updateAdditionalGroup. After the fade, the group is made INVISIBLE, its
     * height animates from measuredHeight to 0, and hideView makes it GONE at the end. The bottom
     * separator grows from 0 to the corner radius, reversing updateBottomMargins.
     */
    private static void collapseView(View view, int measuredHeight, int mAnimationDuration, MainMenuView2 mainMenuView, View pickUpAddressLayout, int bottomOffset, boolean updatePickUpElementsMargins, int mAnimationDuration2, View arrivalLayout) {
        view.setVisibility(View.INVISIBLE);
        PropertyAnimator additionalGroupAnimator = ViewAnimationUtils
                .createAnimator(view,
                        ViewAnimationUtils.AnimatedProperty.HEIGHT, measuredHeight, 0,
                        mAnimationDuration);

        additionalGroupAnimator.setEndListener(() -> hideView(view));
        PropertyAnimator separatorAnimator = ViewAnimationUtils.createAnimator(
                mainMenuView.getBottomSeparator(), ViewAnimationUtils.AnimatedProperty.HEIGHT,
                0,
                (int) TaxophoneApplication.instance().getResources().getDimension(
                        R.dimen.screen_default_corner_radius), mAnimationDuration);
        if (pickUpAddressLayout != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) pickUpAddressLayout.getLayoutParams();
            // The expected margin is bottomOffset minus the collapsed group height, e.g. 300 - 96
            // = 204, less the spacing offset when margin updates are requested and departure is
            // allowed. The pick-up check runs first, so if the GUI-state flag is set it gets 0 and
            // clears the flag before the arrival check.
            int expectedMargin = bottomOffset - measuredHeight;
            if (updatePickUpElementsMargins && OrderController.getInstance().isDepartureAllowed()) {

                expectedMargin -= getSpacingOffset();
            }
            if (params.bottomMargin != expectedMargin) {
                pickUpAddressLayout.setTranslationY(0);
                PropertyAnimator marginAnimator = ViewAnimationUtils.createAnimator(
                        pickUpAddressLayout, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM,
                        params.bottomMargin, bottomOffset,
                        mAnimationDuration2);
                marginAnimator.start();
            }
        }
        if (arrivalLayout != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) arrivalLayout.getLayoutParams();
            int expectedMargin = bottomOffset - measuredHeight;
            if (updatePickUpElementsMargins && OrderController.getInstance().isDepartureAllowed()) {
                expectedMargin -= getSpacingOffset();
            }
            if (params.bottomMargin != expectedMargin) {
                arrivalLayout.setTranslationY(0);
                PropertyAnimator marginAnimator = ViewAnimationUtils.createAnimator(
                        arrivalLayout, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM,
                        params.bottomMargin, bottomOffset,
                        mAnimationDuration2);
                marginAnimator.start();
            }
        }
        additionalGroupAnimator.start();
        separatorAnimator.start();
    }

    /**
     * Hides the additional button group. When the group is VISIBLE and its height is not 25 px, it
     * is made fully opaque, faded out, then collapsed by collapseView. Otherwise, with
     * multi-address enabled, only the pick-up and arrival margins are compared against
     * bottomOffset minus the group's measured height.
     */
    static void updateAdditionalGroup(MainMenuView2 mainMenuView, View pickUpAddressLayout, View arrivalLayout,
                                         boolean updatePickUpElementsMargins, int mAnimationDuration, int mAnimationDuration2,
                                         int bottomOffset) {
        // The menu's parent is set to wrap content first so it can shrink along with the group.
        ViewAnimationUtils.setWrapContentHeight((View) mainMenuView.getParent());

        View additionalGroup = mainMenuView.getAdditionalGroup();
        // Read before any animation changes it; collapseView uses it as the collapse start height,
        // and the margin checks use it as the group size.
        final int measuredHeight = additionalGroup.getMeasuredHeight();
        if (additionalGroup.getHeight() != 25 && additionalGroup.getVisibility() == View.VISIBLE) {
            if (additionalGroup.getAlpha() != 1f) {
                additionalGroup.setAlpha(1f);
            }
            PropertyAnimator buttonsViewAnimator = ViewAnimationUtils
                    .createAnimator(additionalGroup, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, mAnimationDuration2);

            buttonsViewAnimator.setEndListener(() -> collapseView(additionalGroup, measuredHeight, mAnimationDuration, mainMenuView, pickUpAddressLayout, bottomOffset, updatePickUpElementsMargins, mAnimationDuration2, arrivalLayout));
            buttonsViewAnimator.start();
        } else if (OrderController.getInstance().isMultiAddressEnabled()) {
            if (pickUpAddressLayout != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) pickUpAddressLayout.getLayoutParams();
                if (params.bottomMargin != bottomOffset - measuredHeight) {
                    pickUpAddressLayout.setTranslationY(0);
                    PropertyAnimator marginAnimator = ViewAnimationUtils.createAnimator(
                            pickUpAddressLayout, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM,
                            params.bottomMargin, bottomOffset,
                            mAnimationDuration2);
                    marginAnimator.start();
                }
            }
            if (arrivalLayout != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) arrivalLayout.getLayoutParams();
                if (params.bottomMargin != bottomOffset - measuredHeight) {
                    arrivalLayout.setTranslationY(0);
                    PropertyAnimator marginAnimator = ViewAnimationUtils.createAnimator(
                            arrivalLayout, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM,
                            params.bottomMargin, bottomOffset,
                            mAnimationDuration2);
                    marginAnimator.start();
                }
            }
        }
    }

    /**
     * Grows the spacer from 0 and resizes the group, car options and their parent to
     * additionalGroupHeight.
     */
    static void hideAndSlideViews(final View adjustSpacer, View additionalGroup, View carOptionsView, View[] additionalViews, View carOptions, View additionalOptions, int postSpacerHeight, int additionalGroupHeight, View arrivalLayout, View pickUpAddressLayout, PropertyAnimator.EndListener passengerCountListener, int mAnimationDuration, int mAnimationDuration2, boolean updatePickUpElementsMargins, int bottomOffset) {
        // The spacer stays INVISIBLE while it grows from 0 to postSpacerHeight;
        // revealArrivalAddress later makes it VISIBLE and fades it in.
        adjustSpacer.setVisibility(View.INVISIBLE);
        PropertyAnimator spacerAnimator = new PropertyAnimator(adjustSpacer, ViewAnimationUtils.AnimatedProperty.HEIGHT, 0, postSpacerHeight, mAnimationDuration);
        PropertyAnimator groupAnimator = new PropertyAnimator(additionalGroup, ViewAnimationUtils.AnimatedProperty.HEIGHT, additionalGroup.getHeight(), additionalGroupHeight, mAnimationDuration);
        PropertyAnimator carOptionsViewAnimator = new PropertyAnimator(carOptionsView, ViewAnimationUtils.AnimatedProperty.HEIGHT, carOptionsView.getHeight(), additionalGroupHeight, mAnimationDuration);

        final View parent = (View) carOptionsView.getParent();
        // The parent animates from carOptionsView's height, like carOptionsView's own animator, so
        // both reach additionalGroupHeight together. Its end starts the reveal of the spacer and
        // the extra views, followed by the listener.
        PropertyAnimator parentAnimator = new PropertyAnimator(parent, ViewAnimationUtils.AnimatedProperty.HEIGHT, carOptionsView.getHeight(), additionalGroupHeight, mAnimationDuration);
        PropertyAnimator additionalOptionsAnimator = null;
        PropertyAnimator carOptionsAnimator = null;
        // Both option containers collapse to 0 from the taller of the two, so they shrink in step;
        // they are animated only when both are non-null.
        if (carOptions != null && additionalOptions != null) {
            additionalOptionsAnimator = new PropertyAnimator(additionalOptions, ViewAnimationUtils.AnimatedProperty.HEIGHT, Math.max(carOptions.getHeight(), additionalOptions.getHeight()), 0, mAnimationDuration2);
        }
        if (carOptions != null && additionalOptions != null) {
            carOptionsAnimator = new PropertyAnimator(carOptions, ViewAnimationUtils.AnimatedProperty.HEIGHT, Math.max(carOptions.getHeight(), additionalOptions.getHeight()), 0, mAnimationDuration2);
        }
        parentAnimator.setEndListener(() -> revealArrivalAddress(parent, adjustSpacer, mAnimationDuration2, additionalViews, passengerCountListener));
        // With margin updates requested, the online-order flag is cleared for each non-null layout
        // even when its margin already matches. The expected margin is bottomOffset plus
        // postSpacerHeight, and a mismatch animates the margin to bottomOffset.
        if (updatePickUpElementsMargins) {
            if (pickUpAddressLayout != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) pickUpAddressLayout.getLayoutParams();
                int expectedMargin = bottomOffset + postSpacerHeight;
                if (OrderController.getInstance().isOnlineOrder()) {
                    OrderController.getInstance().setOnlineOrder(false);
                }
                if (params.bottomMargin != expectedMargin) {
                    pickUpAddressLayout.setTranslationY(0);
                    PropertyAnimator marginAnimator = ViewAnimationUtils.createAnimator(
                            pickUpAddressLayout, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM,
                            params.bottomMargin, bottomOffset,
                            mAnimationDuration2);
                    marginAnimator.start();
                }
            }
            if (arrivalLayout != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) arrivalLayout.getLayoutParams();
                int expectedMargin = bottomOffset + postSpacerHeight;
                if (OrderController.getInstance().isOnlineOrder()) {
                    OrderController.getInstance().setOnlineOrder(false);
                }
                if (params.bottomMargin != expectedMargin) {
                    arrivalLayout.setTranslationY(0);
                    PropertyAnimator marginAnimator = ViewAnimationUtils.createAnimator(
                            arrivalLayout, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM,
                            params.bottomMargin, bottomOffset,
                            mAnimationDuration2);
                    marginAnimator.start();
                }
            }
        }
        spacerAnimator.start();
        groupAnimator.start();
        carOptionsViewAnimator.start();
        parentAnimator.start();
        if (additionalOptionsAnimator != null) {
            additionalOptionsAnimator.start();
        }
        if (carOptionsAnimator != null) {
            carOptionsAnimator.start();
        }
    }
}
