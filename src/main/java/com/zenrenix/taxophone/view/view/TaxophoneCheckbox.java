/*
 * Makes a labelled switch row: a title, an optional description, and a SwitchCompat that the whole
 * row toggles. The attributes are read before inflation, and only the optional small height is
 * applied. Checked state, enabled state and change callbacks all go to the switch itself. The
 * description's visibility follows its text, and the switch's bottom constraint changes with it.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;

import app.widget.OverScrollContainer;

public class TaxophoneCheckbox extends OverScrollContainer {

    private ConstraintLayout rootLayout;
    private SwitchCompat switchControl;
    private TextView titleText;
    private TextView descText;

    public TaxophoneCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initViews();
    }

    @Override
    protected void onAttached() {

    }

    private void initViews() {
        View rootView = LayoutInflater.from(getContext())
                .inflate(R.layout.layout_taxophone_checkbox, this, true);
        rootLayout = rootView.findViewById(R.id.root_view);
        switchControl = rootView.findViewById(R.id.taxophone_checkbox_switch);
        titleText = rootView.findViewById(R.id.taxophone_checkbox_title);
        descText = rootView.findViewById(R.id.taxophone_checkbox_desc);
        setOnClickListener(this::onRootClicked);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context
                .obtainStyledAttributes(attrs, R.styleable.TaxophoneCheckbox);

        // A smallHeight of 0, including an absent attribute, keeps the layout's own height; a
        // positive value fixes the height.
        int smallHeight = (int) a.getDimension(R.styleable.TaxophoneCheckbox_smallHeight, 0);
        a.recycle();

        if (smallHeight > 0) {
            ViewAnimationUtils.setViewHeight(this, smallHeight);
        }
    }

    private void onRootClicked(View v) {
        // A click on the row toggles the switch through performClick only while the switch is
        // enabled, so the checked listener fires as it would for a direct tap.
        if (!switchControl.isEnabled()) {
            return;
        }
        switchControl.performClick();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the switch's enabled state changes. The row's click is then ignored through the
        // check in onRootClicked.
        switchControl.setEnabled(enabled);
    }
    
    public boolean isChecked() {
        return switchControl.isChecked();
    }

    public void setChecked(boolean checked) {
        switchControl.setChecked(checked);
    }

    public void setSwitchListener(final OnCheckedChangeListener onCheckedListener) {
        // The lambda keeps the given listener; a null listener makes every later change do
        // nothing.
        this.switchControl.setOnCheckedChangeListener(
                (compoundButton, isChecked) -> dispatchChecked(onCheckedListener, compoundButton, isChecked));
    }

    private static void dispatchChecked(final OnCheckedChangeListener onCheckedListener, CompoundButton compoundButton, boolean isChecked) {
        if (onCheckedListener != null) {
            onCheckedListener.onCheckedChanged(isChecked);
        }
    }

    public void setTitleText(String title) {
        this.titleText.setText(title);
    }

    public void setTitleStyleBold(boolean boldEnabled) {
        this.titleText.setTypeface(null, boldEnabled ? Typeface.BOLD : Typeface.NORMAL);
    }

    public void setTitleText(int titleResId) {
        this.titleText.setText(titleResId);
    }

    public void setDescText(String desc) {
        this.descText.setText(desc);
        // Null or empty text counts as empty and hides the description.
        updateDescVisibility(desc == null || desc.isEmpty());
    }

    public void setDescText(int descResId) {
        this.descText.setText(descResId);
        // The resource string is read back to decide whether the description is empty.
        String resString = getContext().getResources().getString(descResId);
        updateDescVisibility(resString.isEmpty());
    }

    private void updateDescVisibility(final boolean isEmpty) {
        ConstraintSet constraintSet = new ConstraintSet();
        // The constraints are cloned from the current layout, changed for the switch, and applied
        // at once; the visibility change itself is posted to run later.
        constraintSet.clone(rootLayout);
        if (isEmpty) {
            this.descText.post(this::hideDesc);
            // With no description, the switch's bottom is tied to the root's bottom; with one,
            // that link is cleared.
            constraintSet.connect(R.id.taxophone_checkbox_switch, ConstraintSet.BOTTOM, R.id.root_view, ConstraintSet.BOTTOM);
        } else {
            this.descText.post(this::showDesc);
            constraintSet.clear(R.id.taxophone_checkbox_switch, ConstraintSet.BOTTOM);
        }
        constraintSet.applyTo(rootLayout);
        this.requestLayout();
    }

    private void hideDesc() {
        descText.setVisibility(View.GONE);
    }

    private void showDesc() {
        descText.setVisibility(View.VISIBLE);
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean isChecked);
    }
}
