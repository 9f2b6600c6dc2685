/*
 * Abstract base for payment views. It answers eligibility checks from the shared PaymentManager
 * state and the subclass's selected client. It also runs a three-step Sber dialog chain: card
 * agreement, then confirmation, then phone entry. Each step passes the same two optional callbacks
 * on to the next. acceptEnd fires when a phone is entered or the confirmation is declined, and
 * dismissEnd fires when any dialog is dismissed. The dialog methods cast the context to
 * FragmentActivity or AppCompatActivity, so the view must be hosted in such an activity.
 */
package com.zenrenix.taxophone.view.view;

import appstate.PaymentManager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.view.activities.base.PermissionsActivity;

import agreement.CardAgreementChecker;

import auth.AuthProvider;

import java.util.Locale;

import app.log.AppLogger;

import app.dialog.CardAgreementDialog;
import app.dialog.SberConfirmationDialog;
import app.dialog.SberNewPhoneDialog;

import app.dialog2.MessageDialog;
import app.language.LanguageManager;
import app.util3.UrlLauncher;
import app.widget.OverScrollContainer;

public abstract class BasePaymentView extends OverScrollContainer {

    /**
     * One checker per view, consulted only for deeplink payments.
     */
    protected final CardAgreementChecker cardAgreementChecker = new CardAgreementChecker();

    //Проверка - подписывают ли соглашение.
    protected boolean checkCardAgreement() {
        // Deeplink payments defer to the agreement checker. Any other payment passes only if it is
        // a push payment, so a payment that is neither yields false.
        if (PaymentManager.getInstance().isDeeplinkPayment()) {
            return cardAgreementChecker.check(getContext());
        } else return PaymentManager.getInstance().isPushPayment();
    }

    /**
     * The caller picks the answer for the case where no client is selected.
     */
    protected boolean isFamilyAccountOrDefault(boolean defaultValue) {
        ClientInfo clientInfo = getSelectedClientInfo();
        if (clientInfo == null) {
            return defaultValue;
        }
        return clientInfo.isFamilyAccountForSimpleUser();
    }

    /**
     * Every case needs a payment system and cash not denied. A selected client must also be a
     * family super user, a personal account or an entity client. When no client is selected, the
     * first two checks alone decide.
     */
    protected boolean isAllowedAccountType() {
        ClientInfo clientInfo = getSelectedClientInfo();
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (clientInfo == null) {
            return paymentManager.hasPaymentSystem() && !paymentManager.isCashDenied();
        } else {
            return paymentManager.hasPaymentSystem()
                    && !paymentManager.isCashDenied()
                    && (clientInfo.isFamilyAccountForSuperUser()
                    || clientInfo.isPersonalAccount()
                    || clientInfo.isEntityClientType()
            );
        }
    }

    /**
     * May return null; both account checks above handle that case.
     */
    protected abstract ClientInfo getSelectedClientInfo();

    public BasePaymentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void showMessage(String message) {
        // Null or empty messages are ignored. Otherwise the message goes to UrlLauncher with the
        // app logger, and cash is then marked as allowed.
        if (message != null && !message.isEmpty()) {
            UrlLauncher.openResolvableIntent(getContext(), message, AppLogger.getInstance());
            PaymentManager.getInstance().setCashAllowed(true);
        }
    }

    //1 диалог - соглашение
    protected void showCardAgreementDialog(@Nullable final PropertyAnimator.EndListener acceptEnd, @Nullable final PropertyAnimator.EndListener dismissEnd) {

        // The agreement id is cleared and the dialog is made non-cancelable, so the user must
        // answer through the listener below.
        CardAgreementDialog cardAgreementDialog = new CardAgreementDialog();
        cardAgreementDialog.setAgreementId(null);
        cardAgreementDialog.setCancelable(false);
        cardAgreementDialog.setListener(new CardAgreementDialog.Listener() {
            @Override
            public void onCancel() {
                //nothing to do
            }

            @Override
            public void onAgreed(String agreementId) {
                // Цепочка: диалог согласия -> диалог подтверждения -> диалог ввода номера телефона
                showSberConfirmationDialog(acceptEnd, dismissEnd);
            }

            @Override
            public void onError(int errorMessageId) {
                // Errors are shown only when the host is a PermissionsActivity; in any other host
                // the error id is dropped.
                if (getContext() instanceof PermissionsActivity) {
                    ((PermissionsActivity) getContext()).showMessageById(errorMessageId);
                }
            }

            @Override
            public void onDismiss() {
                if (dismissEnd != null) {
                    dismissEnd.onFinished();
                }
            }
        });

        // The cast requires a FragmentActivity host; any other context throws ClassCastException.
        cardAgreementDialog.showInTransaction(((FragmentActivity) getContext())
                .getSupportFragmentManager(), "CARD_AGREEMENT_DIALOG_TAG");
    }

    /**
     * Shows the message with the given id through PermissionsActivity and does nothing in other
     * hosts.
     */
    protected void requestPermission(int permId) {
        if (getContext() instanceof PermissionsActivity) {
            ((PermissionsActivity) getContext()).showMessageById(permId);
        }
    }

    //2 диалог: подтверждение оплаты через Сбер
    protected void showSberConfirmationDialog(@Nullable final PropertyAnimator.EndListener acceptEnd,
                                              @Nullable final PropertyAnimator.EndListener dismisEnd) {
        // Requires an AppCompatActivity host, for the fragment manager used to show the dialog.
        final AppCompatActivity context = (AppCompatActivity) getContext();
        DialogFragment sberConfirmationDialog = new SberConfirmationDialog(new SberConfirmationDialog.SberConfirmationListener() {
            @Override
            public void onConfirm() {
                showSberNewPhoneDialog(acceptEnd, dismisEnd);
            }

            @Override
            public void onDecline() {
                // Declining ends the chain through acceptEnd, not dismissEnd, so the caller
                // continues without the phone step.
                if (acceptEnd != null) {
                    acceptEnd.onFinished();
                }
            }

            @Override
            public void onDismiss() {
                if (dismisEnd != null) {
                    dismisEnd.onFinished();
                }
            }
        });

        sberConfirmationDialog.setCancelable(false);
        sberConfirmationDialog.show(context.getSupportFragmentManager(), "SBER_CONFIRMATION_DIALOG");
    }

    //Показываем пользователю окно ожидания
    public void showWaitDialog(final PropertyAnimator.EndListener onDismisEnd) {
        // When the host is not an AppCompatActivity, nothing is shown and onDismisEnd is not
        // called.
        if (getContext() instanceof AppCompatActivity) {
            AppCompatActivity context = (AppCompatActivity) getContext();
            Locale locale = LanguageManager.getInstance().getSystemLocale();
            // The button text is upper-cased with the system locale from LanguageManager. The
            // button has no click handler.
            new MessageDialog.DialogBuilder(context)
                    .setTitle(R.string.spber_pay_phone_confirmation_dialog_wait_title)
                    .setMessage(R.string.spber_pay_phone_confirmation_dialog_wait_msg)
                    .setButton1(getContext().getString(R.string.spber_pay_phone_confirmation_dialog_wait_btn).toUpperCase(locale), null)
                    .setCancelable(true)
                    .show(null);

            // The callback runs right after show is called, not when the user closes the dialog.
            if (onDismisEnd != null) {
                onDismisEnd.onFinished();
            }
        }
    }

    //3 диалог - номер телефона
    // Позволяет ввести номер телефона.
    protected void showSberNewPhoneDialog(@Nullable final PropertyAnimator.EndListener acceptEnd,
                                          @Nullable final PropertyAnimator.EndListener dismissEnd) {
        final AppCompatActivity context = (AppCompatActivity) getContext();
        SberNewPhoneDialog sberNewPhoneDialog = new SberNewPhoneDialog(new SberNewPhoneDialog.SberNewPhoneListener() {
            @Override
            public void onPhoneEntered(String newPhoneNumber) {
                // The entered phone is normalized and stored in PaymentManager as the payment URL
                // before acceptEnd fires.
                String paymentUrl = AuthProvider.getInstance().normalizePhone(newPhoneNumber);
                PaymentManager.getInstance().setPaymentUrl(paymentUrl);
                if (acceptEnd != null) {
                    acceptEnd.onFinished();
                }
            }

            @Override
            public void onDismiss() {
                if (dismissEnd != null) {
                    dismissEnd.onFinished();
                }
            }
        });

        sberNewPhoneDialog.setCancelable(false);
        // Prefills the dialog with the phone number currently held by AuthProvider.
        sberNewPhoneDialog.setPendingPhone(AuthProvider.getInstance().getPhoneNumber());
        sberNewPhoneDialog.show(context.getSupportFragmentManager(), "SBER_NEW_PHONE_DIALOG_DIALOG");
    }

}
