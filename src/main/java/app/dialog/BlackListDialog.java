package app.dialog;

import com.zenrenix.taxophone.R;

/**
 * Asks whether the driver goes to the client's blacklist.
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
        return getText(R.string.dialog_confirmation_title);
    }

    @Override
    protected CharSequence getMessageText() {
        return getText(R.string.add_driver_to_black_dialog_message);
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
    protected void onNegative() {
        if (listener != null) {
            listener.onClose();
        }
    }
}
