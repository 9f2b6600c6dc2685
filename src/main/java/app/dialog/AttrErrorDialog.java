/*
 * Shows an attribute conflict over the shared two-button layout and routes its buttons to an
 * AttrErrorListener. The setters must run before the view is created, since ChoiceDialog reads the
 * title, message and button labels only then.
 */
package app.dialog;

import com.zenrenix.taxophone.R;

/**
 * A requirement of the order has a value the crew type does not accept. OK drops those
 * requirements; the other button cancels, or in create mode creates the order as it is.
 */
public class AttrErrorDialog extends ChoiceDialog {

    public interface AttrErrorListener {
        void onOk();

        void onCancel();
    }

    private AttrErrorListener listener;
    private String message;
    /**
     * True by default. When it is false the positive label is 0, which hides that button and
     * leaves only the negative one.
     */
    private boolean actionVisible = true;
    private boolean createMode;

    public void setListener(AttrErrorListener listener) {
        this.listener = listener;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setActionVisible(boolean actionVisible) {
        this.actionVisible = actionVisible;
    }

    public void setCreateMode(boolean createMode) {
        this.createMode = createMode;
    }

    @Override
    protected CharSequence getTitleText() {
        return getText(R.string.dialog_alert_title);
    }

    @Override
    protected CharSequence getMessageText() {
        // A null message falls back to the generic resource text.
        return message != null ? message : getText(R.string.attr_error_dialog_msg);
    }

    @Override
    protected int getPositiveText() {
        return actionVisible ? R.string.sp_transport_attr_error_pos_btn : 0;
    }

    @Override
    protected int getNegativeText() {
        // The negative button always shows; create mode only changes its label, and onCancel fires
        // either way.
        return createMode ? R.string.attr_error_dialog_create_btn : R.string.app_cancel;
    }

    @Override
    protected void onPositive() {
        if (listener != null) {
            listener.onOk();
        }
    }

    @Override
    protected void onNegative() {
        if (listener != null) {
            listener.onCancel();
        }
    }
}
