/*
 * Fixed-text confirmation over the shared two-button layout. OK calls onConfirm, cancel calls
 * onDecline, and every close, by button or otherwise, also calls onDismiss.
 */
package app.dialog;

import android.content.DialogInterface;

import com.zenrenix.taxophone.R;

/**
 * Asks the client to confirm paying with SberPay.
 */
public class SberConfirmationDialog extends ChoiceDialog {

    public interface SberConfirmationListener {
        void onConfirm();

        void onDecline();

        void onDismiss();
    }

    private SberConfirmationListener listener;

    public SberConfirmationDialog() {
    }

    /**
     * Without a listener, as after recreation through the no-argument constructor, every button
     * only dismisses the dialog.
     */
    public SberConfirmationDialog(SberConfirmationListener listener) {
        this.listener = listener;
    }

    @Override
    protected CharSequence getTitleText() {
        return getText(R.string.dialog_confirmation_title);
    }

    @Override
    protected CharSequence getMessageText() {
        return getText(R.string.sber_confirmation_dialog_msg);
    }

    @Override
    protected int getPositiveText() {
        return R.string.app_ok;
    }

    @Override
    protected int getNegativeText() {
        return R.string.app_cancel;
    }

    @Override
    protected void onPositive() {
        if (listener != null) {
            listener.onConfirm();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss();
        }
    }

    @Override
    protected void onNegative() {
        if (listener != null) {
            listener.onDecline();
        }
    }
}
