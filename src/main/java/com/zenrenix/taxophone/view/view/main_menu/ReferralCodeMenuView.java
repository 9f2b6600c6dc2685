/*
 * Lets the user enter a code or pick one from a list of the current client's promo and referral
 * codes held by PromotionRepository. On each attach it clears the cached codes, requests them off
 * the main thread, and shows a progress overlay that blocks the edit field and list touches. When
 * the request finishes, onCodesLoaded drops a selected promo that is no longer offered, refreshes
 * the list and message, and hides the overlay. Picking a list entry stores it as the promo or
 * partner code and asks the edit view to check it again. Changes go to a CodeInputListener, and
 * ReferralEditTextView calls back through CodeAddListener.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.AnalyticsTracker;

import app.chat.ChatAdapter;
import app.chat.PromoCodeAdapter;
import app.client.ClientInfoRepository;
import app.log.AppLogger;
import app.promotion.PromotionRepository;
import app.util3.DisplayUtils;
import app.widget.OverScrollContainer;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.promotion_provider.models.PromoCode;
import com.zenrenix.taxophone.view.activities.PaymentOptionsActivity;

import java.util.List;

public class ReferralCodeMenuView extends OverScrollContainer implements ReferralEditTextView.CodeAddListener {

    private PromoCodeAdapter codesAdapter;
    private ReferralEditTextView referralEditView;
    private RecyclerView codesList;
    private TextView availableMsgView;
    private CodeInputListener listener;
    private ProgressBar progressBar;
    private TextView titleView;
    private View checkBackground;
    /**
     * Cleared by showProgress and set by hideProgress; the list's touch interceptor swallows every
     * touch while it is false.
     */
    private boolean interactive = true;
    private io.reactivex.disposables.Disposable codesSubscription;
    private io.reactivex.disposables.Disposable secondarySubscription;

    public ReferralCodeMenuView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Disposes any running request so that its callbacks do not update this view after it leaves
     * the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (codesSubscription != null && !codesSubscription.isDisposed()) {
            codesSubscription.dispose();
            codesSubscription = null;
        }
        if (secondarySubscription != null && !secondarySubscription.isDisposed()) {
            secondarySubscription.dispose();
            secondarySubscription = null;
        }
        super.onDetachedFromWindow();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_code_input_view, this, true);

        titleView = findViewById(R.id.view_title);

        referralEditView = findViewById(R.id.payment_options_referral_edit);
        referralEditView.setCodeAddListener(this);

        availableMsgView = findViewById(R.id.payment_options_referral_available_msg);

        codesList = findViewById(R.id.payment_options_referral_codes_available);

        progressBar = findViewById(R.id.code_check_wait_bar);
        checkBackground = findViewById(R.id.code_check_background);

        setupAdapter();
        setupRecyclerView();
        updateTopMargin();

        applyOverScrollMode(codesList);
    }

    /**
     * Fills the adapter from whatever the repository already holds. At construction no listener is
     * set yet, so the scroll notice inside refreshCodes goes nowhere.
     */
    private void setupAdapter() {
        codesAdapter = new PromoCodeAdapter(getContext());
        refreshCodes();
        codesAdapter.setItemClickListener(this::onCodeClicked);
    }

    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        codesList.setLayoutManager(layoutManager);
        codesList.setAdapter(codesAdapter);
        // Block touches on the list while a code check is running
        codesList.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                return !ReferralCodeMenuView.this.isInteractive();
            }
        });

        // The pin padding dimension is reused as the list's side spacing.
        int sideOffset = (int) getResources().getDimension(R.dimen.pre_screen_position_pin_padding);
        ChatAdapter.SpacingDecoration spacingDecoration = new ChatAdapter.SpacingDecoration(sideOffset, 0);
        codesList.addItemDecoration(spacingDecoration);
    }

    private void showProgress() {
        progressBar.setVisibility(VISIBLE);
        checkBackground.setVisibility(VISIBLE);
        referralEditView.setInteractionEnabled(false);
        interactive = false;
    }

    private void hideProgress() {
        progressBar.setVisibility(GONE);
        checkBackground.setVisibility(GONE);
        referralEditView.setInteractionEnabled(true);
        interactive = true;
    }

    /**
     * Order matters: a stale selection is dropped before the list is rebuilt, and the edit view is
     * refreshed after the overlay is hidden, once its input is enabled again.
     */
    private void onCodesLoaded() {
        dropInvalidPromo();
        refreshCodes();
        updateAvailableMsg();
        hideProgress();
        referralEditView.onAttached();
    }

    /**
     * Clears the selected promo when no codes are loaded, or when a non-empty selection matches
     * none of them ignoring case. For example, a selected "abc" survives if the list holds "ABC";
     * an empty selection skips the search.
     */
    private void dropInvalidPromo() {
        String selectedCode = PromotionRepository.getInstance().getSelectedPromoCode();
        List<PromoCode> promoCodes = PromotionRepository.getInstance().getPromoCodes();

        if (promoCodes == null || promoCodes.isEmpty()) {
            PromotionRepository.getInstance().setPromoCode("");
            return;
        }

        if (!selectedCode.isEmpty()) {
            boolean isSelectedCodeExist = false;
            for (PromoCode promoCode : promoCodes) {
                if (promoCode != null && promoCode.getCode() != null &&
                        promoCode.getCode().equalsIgnoreCase(selectedCode)) {
                    isSelectedCodeExist = true;
                    break;
                }
            }
            if (!isSelectedCodeExist) {
                PromotionRepository.getInstance().setPromoCode("");
            }
        }
    }

    private void onLoadError(Throwable throwable) {
        hideProgress();
        AppLogger.getInstance().logException(throwable);
    }

    /**
     * Bounds are checked against the repository list, and onBonusChanged fires even for an
     * out-of-range index.
     */
    private void onCodeClicked(int index) {
        boolean promoCodesListContainsIndex = index < PromotionRepository.getInstance().getPromoCodes().size() && index >= 0;
        if (promoCodesListContainsIndex) {
            applyCode(index);
            trackCodeSelected();
        }
        if (listener != null) listener.onBonusChanged();
    }

    private void trackCodeSelected() {
        AnalyticsTracker.getInstance().logEventWithBundle("on_code_selected", new Bundle());
    }

    private void scrollToSelectedCode() {
        int index = getSelectedCodePosition();
        if (index > -1) {
            codesList.scrollToPosition(index);
        }
    }

    /**
     * Places the message at 1/2.5 of the screen height left after the header and the pre-screen
     * minimum, with each dimension truncated to int first. For example, 1920 - 168 - 300 = 1452,
     * and 1452 / 2.5 = 580.8, which gives a 580 px top margin.
     */
    private void updateTopMargin() {
        int height = DisplayUtils.getScreenHeight();
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) availableMsgView.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.topMargin =
                    (int) ((height -
                            (int) getResources().getDimension(R.dimen.header_view_height) -
                            (int) getResources().getDimension(R.dimen.pre_screen_bottom_min_height)) /
                            2.5);
            availableMsgView.setLayoutParams(layoutParams);
            availableMsgView.requestLayout();
        }
    }

    private void updateAvailableMsg() {
        List<PromoCode> promoCodes = PromotionRepository.getInstance().getPromoCodes();
        if (promoCodes != null && !promoCodes.isEmpty()) {
            availableMsgView.setText(R.string.link_to_payment_option_promo_available_msg);
            availableMsgView.setVisibility(VISIBLE);
        } else {
            availableMsgView.setText(null);
            availableMsgView.setVisibility(INVISIBLE);
        }
    }

    /**
     * The title is hidden inside PaymentOptionsActivity and shown everywhere else.
     */
    private void updateTitle() {
        titleView.setText(R.string.link_to_payment_option_promo_title_plurals);
        if (getContext() instanceof PaymentOptionsActivity) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setVisibility(VISIBLE);
        }
    }

    private void refreshCodes() {
        List<PromoCode> promoCodes = PromotionRepository.getInstance().getPromoCodes();
        codesAdapter.setPromoCodes(promoCodes);
        codesAdapter.notifyDataSetChanged();
        notifyScrollable();
    }

    /**
     * With no current client the request is skipped and an already completed Completable is
     * returned, so onCodesLoaded still runs. The emitted value is discarded, and onCodesLoaded
     * reads the codes back from the repository.
     */
    private io.reactivex.Completable buildCodesObservable() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        return clientInfo != null ?
                PromotionRepository.getInstance().requestPromoCodes(clientInfo.getId()).ignoreElement() :
                io.reactivex.Completable.complete();
    }

    /**
     * Cached codes are cleared before the request starts. The work runs on the io scheduler, and
     * the results come back on the main thread.
     */
    private void loadCodes() {
        showProgress();
        PromotionRepository.getInstance().clearPromoCodes();

        codesSubscription = buildCodesObservable()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onCodesLoaded, this::onLoadError);
    }

    private void notifyScrollable() {
        if (listener != null) listener.onScrollableChanged(canScroll());
    }

    /**
     * The edit field is shown if promo codes are allowed, or if referral codes are allowed and the
     * client is not linked to a partner; otherwise it is hidden.
     */
    public void updateCodeVisibility() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        boolean canUsePromoCodes =
                clientInfo != null &&
                        clientInfo.isCanUsePromoCodes();

        boolean canUseReferralCodes =
                clientInfo != null &&
                        clientInfo.isCanUseReferralCodes();

        boolean isLinkedToPartner = PromotionRepository.getInstance().isLinkedPartner();

        if (canUsePromoCodes || (canUseReferralCodes && !isLinkedToPartner)) {
            referralEditView.onAttached();
            referralEditView.setVisibility(VISIBLE);
        } else {
            referralEditView.setVisibility(GONE);
        }
    }

    /**
     * Returns -1 when there are no codes or no selection; matching ignores case and skips entries
     * without a code.
     */
    private int getSelectedCodePosition() {
        String promoCode = PromotionRepository.getInstance().getSelectedPromoCode();

        List<PromoCode> promoCodes = PromotionRepository.getInstance().getPromoCodes();

        if (promoCodes == null || promoCodes.isEmpty() || promoCode.isEmpty()) {
            return -1;
        }

        int size = promoCodes.size();
        for (int i = 0; i < size; i++) {
            PromoCode code = promoCodes.get(i);
            if (code.getCode() == null) continue;
            if (code.getCode().equalsIgnoreCase(promoCode)) {
                return i;
            }
        }

        return -1;
    }

    private boolean isInteractive() {
        return interactive;
    }

    /**
     * A referral code becomes the partner code and clears the selected promo, while a promo code
     * becomes the promo code and empties the partner code. Any other kind leaves the repository as
     * it is, but still refreshes the list and marks the edit view to check its code.
     */
    public void applyCode(int index) {
        PromotionRepository promotionRepository = PromotionRepository.getInstance();
        List<PromoCode> promoCodes = promotionRepository.getPromoCodes();

        if (index < promoCodes.size() && index >= 0) {
            PromoCode code = promoCodes.get(index);

            if (code != null && !TextUtils.isEmpty(code.getCode())) {
                if (code.getKind().equals("referral")) {
                    promotionRepository.setPartnerCode(code.getCode());
                    promotionRepository.clearSelectedPromo();
                } else if (code.getKind().equals("promo")) {
                    promotionRepository.setPromoCode(code.getCode());
                    promotionRepository.setPartnerCode("");
                }

                codesAdapter.notifyDataSetChanged();

                referralEditView.setNeedToCheckCode(true);
                referralEditView.onAttached();
            }
        }
    }

    /**
     * loadCodes only starts the request, so the calls after it work on the list as it stands right
     * after clearPromoCodes. onCodesLoaded refreshes the list and message again once the request
     * ends.
     */
    @Override
    protected void onAttached() {
        loadCodes();
        updateCodeVisibility();
        updateAvailableMsg();
        refreshCodes();
        scrollToSelectedCode();
        updateTitle();
    }

    @Override
    public void onCodeReset() {
        refreshCodes();
        updateAvailableMsg();
    }

    @Override
    public void onBonusChanged() {
        if (listener != null) listener.onBonusChanged();
    }

    /**
     * The list counts as scrollable when its content is taller than the list itself.
     */
    public boolean canScroll() {
        return codesList.computeVerticalScrollRange() > codesList.getHeight();
    }

    public boolean handleBackPressed() {
        if (listener != null && isAttached()) {
            listener.onBackPressed();
            return true;
        }
        return false;
    }

    public void setListener(CodeInputListener listener) {
        this.listener = listener;
    }

    public interface CodeInputListener {
        void onBackPressed();

        void onScrollableChanged(boolean scrolling);

        void onBonusChanged();
    }
}
