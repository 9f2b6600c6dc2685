/*
 * Holds an editable flight number for an order. The caller hands over an UpdatedOrder through
 * setUpdatedOrder, and onAttached copies that order's flight number into the field.
 * getNewFlightNumber reads back what was typed, in normalised form. The hint color depends on
 * which activity hosts the view.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;

import app.widget.OverScrollContainer;

public class FlightNumberView extends OverScrollContainer {

    private TextView titleView;
    private EditText numberEdit;
    private UpdatedOrder updatedOrder;

    public FlightNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    @Override
    protected void onAttached() {
        // Set the order before the view is attached. With no order, the field gets null, which
        // TextView shows as empty text.
        numberEdit.setText(getFlightNumber());
    }

    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_flight_number_view, this, true);
        titleView = findViewById(R.id.text_view_flight_number_title);
        titleView.setText(R.string.menu_select_flight_number_title);
        numberEdit = findViewById(R.id.edit_text_flight_number);
        numberEdit.setHint(R.string.menu_select_flight_number_title);
        applyHintColor();
    }

    private void applyHintColor() {
        // Only these two host activities get a hint color. In any other context the layout's own
        // hint color stays.
        if (getContext() instanceof MainActivity) {
            numberEdit.setHintTextColor(getResources().getColor(R.color.picker_switch_color));
        } else if (getContext() instanceof SelectCrewActivity) {
            numberEdit.setHintTextColor(getResources().getColor(R.color.auth_view_toolbar_action_color));
        }
    }

    private String getFlightNumber() {
        if (updatedOrder != null) {
            return updatedOrder.getFlightNumber();
        }
        return null;
    }

    public String getNewFlightNumber() {
        // Trims surrounding spaces and upper-cases in the default locale, so " ab 12 " becomes "AB
        // 12". An empty field gives an empty string, not null.
        return numberEdit.getText().toString().trim().toUpperCase();
    }

    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    public void setUpdatedOrder(UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }
}
