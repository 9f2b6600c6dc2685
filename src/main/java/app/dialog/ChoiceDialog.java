/*
 * Template base for confirmation dialogs. Subclasses supply the title, the message, the button
 * labels and the positive action, and onCreateView lays them onto one shared layout. Every label
 * method is read only when the view is built, so later changes to a subclass's fields do not reach
 * a dialog already showing. onNegative defaults to doing nothing, so subclasses that only need a
 * positive action can skip it.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.zenrenix.taxophone.R;

/**
 * A title, a message and a positive and a negative button on the order-cost dialog layout; both
 * buttons close the dialog after telling the subclass.
 */
abstract class ChoiceDialog extends WideDialog {

    protected abstract CharSequence getTitleText();

    protected abstract CharSequence getMessageText();

    /** 0 hides the positive button. */
    protected abstract int getPositiveText();

    /** 0 hides the negative button. */
    protected abstract int getNegativeText();

    protected abstract void onPositive();

    protected void onNegative() {
    }

    private void onButtonClick(boolean positive) {
        if (positive) {
            onPositive();
        } else {
            onNegative();
        }
        // Dismissal comes after the callback, so the subclass action runs while the dialog is
        // still attached; dismissing with state loss avoids an exception when the host has already
        // saved its state.
        dismissAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_cost, container, false);
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        ((TextView) view.findViewById(R.id.order_aborted_title)).setText(getTitleText());
        ((TextView) view.findViewById(R.id.order_aborted_msg)).setText(getMessageText());
        TextView positive = view.findViewById(R.id.order_positive_btn);
        // getPositiveText is called twice here, so it must give the same answer both times; a
        // hidden button gets no click listener at all.
        if (getPositiveText() == 0) {
            positive.setVisibility(View.GONE);
        } else {
            positive.setText(getPositiveText());
            positive.setOnClickListener(v -> onButtonClick(true));
        }
        TextView negative = view.findViewById(R.id.order_negative_btn);
        // The negative button follows the same rule: 0 hides it, and any other value becomes its
        // label and wires it to onNegative.
        if (getNegativeText() == 0) {
            negative.setVisibility(View.GONE);
        } else {
            negative.setText(getNegativeText());
            negative.setOnClickListener(v -> onButtonClick(false));
        }
        return view;
    }
}
