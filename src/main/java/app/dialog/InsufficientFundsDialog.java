/*
 * Warns that the account lacks funds for an order, or that the balance is negative, and offers to
 * add funds when refilling is allowed. The setters store the amount text and three flags.
 * bindViews picks one of six messages from these and shows the add-funds button only when
 * refilling is possible. Either button notifies the ActionListener, dismisses the dialog and calls
 * removeByTag with the dialog's tag.
 */
package app.dialog;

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

/**
 * Диалог о недостаточности средств на счёте или отрицательном балансе;
 * при возможности пополнения показывает кнопку "добавить средства".
 */
public class InsufficientFundsDialog extends AppDialogFragment {

    public interface ActionListener {
        void onAddFundsClicked();
        void onCloseClicked();
    }

    //#########################################################################
    //#### Поля

    private String           amountText;
    /**
     * Also decides whether the add-funds button is shown.
     */
    private boolean          canRefill;
    private boolean          negativeBalance;
    /**
     * When set, negativeBalance is not consulted and buildEditMessage is used instead.
     */
    private boolean          editMode;
    private ActionListener   actionListener;

    //#########################################################################

    private String buildMessage() {
        // Negative-balance messages take no amount; only the insufficient-funds texts get
        // amountText through String.format, so setAmountText matters only there.
        if(negativeBalance){
            if (canRefill) {
                return getString(R.string.negative_balance_dialog_refil);
            } else {
                return getString(R.string.negative_balance_dialog_no_refil);
            }
        }else {
            if (canRefill) {
                return String.format(getString(R.string.insufficient_funds_dialog_refil), amountText);
            } else {
                return String.format(getString(R.string.insufficient_funds_dialog_no_refil), amountText);
            }
        }
    }

    private String buildEditMessage() {
        // In edit mode the refill text has no amount argument, while the no-refill text does.
        if (canRefill) {
            return getString(R.string.insufficient_funds_dialog_refil_for_edit);
        } else {
            return String.format(getString(R.string.insufficient_funds_dialog_no_refil_for_edit), amountText);
        }
    }

    //#########################################################################

    private void bindViews(View v) {
        // The colour is resolved against the application context, so binding does not use the
        // fragment's context.
        TaxophoneApplication ctx = TaxophoneApplication.getApplication();

        ((TextView)v.findViewById(R.id.order_aborted_title)).setText(R.string.dialog_alert_title);
        ((TextView)v.findViewById(R.id.order_aborted_msg)).setText(editMode ? buildEditMessage() : buildMessage());

        TextView btn = v.findViewById(R.id.order_negative_btn);
        btn.setTextColor(ContextCompat.getColor(ctx, R.color.accent));
        // The close button is always shown, whatever the flags.
        btn.setText(R.string.app_error_dialog_btn);

        btn.setOnClickListener(this::onNegativeClicked);

        btn = v.findViewById(R.id.order_positive_btn);

        if (canRefill) {
            btn.setVisibility(View.VISIBLE);
            btn.setText(R.string.add_funds_bnt_title);
            btn.setOnClickListener(this::onPositiveClicked);
        }else {
            btn.setVisibility(View.GONE);
            // The text is cleared as well as hidden, and no click handler is set on this path.
            btn.setText(null);
        }
    }

    //#########################################################################

    private void onNegativeClicked(View v) {
        // The listener is notified before the dialog is dismissed.
        if (actionListener != null) {
            actionListener.onCloseClicked();
        }

        if (getDialog() != null) {
            getDialog().dismiss();
        }

        // Both click handlers use the same tag string.
        removeByTag("INSUFFICIENT_FUNDS_DIALOG_TAG");
    }

    private void onPositiveClicked(View v) {
        if (actionListener != null) {
            actionListener.onAddFundsClicked();
        }

        if (getDialog() != null) {
            getDialog().dismiss();
        }

        removeByTag("INSUFFICIENT_FUNDS_DIALOG_TAG");
    }

    //#########################################################################

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_order_cost, container, true);

        if (getDialog() != null) {
            // The title feature is requested while the view is being created, before the dialog's
            // content is set.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        bindViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // 90% of the screen width, e.g. 1080 px gives 972 px; the transparent background
            // leaves only the layout's own shape visible.
            params.width = (int)(DisplayUtils.getScreenWidth() * 0.9);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            getDialog().getWindow().setAttributes(params);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    //#########################################################################
    //#### Сеттеры

    public void setAmountText(String amountText) {
        this.amountText = amountText;
    }

    public void setCanRefill(boolean canRefill) {
        this.canRefill = canRefill;
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setNegativeBalance(boolean negativeBalance){ this.negativeBalance = negativeBalance; }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }
}
