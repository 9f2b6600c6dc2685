/*
 * Lets a signed-in user type a promo or referral code, checks it with the promotion repository
 * once typing pauses, and shows the result as a coloured status line and a bonus hint. The text
 * watcher feeds keystrokes into promoCodeStore. The Rx pipeline built on attach debounces them,
 * drops codes under three characters and sends the rest to the server. A success passes through
 * handleCodeResponse and then processCodeResponse, and a failure goes to handleCodeError.
 * Programmatic text is written under a tag so the watcher can skip it unless needToCheckCode is
 * set.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import com.zenrenix.taxophone.provider.promotion_provider.models.PromoCode;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.activities.base.PermissionsActivity;

import androidx.core.content.ContextCompat;

import analytics.AnalyticsTracker;

import auth.AuthProvider;

import app.client.ClientInfoRepository;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.log.AppLogger;

import app.promotion.PromotionRepository;

import io.reactivex.Completable;
import io.reactivex.Single;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.subjects.PublishSubject;

import app.util3.NumberUtils;
import app.util3.StringUtils;

import app.widget.OverScrollContainer;

public class ReferralEditTextView extends OverScrollContainer {
    private EditText codeInput;
    /**
     * True means the next successful check may log the code-input analytics event; reportCodeInput
     * clears it and a one-second timer sets it back.
     */
    private boolean codeInputReported = true;
    /**
     * Holds the check pipeline and the reset timers, and is cleared on detach so they stop calling
     * back into the view.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private CodeAddListener codeAddListener;
    private ProgressBar progress;
    /**
     * When true, the text watcher also forwards tag-marked programmatic text to the pipeline; the
     * first debounced value clears it again.
     */
    private boolean needToCheckCode;
    private TextInputLayout inputLayout;
    private ImageView icon;
    /**
     * A PublishSubject keeps no value, so text pushed while no subscription is active is never
     * checked.
     */
    private final PublishSubject<String> promoCodeStore = PublishSubject.create();
    private TextView statusText;
    private TextView usedText;
    private TextView hintText;
    private ImageView removeButton;
    /**
     * Stored so that updateForAuthState can apply it again whenever a token is present.
     */
    private boolean interactionEnabled = true;
    private StatusListener listener;

    public interface CodeAddListener {
        void onBonusChanged();

        void onCodeReset();
    }

    public interface StatusListener {
        void onBonusShown();
    }

    /**
     * True only while setCodeTextSilently is writing, because it sets this tag just before setText
     * and removes it right after.
     */
    private static boolean isNonUserEditing(EditText editText) {
        return editText != null && editText.getTag() != null && editText.getTag().equals("TAG_NON_USER_EDITING");
    }

    public ReferralEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Each call empties the input and status, then rebuilds the enabled state, initial code and
     * hints from the current sign-in state.
     */
    @Override
    public void onAttached() {
        codeInput.setText("");
        statusText.setText("");
        statusText.setVisibility(GONE);
        updateForAuthState();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The pipeline is built on attach so that it matches the clear in onDetachedFromWindow.
        subscribeCodeCheck();
    }

    /**
     * clear rather than dispose keeps the composite usable, so onAttachedToWindow can add a fresh
     * pipeline when the view is attached again.
     */
    @Override
    protected void onDetachedFromWindow() {
        hideKeyboard(codeInput);
        if (disposables != null) disposables.clear();
        super.onDetachedFromWindow();
    }

    public void setCodeAddListener(CodeAddListener codeAddListener) {
        this.codeAddListener = codeAddListener;
    }

    /**
     * Only the text field follows this flag, and without a token updateForAuthState disables the
     * field regardless.
     */
    public void setInteractionEnabled(boolean enabled) {
        interactionEnabled = enabled;
        codeInput.setEnabled(interactionEnabled);
    }

    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Set this before writing text programmatically when that text should still be sent for
     * checking.
     */
    public void setNeedToCheckCode(boolean forCheckCode) {
        needToCheckCode = forCheckCode;
    }

    /**
     * Inflates the layout into this view and wires only the parts that don't depend on sign-in;
     * the rest waits for onAttached.
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View root = inflater.inflate(R.layout.layout_referral_edit_text, this, true);

        icon = root.findViewById(R.id.referral_icon);
        removeButton = root.findViewById(R.id.referral_remove);
        codeInput = root.findViewById(R.id.referral_edit);
        progress = root.findViewById(R.id.referral_progress);
        inputLayout = root.findViewById(R.id.referral_edit_layout);
        statusText = root.findViewById(R.id.referral_status);
        usedText = root.findViewById(R.id.referral_used);
        hintText = root.findViewById(R.id.referral_hint);
        setRemoveClickListener();
        addAllCapsFilter();
        applyIconTint();
    }

    private void showProgress(String code) {
        progress.setVisibility(VISIBLE);
    }

    private void hideProgress() {
        progress.setVisibility(GONE);
    }

    private static void ignoreCodeResponse(CodeResponse ignored) {
    }

    private void resetCodeInputReported() {
        codeInputReported = true;
    }

    private void applyIconTint() {
        int tint = ContextCompat.getColor(getContext(), R.color.accent);
        BitmapUtils.tintImageView(icon, tint);
    }

    /**
     * setFilters replaces the whole array, so the existing filters are copied first and AllCaps is
     * appended, which turns typed codes into upper case.
     */
    private void addAllCapsFilter() {
        List<InputFilter> filters = new ArrayList<>(Arrays.asList(codeInput.getFilters()));
        filters.add(new InputFilter.AllCaps());
        InputFilter[] newFilters = new InputFilter[filters.size()];
        filters.toArray(newFilters);
        codeInput.setFilters(newFilters);
    }

    /**
     * Without a token the field is locked and a tap on its layout shows the auth-required message.
     * With one, the field honours interactionEnabled and the watcher, initial code, used notice
     * and hint are set up.
     */
    private void updateForAuthState() {
        inputLayout.setHint(getResources().getString(R.string.fragment_referral_code_checking_edit_hint));
        if (!AuthProvider.getInstance().hasToken()) {
            inputLayout.setOnClickListener(this::onAuthRequiredClick);
            inputLayout.setEnabled(false);
            codeInput.setEnabled(false);
            statusText.setVisibility(GONE);
            usedText.setVisibility(GONE);
            hintText.setVisibility(GONE);
        } else {
            inputLayout.setEnabled(true);
            codeInput.setEnabled(interactionEnabled);
            addCodeTextWatcher();
            applyInitialCode();
            updateUsedVisibility();
            updateHintBalance();
        }
    }

    private void onAuthRequiredClick(View view) {
        showAuthMessage(R.string.auth_required);
    }

    private void setRemoveClickListener() {
        removeButton.setOnClickListener(this::onRemoveClick);
    }

    /**
     * Clearing the text passes through the watcher as user input, so an empty code reaches the
     * pipeline and the status and hint refresh before the stored promotion is reset and listeners
     * are told.
     */
    private void onRemoveClick(View view) {
        codeInput.setText("");
        PromotionRepository.getInstance().resetAll();
        if (codeAddListener != null) codeAddListener.onBonusChanged();
        if (codeAddListener != null) codeAddListener.onCodeReset();
    }

    private void onCodeChecked(String ignored) {
        resetCodeTextColor();
    }

    private void clearNeedToCheckCode(String ignored) {
        needToCheckCode = false;
    }

    /**
     * Shorter codes still reset the text colour and the check flag upstream, but they never show
     * progress or reach the server.
     */
    private static boolean isCodeLongEnough(String code) {
        return code.length() >= 3;
    }

    /**
     * Runs after handleCodeResponse on the main thread and maps the response kind to a status.
     * Promo shows its bonus, and a code that isn't yet activated also notifies listeners and
     * analytics. Referral shows either the used notice or the bonus, and unknown shows the
     * wrong-code error. Any other kind leaves the status text alone, but every non-null response
     * still updates status visibility and marks the referral processed.
     */
    private CodeResponse processCodeResponse(CodeResponse result) {
        if (result != null) {
            switch (result.getKind()) {
                case "promo":
                    if (result.isActivated()) {
                        showPromoBonusActive(result.getBonus());
                    } else {
                        if (codeAddListener != null) codeAddListener.onCodeReset();
                        showPromoBonus(result.getBonus());
                        AnalyticsTracker.getInstance().logEventWithBundle("on_promo_code_enter", new Bundle());
                        AnalyticsTracker.getInstance().logSupportEvent();
                        if (codeAddListener != null) codeAddListener.onBonusChanged();
                        // The hint is refilled only for a positive bonus, since handleCodeResponse
                        // has just cleared it.
                        if (result.getBonus() > 0) updateHintBalance();
                    }
                    break;
                case "referral":
                    ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
                    if (info != null && info.isRefCodeFromUsersUsed()) {
                        showReferralUsed();
                    } else {
                        AnalyticsTracker.getInstance().logAuthEvent();
                        showReferralBonusPresent();
                        if (codeAddListener != null) codeAddListener.onBonusChanged();
                        if (codeAddListener != null) codeAddListener.onCodeReset();
                        updateHintBalance();
                    }
                    break;
                case "unknown":
                    showWrongCodeError();
                    break;
            }
            // The status stays hidden if the user emptied the field while the request was running.
            statusText.setVisibility(TextUtils.isEmpty(codeInput.getText()) ? GONE : VISIBLE);
            AuthProvider.getInstance().markReferralProcessed();
            AuthProvider.getInstance().trackInstall();
        }
        return result;
    }

    /**
     * Runs through doOnSuccess, so it comes before processCodeResponse: it hides progress and
     * clears the hint for processCodeResponse to refill, and it logs the referral event and the
     * throttled code-input event.
     */
    private void handleCodeResponse(CodeResponse result) {
        progress.setVisibility(GONE);
        hintText.setText(null);
        hintText.setVisibility(GONE);
        if (result.getKind().equals("referral")) {
            reportReferralApplied(result);
        }
        reportCodeInput();
    }

    /**
     * The failure message is compared with fixed codes, and each code picks one status message;
     * any other message leaves the status as it was. An error ends the Rx subscription, so the
     * pipeline is subscribed again whenever a message is present.
     */
    private void handleCodeError(Throwable throwable) {
        if (throwable != null && throwable.getMessage() != null) {
            if (throwable.getMessage().equals("170")) {
                setClientAlreadyUsedReferralCode(R.string.client_already_used_referral_code_170);
            } else if (throwable.getMessage().equals("171")) {
                setClientAlreadyUsedReferralCode(R.string.client_already_used_referral_code_171);
            } else if (throwable.getMessage().equals("172")) {
                setClientAlreadyUsedReferralCode(R.string.client_already_used_referral_code_172);
            } else if (throwable.getMessage().equals("173")) {
                setClientAlreadyUsedReferralCode(R.string.client_already_used_referral_code_173);
            } else if (throwable.getMessage().equals("137")) {
                showPromoDatePassedError();
            } else if (throwable.getMessage().equals("138")) {
                showMaxApplyError();
            } else if (throwable.getMessage().equals("139")) {
                showMaxApplyForUserError();
            } else if (throwable.getMessage().equals("168")) {
                showCantUsePromoCodes();
            }
            if (throwable.getMessage().equals("110")) {
                showWrongCodeError();
            }
            // Without this call promoCodeStore would have no subscriber and later input would go
            // unchecked.
            subscribeCodeCheck();
        }
        progress.setVisibility(GONE);
        AppLogger.getInstance().logException(throwable);
    }

    /**
     * The repository call runs on the io scheduler and its result is handled on the main thread,
     * because both handlers touch views.
     */
    private Single<CodeResponse> requestCodeCheck(String code) {
        return ((Single<CodeResponse>) PromotionRepository.getInstance().checkPromoCode(code))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(this::handleCodeResponse)
                .map(this::processCodeResponse);
    }

    /**
     * Example: the user types ABC and pauses. After 500 ms ABC is emitted, the colour and check
     * flag reset and progress shows, and if nothing new passes the filter for another 2000 ms the
     * request is made. Typing AB and pausing also emits, but the length filter stops it, and a
     * repeat of the last emitted text is dropped by distinctUntilChanged.
     */
    private void subscribeCodeCheck() {
        Disposable disposable = promoCodeStore.debounce(500, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onCodeChecked)
                .doOnNext(this::clearNeedToCheckCode)
                .filter(ReferralEditTextView::isCodeLongEnough)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::showProgress)
                .debounce(2000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(this::hideProgress)
                .flatMapSingle(this::requestCodeCheck)
                .subscribe(
                        ReferralEditTextView::ignoreCodeResponse,
                        this::handleCodeError
                );
        disposables.add(disposable);
    }

    /**
     * Logs the input event at most once per second: the flag is cleared when logging and
     * scheduleCodeReset sets it back after 1000 ms.
     */
    private void reportCodeInput() {
        if (codeInputReported) {
            codeInputReported = false;
            AnalyticsTracker.getInstance().logEventWithBundle("on_code_input", new Bundle());
            scheduleCodeReset();
        }
    }

    private void reportReferralApplied(CodeResponse result) {
        Bundle bundle = new Bundle();
        bundle.putString("referral_code", result.getCode());
        AnalyticsTracker.getInstance().logEventWithBundle("on_ref_code_apply", bundle);
    }

    /**
     * The timer goes into disposables, so detaching the view cancels it along with the pipeline.
     */
    private void scheduleCodeReset() {
        Disposable disposable = Completable.timer(1000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::resetCodeInputReported,
                        AppLogger.getInstance()::logException
                );
        disposables.add(disposable);
    }

    /**
     * beforeTextChanged restores the normal text colour on every edit.
     */
    private void addCodeTextWatcher() {
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                codeInput.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Tag-marked writes are skipped unless needToCheckCode asks for a check, so text
                // restored from the repository doesn't start a request by itself.
                if (!isNonUserEditing(codeInput) || needToCheckCode) {
                    hintText.setVisibility(VISIBLE);
                    String code = s.toString();
                    promoCodeStore.onNext(code);
                    updateUsedVisibility();
                    // An empty field brings back the promo hint instead of the bonus maximum.
                    if (code.isEmpty()) updateHintBalance();
                    String text = statusText.getText().toString();
                    // Editing hides the status only for an empty field or one of these error
                    // texts; bonus and used-code messages stay until the next response replaces
                    // them.
                    if (code.isEmpty() ||
                            text.equals(getResources().getString(R.string.promocode_max_apply_error)) ||
                            text.equals(getResources().getString(R.string.promocode_valid_date_passed_error)) ||
                            text.equals(getResources().getString(R.string.promocode_max_apply_error)) ||
                            text.equals(getResources().getString(R.string.fragment_referral_code_wrong_value))) {
                        statusText.setVisibility(GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Uses the same red style as the other error helpers, and the hint goes INVISIBLE rather than
     * GONE so its layout space is kept.
     */
    private void setClientAlreadyUsedReferralCode(int textResource) {
        statusText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusText.setText(textResource);
        statusText.setVisibility(VISIBLE);
        hintText.setVisibility(INVISIBLE);
    }

    private void showCantUsePromoCodes() {
        statusText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusText.setText(R.string.clien_cant_user_promo_codes);
        statusText.setVisibility(VISIBLE);
        hintText.setVisibility(INVISIBLE);
    }

    private void resetCodeTextColor() {
        codeInput.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
    }

    private void showMaxApplyError() {
        statusText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusText.setText(R.string.code_max_apply_error);
        statusText.setVisibility(VISIBLE);
        hintText.setVisibility(INVISIBLE);
    }

    private void showMaxApplyForUserError() {
        statusText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusText.setText(R.string.code_max_apply_for_user_error);
        statusText.setVisibility(VISIBLE);
        hintText.setVisibility(INVISIBLE);
    }

    /**
     * The bonus digits are found by indexOf in the formatted text and highlighted, so for a bonus
     * of 50 the first "50" in the message is coloured. A bonus of zero or less shows the no-bonus
     * message instead.
     */
    private void showPromoBonusActive(int numBonus) {
        statusText.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
        if (numBonus > 0) {
            String loaded = String.format(getContext().getString(R.string.code_promo_bonus_present_value), numBonus);
            String strBonus = String.valueOf(numBonus);
            int begin = loaded.indexOf(strBonus);
            int end = begin + strBonus.length();
            int color = ContextCompat.getColor(getContext(), R.color.vtm_info_text_color);
            statusText.setText(StringUtils.highlightText(loaded, begin, end, color));
        } else {
            statusText.setText(R.string.fragment_referral_code_promo_no_bonus_value);
        }
        statusText.setVisibility(VISIBLE);
        if (listener != null) listener.onBonusShown();
    }

    /**
     * Same steps as showPromoBonusActive, but with the message for a newly entered promo code.
     */
    private void showPromoBonus(int numBonus) {
        statusText.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
        if (numBonus > 0) {
            String loaded = String.format(getContext().getString(R.string.fragment_referral_code_promo_bonus_value), numBonus);
            String strBonus = String.valueOf(numBonus);
            int begin = loaded.indexOf(strBonus);
            int end = begin + strBonus.length();
            int color = ContextCompat.getColor(getContext(), R.color.vtm_info_text_color);
            statusText.setText(StringUtils.highlightText(loaded, begin, end, color));
        } else {
            statusText.setText(R.string.fragment_referral_code_promo_no_bonus_value);
        }
        statusText.setVisibility(VISIBLE);
        if (listener != null) listener.onBonusShown();
    }

    /**
     * Only a PermissionsActivity host can show the message; in any other context the tap does
     * nothing.
     */
    private void showAuthMessage(int messageResource) {
        if (getContext() instanceof PermissionsActivity) {
            ((PermissionsActivity) getContext()).showMessageById(messageResource);
        }
    }

    /**
     * When the repository reports a linked partner, the referral is shown as a wrong code.
     * Otherwise the promotion message is inserted into the bonus text and the repository promotion
     * is enabled.
     */
    private void showReferralBonusPresent() {
        if (!PromotionRepository.getInstance().isLinkedPartner()) {
            statusText.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
            String bonus = getContext().getString(R.string.code_ref_value_present);
            bonus = String.format(bonus, PromotionRepository.getInstance().getPromoMessage());
            statusText.setText(bonus);
            statusText.setVisibility(VISIBLE);
            if (listener != null) listener.onBonusShown();
            PromotionRepository.getInstance().setEnabled(true);
        } else {
            showWrongCodeError();
        }
    }

    private void showReferralUsed() {
        String cover = getContext().getString(R.string.fragment_referral_code_ref_used, PromotionRepository.getInstance().getPartnerCode());
        statusText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusText.setText(cover);
        statusText.setVisibility(VISIBLE);
        hintText.setVisibility(INVISIBLE);
    }

    private void showPromoDatePassedError() {
        statusText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusText.setText(R.string.promocode_valid_date_passed_error);
        statusText.setVisibility(VISIBLE);
        hintText.setVisibility(INVISIBLE);
    }

    private void showWrongCodeError() {
        statusText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusText.setText(R.string.fragment_referral_code_wrong_value);
        statusText.setVisibility(VISIBLE);
        hintText.setVisibility(INVISIBLE);
    }

    /**
     * Chooses the initial code in this order: a stored referral code, then the selected promo
     * code, then an allowed referral for a non-linked client, and otherwise empty. Only the first
     * case is pushed to promoCodeStore, because the watcher ignores the silent write. The promo
     * case shows its bonus from the local PromoCode, with zero when none is found.
     */
    private void applyInitialCode() {
        PromotionRepository repository = PromotionRepository.getInstance();
        if (PromotionRepository.getInstance().hasReferralCode()) {
            setCodeTextSilently(codeInput, repository.getReferralRaw());
            promoCodeStore.onNext(repository.getReferralRaw());
        } else if (repository.isPromoAllowed()) {
            setCodeTextSilently(codeInput, repository.getSelectedPromoCode());
            PromoCode code = PromotionRepository.getInstance().findPromoCode(repository.getSelectedPromoCode());
            showPromoBonus(code != null ? (int) code.getNumberValue() : 0);
        } else if (repository.isReferralAllowed() && !repository.isLinkedPartner()) {
            setCodeTextSilently(codeInput, repository.getReferralRaw());
            showReferralBonusPresent();
        } else {
            setCodeTextSilently(codeInput, "");
            resetCodeTextColor();
        }
    }

    private void setCodeTextSilently(EditText editText, String text) {
        // The tag lets the text watcher tell programmatic changes from user input
        editText.setTag("TAG_NON_USER_EDITING");
        editText.setText(text);
        editText.setTag(null);
        editText.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
    }

    /**
     * An empty input shows the repository promo hint, hidden when that hint is blank. Otherwise
     * the client's bonus maximum is shown only if it is positive and enabled, and a missing client
     * hides the hint.
     */
    private void updateHintBalance() {
        if (TextUtils.isEmpty(codeInput.getText())) {
            String hint = PromotionRepository.getInstance().getPromoHint();
            hintText.setText(hint);
            hintText.setVisibility(TextUtils.isEmpty(hint) ? GONE : VISIBLE);
        } else {
            ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
            if (info == null) {
                hintText.setVisibility(GONE);
                return;
            }
            double bonus = info.getBonusMax();
            if (bonus > 0 && info.useBonusMax()) {
                // The comma replace turns a locale decimal comma such as 12,5 into 12.5, so the
                // search below can match String.valueOf output.
                String value = String.format(formatBonusMax(R.string.activity_balance_bonus_max, bonus), bonus);
                value = value.replace(",", ".");
                int numericBonus = (int) bonus;
                double floatNumericBonus = bonus - numericBonus;

                // Example: a bonus of 12.5 gives numericBonus 12, fraction 0.5 and formatted
                // "12.5". begin is where "12.5" starts and end is begin plus 2, so the digits 12
                // get the colour; for 12.0 formatted is "12".
                String formatted = formatBonusValue(bonus, floatNumericBonus);
                int begin = value.indexOf(formatted);
                int end = begin + String.valueOf(numericBonus).length();
                int color = ContextCompat.getColor(getContext(), R.color.settings_text_color);
                hintText.setText(StringUtils.highlightText(value, begin, end, color));
                hintText.setVisibility(VISIBLE);
            } else {
                hintText.setVisibility(GONE);
            }
        }
    }

    /**
     * The used notice appears only when the field is empty and the repository reports a linked
     * partner; any typed text hides it.
     */
    private void updateUsedVisibility() {
        if (TextUtils.isEmpty(codeInput.getText())) {
            String cover = getContext().getString(R.string.fragment_referral_code_ref_used, PromotionRepository.getInstance().getPartnerCode());
            usedText.setText(cover);
            usedText.setVisibility(PromotionRepository.getInstance().isLinkedPartner() ? VISIBLE : GONE);
        } else {
            usedText.setVisibility(GONE);
        }
    }

    /**
     * The decimal count becomes a pattern such as %.2f placed into the resource's placeholder, so
     * the returned string is itself a format for the bonus.
     */
    private String formatBonusMax(int stringResource, double value) {
        String format = getResources().getString(stringResource);
        int places = NumberUtils.countDecimalPlaces((float) value);
        return String.format(format, "%." + places + "f");
    }

    /**
     * Whole values lose the trailing .0 that String.valueOf gives a double, so 12.0 becomes "12"
     * while 12.5 stays "12.5".
     */
    private String formatBonusValue(double integerComponent, double floatComponent) {
        if (floatComponent == 0) {
            return String.valueOf((int) integerComponent);
        } else {
            return String.valueOf(integerComponent);
        }
    }
}
