/*
 * Picks its message and buttons from one InvoiceRequestState and reports the outcome as two flags
 * through InvoiceRequestListener. The state comes from the constructor, and the no-argument
 * constructor keeps the success state.
 */
package app.dialog;

import com.zenrenix.taxophone.R;

/**
 * Result of an invoice request: sent, failed (retry), or no e-mail to send it to (add one).
 */
public class InvoiceRequestDialog extends ChoiceDialog {

    public enum InvoiceRequestState {
        REQUEST_SUCCESS, REQUEST_ERROR, NO_MAIL_ERROR
    }

    public interface InvoiceRequestListener {
        /**
         * @param onDone      the request is to be sent again
         * @param authClicked the client goes to the profile to give an e-mail
         */
        void onResult(boolean onDone, boolean authClicked);
    }

    private InvoiceRequestState state = InvoiceRequestState.REQUEST_SUCCESS;
    private InvoiceRequestListener listener;

    public InvoiceRequestDialog() {
    }

    public InvoiceRequestDialog(InvoiceRequestState state) {
        this.state = state;
    }

    public void setListener(InvoiceRequestListener listener) {
        this.listener = listener;
    }

    @Override
    protected CharSequence getTitleText() {
        return getText(R.string.request_invoice_title_text);
    }

    @Override
    protected CharSequence getMessageText() {
        // Any state other than the two errors, including the default success, falls to the success
        // text.
        switch (state) {
            case REQUEST_ERROR:
                return getText(R.string.invoice_request_error_msg);
            case NO_MAIL_ERROR:
                return getText(R.string.invoice_request_no_mail_msg);
            default:
                return getText(R.string.invoice_request_success_msg);
        }
    }

    @Override
    protected int getPositiveText() {
        switch (state) {
            case REQUEST_ERROR:
                return R.string.order_cost_error_dialog_retry;
            case NO_MAIL_ERROR:
                return R.string.invoice_request_add_mail_btn;
            default:
                return R.string.app_ok;
        }
    }

    @Override
    protected int getNegativeText() {
        // Success shows only OK; both error states add a cancel button.
        return state == InvoiceRequestState.REQUEST_SUCCESS ? 0 : R.string.app_cancel;
    }

    @Override
    protected void onPositive() {
        if (listener != null) {
            // REQUEST_ERROR gives (true, false) and NO_MAIL_ERROR gives (false, true). OK on
            // success gives (false, false), the same as cancel, so the listener cannot tell those
            // two apart.
            listener.onResult(state == InvoiceRequestState.REQUEST_ERROR, state == InvoiceRequestState.NO_MAIL_ERROR);
        }
    }

    @Override
    protected void onNegative() {
        if (listener != null) {
            // Cancel reports no retry and no profile visit, whatever the state.
            listener.onResult(false, false);
        }
    }
}
