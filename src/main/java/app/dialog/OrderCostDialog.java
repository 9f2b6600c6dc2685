/*
 * Fixed-text retry prompt over the shared two-button layout. The positive button asks the listener
 * to retry, the negative one to cancel, and ChoiceDialog closes the dialog after each.
 */
package app.dialog;

import com.zenrenix.taxophone.R;

/**
 * The order cost could not be had: ask again or go on without it.
 */
public class OrderCostDialog extends ChoiceDialog {

    public interface OrderCostListener {
        void onRetryRequested();

        void onCancelRequested();
    }

    private OrderCostListener listener;

    public OrderCostDialog() {
    }

    /**
     * A listener given here lives only in this field and is not saved in the arguments. A fragment
     * recreated through the no-argument constructor therefore has none, and its buttons only
     * dismiss.
     */
    public OrderCostDialog(OrderCostListener listener) {
        this.listener = listener;
    }

    @Override
    protected CharSequence getTitleText() {
        return getText(R.string.dialog_alert_title);
    }

    @Override
    protected CharSequence getMessageText() {
        return getText(R.string.order_cost_error_dialog_msg);
    }

    @Override
    protected int getPositiveText() {
        return R.string.order_cost_error_dialog_retry;
    }

    @Override
    protected int getNegativeText() {
        return R.string.app_cancel;
    }

    @Override
    protected void onPositive() {
        if (listener != null) {
            listener.onRetryRequested();
        }
    }

    @Override
    protected void onNegative() {
        if (listener != null) {
            listener.onCancelRequested();
        }
    }
}
