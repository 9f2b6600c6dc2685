/*
 * Central place for the app's dialogs: progress, black list, attribute errors, insufficient funds,
 * cost changes, route checks, combined orders, network and auth errors, and exit flows. Most
 * dialogs are built with MessageDialog.DialogBuilder under unique tags, while fixed tags let
 * specific dialogs be found and dismissed later. Boolean flags stop the progress, no-internet and
 * wrong-auth dialogs from stacking. A one-second Flowable countdown drives the cost-changed
 * dialog. Fragments queued with enqueueFragment are added on the next resume, and the exit paths
 * end the process with Runtime.exit.
 */
package com.zenrenix.taxophone.view.activities.base;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.view.activities.ExitActivity;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;

import app.garlavex.GarlaVexManager;

import app.startup.SessionDataLoader;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.client.ClientInfoRepository;

import app.dialog.AttrErrorDialog;
import app.dialog.BlackListDialog;
import app.dialog.InsufficientFundsDialog;
import app.dialog.OrderCostChangedDialog;
import app.dialog.OrderCostDialog;
import app.dialog.ProgressDialog;
import app.dialog.PriviTecErrorDialog;

import app.dialog2.AppDialogFragment;
import app.dialog2.MessageDialog;

import app.tls.WrongAuthTokenException;

import app.company.TaxiCompanyRepository;

import app.util3.PhoneDialer;
import app.util3.UrlLauncher;

import app.log.AppLogger;

import app.contract.CallSupport;
import app.contract.InitialView;
import app.contract.VtmChangeListener;

import io.reactivex.disposables.Disposable;

public class DialogsActivity extends ViewReplacingActivity implements BlackListDialog.BlackListListener
{
    /**
     * Fixed tags let dismissByTag find a dialog later; in this class only the progress and
     * no-internet tags are dismissed that way.
     */
    private static final String TAXOPHONE_PROGRESS_DIALOG_TAG = "TAXOPHONE_PROGRESS_DIALOG_TAG";
    private static final String BLACK_LIST_DIALOG_TAG = "BLACK_LIST_DIALOG_TAG";
    private static final String ATTRIBUTE_VALUE_ERROR_DIALOG_TAG = "ATTRIBUTE_VALUE_ERROR_DIALOG_TAG";
    private static final String INSUFFICIENT_FUNDS_DIALOG_TAG = "INSUFFICIENT_FUNDS_DIALOG_TAG";
    private static final String ORDER_COST_CHANGED_DIALOG_TAG = "ORDER_COST_CHANGED_DIALOG_TAG";
    private static final String NO_INTERNET_DIALOG_TAG = "5148abae-e89a-445e-8d32-ac6d2b1be4ea";

    /**
     * Holds dialogs queued while they cannot be shown; onResume drains it in insertion order.
     */
    private final ArrayList<DialogFragment> pendingFragments = new ArrayList<>();
    /**
     * Set by startCountdown and cleared when the countdown reaches -1 or in onDestroy.
     */
    protected Disposable countdownSubscription;

    /**
     * Each flag is set before its dialog is shown, so repeat calls show nothing until the flag is
     * reset. The progress and no-internet flags are reset on dismissal, while the wrong-auth flag
     * is set only once, so that dialog appears at most once per activity instance.
     */
    private boolean progressDialogShown;
    private boolean noInternetDialogShown;
    private boolean wrongAuthDialogShown;

    private long updateCountdown(DialogFragment dialog, long r, Runnable callback) {
        long countdownTime = r;
        // Only OrderCostChangedDialog reacts; for any other dialog the value is passed through
        // unchanged.
        if(dialog instanceof OrderCostChangedDialog) {
            OrderCostChangedDialog newOrderCostDialog = (OrderCostChangedDialog) dialog;
            // At -1 the dialog is dismissed, the callback runs and the subscription is disposed,
            // so no more ticks arrive; -1 is still passed to the dialog's updateCountdown
            // afterwards.
            if (countdownTime == -1) {
                if (dialog.getDialog() != null) {
                    dialog.getDialog().dismiss();
                }
                if (callback != null) {
                    callback.run();
                }
                if(countdownSubscription != null) {
                    countdownSubscription.dispose();
                    countdownSubscription = null;
                }
            }
            newOrderCostDialog.updateCountdown((int) countdownTime);
        }
        return countdownTime;
    }

    private Long updateCountdownTick(DialogFragment dialog, Runnable callback, Long i) {
        long timerTime = 5;
        // interval emits 0, 1, 2, and so on, so the remaining time runs 5, 4, ... 0; the tick with
        // i = 6, about seven seconds in, gives -1 and ends the countdown.
        Long number = timerTime - i;
        return updateCountdown(dialog, number, callback);
    }

    protected void showProgressDialog(boolean show, String message)
    {
        if (show)
        {
            if (!progressDialogShown)
            {
                progressDialogShown = true;
                ProgressDialog dialog = new ProgressDialog();
                dialog.setCancelable(false);
                dialog.setMessage(message);
                dialog.showSafely(getSupportFragmentManager(), TAXOPHONE_PROGRESS_DIALOG_TAG, this);
                // Flushing right away adds the dialog at once, so a hide call soon afterwards can
                // find it by its tag.
                getSupportFragmentManager().executePendingTransactions();
            }
        }
        else
        {
            AppDialogFragment.dismissByTag(getSupportFragmentManager(), TAXOPHONE_PROGRESS_DIALOG_TAG);
            // The flag is cleared even if no dialog with the tag was found.
            progressDialogShown = false;
        }
    }

    protected void showSnackbar(View view)
    {

        // Any earlier snackbar is dismissed first, so only one is shown at a time.
        if (snackbar != null)
        {
            snackbar.dismiss();
            snackbar = null;
        }

        // setDuration(8000) replaces LENGTH_LONG, so the snackbar stays eight seconds unless its
        // action closes it first.
        snackbar = Snackbar.make(view, R.string.crew_type_change_msg, Snackbar.LENGTH_LONG)
                .setAction(R.string.user_photo_select_dialog_negative, this::dismissSnackbar)
                .setDuration(8000);

        snackbar.setActionTextColor(getResources().getColor(R.color.accent))
                .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event)
                    {
                        onSnackbarDismissed((Snackbar) transientBottomBar, event);
                    }

                    public void onSnackbarDismissed(Snackbar snackbar, int event) {
                        if(snackbar != null)
                        {
                            snackbar.dismiss();
                        }
                    }
                }).show();
    }

    protected  void showDeprecatedVersionDialog() {

        // The dialog cannot be cancelled, and its only button calls the empty
        // onDeprecatedVersionCancel, so pressing it just closes the dialog.
        MessageDialog.DialogBuilder deprecatedVersionDialog = new MessageDialog.DialogBuilder(this)
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(R.string.deprecated_version_dialog_message)
                .setButton1(R.string.deprecated_version_dialog_negative_btn, this::onDeprecatedVersionCancel)
                .setCancelable(false);
        deprecatedVersionDialog.show(MessageDialog.DialogBuilder.generateUniqueTag());
    }

    /**
     * Called from the black-list dialog, which this activity listens to: it opens a mail app when
     * the selected entry has a usable support email, and otherwise dials the company phone if one
     * is returned.
     */
    @Override
    public void onConfirm()
    {
        VtmInfo selectedVtmInfo = GarlaVexManager.getInstance().findSelectedVtm();
        String companyEmail;
        if (hasVtmSupportEmail())
        {
            companyEmail = TaxiCompanyRepository.getInstance().getCompanyEmail(selectedVtmInfo);

            // Builds a mailto URI from the address, for example "mailto:" followed by the email.
            String uriText = String.format("mailto:%s", companyEmail);
            UrlLauncher.sendMail(this, uriText);
        }
        else
        {
            String companyPhone = TaxiCompanyRepository.getInstance().getCompanyPhone(selectedVtmInfo);
            if (companyPhone != null)
                PhoneDialer.dialPhone(this, companyPhone);
        }
    }

    /**
     * False when no selected entry exists; otherwise depends on isSupportEmailAvailable for that
     * entry's email.
     */
    private boolean hasVtmSupportEmail()
    {
        boolean hasSupportEmail;
        VtmInfo selectedTaxoParkInfo = GarlaVexManager.getInstance().findSelectedVtm();
        if (selectedTaxoParkInfo != null)
        {
            String companyEmail = TaxiCompanyRepository.getInstance().getCompanyEmail(selectedTaxoParkInfo);
            hasSupportEmail = TaxiCompanyRepository.getInstance().isSupportEmailAvailable(companyEmail);
        }
        else
            hasSupportEmail = false;
        return hasSupportEmail;
    }

    protected void showCannotCancelOrderDialog()
    {
        MessageDialog.DialogBuilder cannotCancelOrderDialogBuilder = new MessageDialog.DialogBuilder(this)
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.available_crews_status_unavailable_status)
                .setButton1(R.string.app_ok, null);

        // Cancelable, and its OK button has no action, so it only closes.
        cannotCancelOrderDialogBuilder.setCancelable(true)
                .show(MessageDialog.DialogBuilder.generateUniqueTag());
    }

    protected void showBlackListDialog()
    {
        BlackListDialog blackListDialog = new BlackListDialog();
        // This activity is the listener, so confirming goes to onConfirm.
        blackListDialog.setListener(this);
        blackListDialog.setCancelable(false);
        blackListDialog.show(getSupportFragmentManager(), BLACK_LIST_DIALOG_TAG);
    }

    protected void showAttributeValueErrorDialog(String text, boolean blackList, boolean canCreateOrder, AttrErrorDialog.AttrErrorListener errorListener)
    {
        AttrErrorDialog attrErrorDialog = new AttrErrorDialog();
        // Null or empty text leaves the dialog's own default message.
        if (text != null && !text.isEmpty())
            attrErrorDialog.setMessage(text);
        attrErrorDialog.setActionVisible(blackList);
        attrErrorDialog.setCreateMode(canCreateOrder);
        attrErrorDialog.setListener(errorListener);
        attrErrorDialog.setCancelable(false);
        attrErrorDialog.show(getSupportFragmentManager(), ATTRIBUTE_VALUE_ERROR_DIALOG_TAG);
    }

    protected void showInsufficientFundsDialog(boolean isNegative, boolean clientExists, boolean newOrder, InsufficientFundsDialog.ActionListener listener)
    {
        InsufficientFundsDialog dialog = new InsufficientFundsDialog();
        dialog.setCancelable(false);
        dialog.setNegativeBalance(isNegative);
        dialog.setCanRefill(clientExists);
        dialog.setAmountText(getClientName());
        // Edit mode is the inverse of newOrder; the amount text is the current client's name,
        // which is null when there is no current client.
        dialog.setEditMode(!newOrder);
        dialog.setActionListener(listener);
        dialog.show(getSupportFragmentManager(), INSUFFICIENT_FUNDS_DIALOG_TAG);
    }

    private String getClientName()
    {
        String name = null;
        ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        if (currentClient != null)
            name = currentClient.getName();
        return name;
    }

    protected void showNoInternetDialog()
    {

        // The flag blocks repeat dialogs until it is cleared 750 ms after dismissal or at once by
        // clearNoInternetDialog.
        if (!noInternetDialogShown)
        {
            noInternetDialogShown = true;
            MessageDialog.DialogBuilder builder = new MessageDialog.DialogBuilder(this);

            builder.setTitle(R.string.finish_order_activity_payment_failure_title);
            builder.setMessage(R.string.no_internet_connection);

            // The call button appears only when support calling is available; the exit button is
            // always shown.
            if(CallSupport.isAvailable()) {
                builder.setButton1(R.string.call_and_exit_dialog_call_btn, this::callSupportAndExit);
            }

            builder.setButton4(R.string.app_error_dialog_btn, this::exitApp);
            builder.setCancelable(false);

            builder.setDismissListener(()->scheduleClearNoInternetFlag());
            builder.show(NO_INTERNET_DIALOG_TAG);
        }
    }

    protected void showNotAllowedDialog() {
        MessageDialog.DialogBuilder builder = new MessageDialog.DialogBuilder(this);
        builder.setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.activity_start_mobile_app_not_allowed)
                .setButton1(R.string.app_error_dialog_btn, this::finishWithResultOk)
                .setCancelable(false);

        builder.show(MessageDialog.DialogBuilder.generateUniqueTag());
    }

    public void showNetworkErrorDialog(InitialView view)
    {
        MessageDialog.DialogBuilder builder = new MessageDialog.DialogBuilder(this);

        builder.setTitle(R.string.dialog_alert_title);
        builder.setMessage(R.string.dialog_network_error_msg);

        // Close and reload are always present; the call button needs a non-empty office phone, and
        // the city button needs cities or vtms to exist.
        builder.setButton1(R.string.dialog_network_error_neutral_btn, view::closeScreen);

        String taxoParkPhone = TaxiCompanyRepository.getInstance().getTaxiOfficePhone();
        if (!TextUtils.isEmpty(taxoParkPhone))
        {
            builder.setButton2(R.string.call_and_exit_dialog_call_btn, () -> view.openExternalLink());
        }

        if (GarlaVexManager.getInstance().hasCities() || GarlaVexManager.getInstance().hasVtms())
        {
            builder.setButton3(R.string.dialog_city_offer_btn, () -> view.onSettingsChanged());
        }

        builder.setButton4(R.string.dialog_network_error_positive_btn, () -> view.reloadData());
        builder.setCancelable(false);

        builder.show(MessageDialog.DialogBuilder.generateUniqueTag());
    }

    protected void showRouteDialog(OrderForCreatingResponse.Data orderDetails, BaseActivity.VoidCallback positiveCallback,
                                   BaseActivity.VoidCallback negativeCallback, BaseActivity.VoidCallback neutralCallback)
    {
        // With no details or route info, nothing is shown and no callback runs.
        if (orderDetails == null || orderDetails.getRouteInfo() == null)
        {
            return;
        }

        MessageDialog.DialogBuilder builder = new MessageDialog.DialogBuilder(this);

        builder.setTitle(R.string.dialog_alert_title);
        builder.setMessage(orderDetails.message);
        builder.setButton4(R.string.validate_dialog_positive_btn, () -> invokeOnPositive(positiveCallback));

        // Without canCreateOrder, the negative choice is left out and only the positive and
        // neutral buttons remain.
        if (orderDetails.canCreateOrder)
        {
            builder.setButton2(R.string.validate_dialog_negative_btn, () -> invokeOnNegative(negativeCallback));
        }

        builder.setButton1(R.string.app_error_dialog_btn, () -> invokeOnNeutral(neutralCallback));
        builder.setCancelable(false);

        builder.show(MessageDialog.DialogBuilder.generateUniqueTag());
    }

    protected void showOrderCostChangedDialog(OrderCostDialog.OrderCostListener costListener)
    {
        DialogFragment dialog = new OrderCostDialog(costListener);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), ORDER_COST_CHANGED_DIALOG_TAG);
    }

    protected void showCombinedOrderDialog(long orderId, boolean isFirst, boolean isLast)
    {
        // Each of the two combined-order dialogs dismisses the other by its fixed tag, so only the
        // latest one stays on screen.
        AppDialogFragment.dismissByTag(getSupportFragmentManager(), "e68079ce-8072-4e2f-8aa9-b767a91d4595");

        // Does not matter whether isFirst or isLast is true
        MessageDialog.DialogBuilder dialogBuilder = new MessageDialog.DialogBuilder(this)
                .setTitle(R.string.combined_order_header)
                .setMessage(R.string.combined_order_message)
                .setButton1(R.string.app_error_dialog_btn, null)
                .setCancelable(true);
        dialogBuilder.show("54359fd6-92a5-4dda-8ed9-e0d3d342b896");
    }

    protected void showUncombinedOrderDialog(long orderId, boolean isFirst, boolean isLast)
    {
        // Dismisses the combined dialog shown by showCombinedOrderDialog before this one appears
        // under its own tag.
        AppDialogFragment.dismissByTag(getSupportFragmentManager(), "54359fd6-92a5-4dda-8ed9-e0d3d342b896");

        // Does not matter whether isFirst or isLast is true
        MessageDialog.DialogBuilder dialogBuilder = new MessageDialog.DialogBuilder(this)
                .setTitle(R.string.uncombined_order_header)
                .setMessage(R.string.uncombined_order_message)
                .setButton1(R.string.app_error_dialog_btn, null)
                .setCancelable(true);
        dialogBuilder.show("e68079ce-8072-4e2f-8aa9-b767a91d4595");
    }

    protected void showExitDialog()
    {
        // The dialog's callback ends the process directly, without finishing the activities first.
        DialogFragment dialog = new PriviTecErrorDialog(DialogsActivity::exitProcess);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), PriviTecErrorDialog.CLASS_TAG);
    }

    protected void showWrongAuthDialog()
    {
        if (!wrongAuthDialogShown)
        {
            wrongAuthDialogShown = true;
            MessageDialog.DialogBuilder builder = new MessageDialog.DialogBuilder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.wrong_auth_dialog_msg)
                    .setButton1(R.string.error_dialog_service_temporarily_unavailable_msg, this::restartApp)
                    .setCancelable(false);
            builder.show(MessageDialog.DialogBuilder.generateUniqueTag());
        }
    }

    protected void startCountdown (DialogFragment dialog, Runnable callback) {
        // The first tick comes after one second and then one follows every second. Ticks are
        // produced on io and handled on the main thread, so dialog updates run on the UI thread.
        countdownSubscription = io.reactivex.Flowable.interval(1000, 1000, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(i -> updateCountdownTick(dialog, callback, i))
                .subscribe();
    }

    protected boolean shouldShowError(Throwable throwable)
    {
        boolean ret;
        // An auth-token failure shows the wrong-auth dialog and returns false so the caller skips
        // its generic error; any other throwable, including null, returns true.
        if (throwable instanceof WrongAuthTokenException)
        {
            showWrongAuthDialog();
            ret = false;
        }
        else
            ret = true;
        return ret;
    }

    @Override
    public void onClose()
    {
        finish();
    }

    public void enqueueFragment(DialogFragment fragment)
    {
        // Not shown now; onResume adds it.
        pendingFragments.add(fragment);
    }

    protected void logoutAndRestart()
    {
        // Selection and session data are reset before the initial screen starts, and then this
        // screen finishes.
        GarlaVexManager.getInstance().resetSelection();

        SessionDataLoader.getInstance().resetForLogout();

        InitialActivity.start(this);
        finish();
    }

    protected boolean isNoInternetDialogShown() {
        return noInternetDialogShown;
    }

    protected void clearNoInternetDialog() {
        AppDialogFragment.dismissByTag(getSupportFragmentManager(), NO_INTERNET_DIALOG_TAG);
        // Dismisses the dialog and clears the flag at once, unlike the delayed clear after the
        // user closes it.
        noInternetDialogShown = false;
    }

    private void clearNoInternetFlag() {
        noInternetDialogShown = false;
    }

    private void scheduleClearNoInternetFlag()
    {
        int timeoutMilliseconds = 750;

        // new Handler() uses the looper of the calling thread, so the flag is cleared on that
        // thread after 750 ms.
        Handler handler = new Handler();
        handler.postDelayed(this::clearNoInternetFlag, timeoutMilliseconds);
    }

    public void onDeprecatedVersionCancel()
    {
        //do nothing
    }

    protected void openExitActivity() {
        Intent exitAct = new Intent(this, ExitActivity.class);
        // CLEAR_TOP removes the activities above an existing ExitActivity instead of stacking a
        // new one on top.
        exitAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(exitAct);
    }

    private void finishWithResultOk()
    {
        openExitActivity();
        setResult(RESULT_FIRST_USER);
        finish();
    }

    /**
     * Same steps as finishWithResultOk; used by the not-registered dialog.
     */
    private void finishWithResult()
    {
        openExitActivity();
        setResult(RESULT_FIRST_USER);
        finish();
    }

    private void dismissSnackbar(View view) {
        if(snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    /**
     * Null-safe wrappers, so route dialog buttons accept null callbacks and then just close.
     */
    private static void invokeOnPositive(BaseActivity.VoidCallback positiveCallback)
    {
        if (positiveCallback != null)
        {
            positiveCallback.call();
        }
    }

    private static void invokeOnNegative(BaseActivity.VoidCallback negativeCallback)
    {
        if (negativeCallback != null)
        {
            negativeCallback.call();
        }
    }

    private static void invokeOnNeutral(BaseActivity.VoidCallback neutralCallback)
    {
        if (neutralCallback != null)
        {
            neutralCallback.call();
        }
    }

    public void exitApp()
    {
        // Finishes this task and every activity with the same affinity, then exit(0) ends the
        // process.
        finishAndRemoveTask();
		androidx.core.app.ActivityCompat.finishAffinity(DialogsActivity.this);
        Runtime.getRuntime().exit(0);
    }

    public void callSupportAndExit()
    {
        // Prefers the office phone and falls back to the selected company's phone when it is null
        // or empty. The dial intent starts before the process exits, and nothing is dialled if
        // both phones are missing.
        String companyPhone = TaxiCompanyRepository.getInstance().getTaxiOfficePhone();
        if(companyPhone == null || companyPhone.isEmpty())
        {
            VtmInfo selectedVtmInfo = GarlaVexManager.getInstance().findSelectedVtm();
            companyPhone = TaxiCompanyRepository.getInstance().getCompanyPhone(selectedVtmInfo);
        }

        if (companyPhone != null && !companyPhone.isEmpty())
        {
            PhoneDialer.dialPhone(this, companyPhone);
        }

        finishAndRemoveTask();
		androidx.core.app.ActivityCompat.finishAffinity(DialogsActivity.this);
        Runtime.getRuntime().exit(0);
    }

    /**
     * Static, so the PriviTecErrorDialog callback does not capture this activity.
     */
    private static void exitProcess()
    {
        Runtime.getRuntime().exit(0);
    }

    protected void showChangeVtmDialog(VtmChangeListener listener)
    {
        // Cancel has no action, so only the change button calls the listener.
        MessageDialog.DialogBuilder builder = new MessageDialog.DialogBuilder(this)
                .setTitle(R.string.dialog_change_vtm_title)
                .setMessage(R.string.dialog_change_vtm_msg)
                .setButton1(R.string.dialog_change_vtm_btn, listener::onChange)
                .setButton4(R.string.app_cancel, null)
                .setCancelable(false);
        builder.show(MessageDialog.DialogBuilder.generateUniqueTag());
    }

    protected void showNotRegisteredDialog()
    {
        MessageDialog.DialogBuilder builder = new MessageDialog.DialogBuilder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.activity_start_client_not_registered_error)
                .setButton1(R.string.app_error_dialog_btn, this::finishWithResult)
                .setCancelable(false);
        builder.show(MessageDialog.DialogBuilder.generateUniqueTag());
    }

    @Override
    protected void onDestroy() {
        // Disposed before super.onDestroy so that no tick reaches a dialog of a destroyed
        // activity.
        if (countdownSubscription != null) {
            countdownSubscription.dispose();
            countdownSubscription = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (pendingFragments != null)
        {
            try
            {
                // Each fragment is removed before it is added. If a commit throws, that fragment
                // is lost, the loop stops, and the rest wait for the next resume.
                while (!pendingFragments.isEmpty())
                {
                    DialogFragment fragment = pendingFragments.remove(0);
                    // Added with no tag and allowing state loss, so a commit after state is saved
                    // does not throw.
                    getSupportFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
                }
            }
            catch (IllegalStateException exc)
            {
                AppLogger.getInstance().logException(exc);
            }
        }
    }
}
