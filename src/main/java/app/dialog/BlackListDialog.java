/*
 * Fixed-text ChoiceDialog for a blocked client. The positive button is forwarded to onConfirm and
 * the negative one to onClose, and ChoiceDialog dismisses the dialog after each.
 */
package app.dialog;

import com.zenrenix.taxophone.R;

/**
 * The taxi service has blocked the client: confirm contacts the service (its e-mail, else its
 * phone), close leaves.
 */
public class BlackListDialog extends ChoiceDialog {

    public interface BlackListListener {
        void onConfirm();

        void onClose();
    }

    private BlackListListener listener;

    public void setListener(BlackListListener listener) {
        this.listener = listener;
    }

    @Override
    protected CharSequence getTitleText() {
        return getText(R.string.dialog_alert_title);
    }

    @Override
    protected CharSequence getMessageText() {
        return getText(R.string.black_list_dialog_msg);
    }

    @Override
    protected int getPositiveText() {
        // The positive label reuses the feedback navigation item's string.
        return R.string.nav_item_feedback;
    }

    @Override
    protected int getNegativeText() {
        // The negative label reuses the error dialog's button text.
        return R.string.app_error_dialog_btn;
    }

    @Override
    protected void onPositive() {
        // With no listener set, either button only dismisses the dialog.
        if (listener != null) {
            listener.onConfirm();
        }
    }

    @Override
    protected void onNegative() {
        if (listener != null) {
            listener.onClose();
        }
    }
}
