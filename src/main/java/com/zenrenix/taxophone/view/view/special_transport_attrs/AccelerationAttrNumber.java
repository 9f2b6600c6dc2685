/*
 * A row for a numeric attribute, built from its layout, whose name is stored by setAttrName and
 * shown only when setupContent or refresh runs. The value field accepts digits with a decimal
 * point, and the owner reads or writes it through getEditText.
 */
package com.zenrenix.taxophone.view.view.special_transport_attrs;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenix.taxophone.R;

/**
 * Numeric attribute row: its name, a value field and the minus/plus buttons around it. The owner
 * wires the buttons and reads or writes the value through getEditText.
 */
public class AccelerationAttrNumber extends LinearLayout {

    private TextView attrNameView;
    private EditText valueEditText;
    private String attrName;

    public AccelerationAttrNumber(Context context) {
        this(context, null);
    }

    public AccelerationAttrNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_acceleration_attr_number, this, true);
        attrNameView = findViewById(R.id.attr_name);
        valueEditText = findViewById(R.id.number_value);
    }

    public void setAttrName(String attrName) {
        // Stored only; the label changes on the next setupContent or refresh.
        this.attrName = attrName;
    }

    /**
     * Shows the name and makes the value field a plain number input.
     */
    public void setupContent() {
        attrNameView.setText(attrName);
        // A number class with the decimal flag and without the signed flag, so the keyboard offers
        // digits and a point but no minus sign.
        valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    public void refresh() {
        setupContent();
    }

    public EditText getEditText() {
        return valueEditText;
    }
}
