/*
 * Asks the user to confirm a changed order cost, showing the amount in PaymentManager's currency
 * format inside a string resource. Confirm and Cancel each notify the listener, dismiss the dialog
 * and then call removeByTag with the same tag string. A caller running a countdown can push the
 * remaining seconds through updateCountdown, which rewrites the Cancel label in the error colour.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import app.dialog2.AppDialogFragment;
import app.util3.DisplayUtils;
import appstate.PaymentManager;

public class OrderCostChangedDialog extends AppDialogFragment {

    public interface Listener {
        void onCostChangeConfirmed();
        void onCancel();
    }

    private double cost;
    private Listener listener;
    private TextView cancelButton;

    /**
     * The cost and listener live only in fields, so an instance made through this constructor
     * shows a cost of 0 and reports to no one.
     */
    public OrderCostChangedDialog() {
        this.cost = 0;
    }

    public OrderCostChangedDialog(double cost, Listener listener) {
        this.cost = cost;
        this.listener = listener;
    }

    private String buildMessage() {
        // Formatting happens in two steps. The cost is first formatted with the currency pattern,
        // e.g. a pattern of "%.2f" turns 12.5 into "12.50". That string then fills the placeholder
        // in the message resource.
        return String.format(getString(R.string.order_cost_changed_dialog_msg),
                String.format(PaymentManager.getInstance().getCurrencyFormat(), cost));
    }

    private void bindViews(View rootView) {
        // Colours are resolved against the application context, not the fragment's.
        TaxophoneApplication application = TaxophoneApplication.getApplication();
        TextView title = rootView.findViewById(R.id.order_aborted_title);
        title.setText(R.string.dialog_alert_title);
        TextView msg = rootView.findViewById(R.id.order_aborted_msg);
        msg.setText(buildMessage());
        TextView positiveBtn = rootView.findViewById(R.id.order_positive_btn);
        positiveBtn.setText(R.string.activity_taxi_company_select_button);
        positiveBtn.setOnClickListener(this::onConfirmClick);
        cancelButton = rootView.findViewById(R.id.order_negative_btn);
        cancelButton.setTextColor(ContextCompat.getColor(application, R.color.accent));
        cancelButton.setText(R.string.app_cancel);
        cancelButton.setOnClickListener(this::onCancelClick);
    }

    /**
     * The listener is told first, then the dialog closes, then the tagged fragment is removed;
     * onCancelClick follows the same order.
     */
    private void onConfirmClick(View view) {
        if (listener != null) {
            listener.onCostChangeConfirmed();
        }

        if (getDialog() != null) {
            getDialog().dismiss();
        }

        removeByTag("ORDER_COST_CHANGED_DIALOG_TAG");
    }

    private void onCancelClick(View view) {
        if (listener != null) {
            listener.onCancel();
        }

        if (getDialog() != null) {
            getDialog().dismiss();
        }

        removeByTag("ORDER_COST_CHANGED_DIALOG_TAG");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_cost, container, true);


        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        bindViews(view);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        if (getDialog() != null && getDialog().getWindow() != null) {
            ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = (int) (DisplayUtils.getScreenWidth() * 0.90);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * This does nothing until onCreateView has bound cancelButton. The label is the cancel text
     * plus " (%s ", the seconds abbreviation and ")", and then %s takes timeout, e.g. 15 yields
     * the cancel text followed by "(15 " and the abbreviation. Each call sets the error colour,
     * replacing the accent colour set in bindViews.
     */
    public void updateCountdown(int timeout) {
        if (cancelButton != null) {
            Context context = TaxophoneApplication.getApplication();
            String text = context.getText(R.string.app_cancel) + " (%s "
                    + context.getText(R.string.order_cost_timeout_dialog_second_abbr) + ")";
            cancelButton.setText(String.format(text, timeout));
            cancelButton.setTextColor(ContextCompat.getColor(context, R.color.error_mark_color));
        }
    }
}
