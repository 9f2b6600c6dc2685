/*
 * One row of a custom radio group: an icon and a title that report clicks to a listener. The item
 * never changes its own checked state; the owner calls setChecked, and the look follows when
 * onAttached runs.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.BitmapUtils;

import app.widget.OverScrollContainer;

public class CustomRadioButtonItemView extends OverScrollContainer {

    public interface OnItemClickListener {
        void onItemClick();
    }

    private ImageView iconView;
    private TextView titleView;
    private OnItemClickListener listener;
    private boolean checked;

    private void initViews() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_custom_radio_button_item_view, this, true);
        titleView = view.findViewById(R.id.custom_radio_button_title);
        iconView = view.findViewById(R.id.custom_radio_button_icon);

        setupClick();
    }

    /**
     * A click only notifies the listener; it neither toggles nor sets checked.
     */
    private void handleClick(View view) {
        if (listener != null) {
            listener.onItemClick();
        }
    }

    private void setupClick() {
        setOnClickListener(this::handleClick);
    }

    /**
     * Checked items are fully opaque with an accent-tinted active icon; unchecked items are drawn
     * at 30% opacity with the empty inactive icon.
     */
    @Override
    public void onAttached() {
        if(checked) {
            setAlpha(1f);
            iconView.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.icon_radio_button_active));
        } else {
            setAlpha(0.3f);
            iconView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
        }
    }

    public boolean isChecked() {
        return checked;
    }

    public void setTitle(int resourceId) {
        titleView.setText(resourceId);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * initViews runs here, so setTitle can be called right after construction.
     */
    public CustomRadioButtonItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Only stores the flag; nothing is redrawn until onAttached runs again.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
