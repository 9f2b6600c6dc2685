/*
 * Shows one address row on top of AddressPresentationView: a label above the title, the title, a
 * subtitle, a type icon and a drag handle. It fills the inherited subtitle, icon and container
 * views and reads the inherited address fields and address type. onAttached redraws the icon,
 * upper label, text and title color from those fields and from the display and work modes. The
 * work mode decides whether delivery is judged from the active order's crew type or from the
 * current crew type selection. After the title is set, adjustTextSize runs on a posted task so the
 * label and subtitle sizes follow the title's line count.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.utils.BitmapUtils;

import app.order.OrderController;

import crewtypes.CrewTypeManager;

public class CompoundSimpleTextView extends AddressPresentationView {
    private TextView supTitleView;
    /**
     * Has no default: updateTextColor switches on it, so setDisplayMode must run before
     * onAttached, or the switch on null throws NullPointerException.
     */
    private CompoundSimpleTextView.DisplayMode displayMode;
    private CompoundSimpleTextView.WorkMode workMode = CompoundSimpleTextView.WorkMode.UNCREATED_ORDER;

    private TextView titleView;

    private ImageView dragIcon;

    public CompoundSimpleTextView(Context context) {
        super(context);
        initLayout();
    }

    public CompoundSimpleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    @Override
    public String getAddressTitle() {
        return titleView.getText().toString().trim();
    }

    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_compound_simple_text_view, this, true);
        findViews();
    }

    private void findViews() {
        titleView = findViewById(R.id.address_name);
        // Posted so the invalidate runs after the view has been laid out.
        titleView.post(() -> invalidateTitle());

        supTitleView = findViewById(R.id.address_name_sup);
        subtitleView = findViewById(R.id.address_name_sub);
        dragIcon = findViewById(R.id.icon_drag_address);
        addressIcon = findViewById(R.id.address_icon);
        container = findViewById(R.id.root_view);
    }

    public ImageView getDraggableView() {
        return dragIcon;
    }

    /**
     * For a created order, the crew type comes from the active order's crew group id. The result
     * is false when there is no active order or no crew type for that id.
     */
    private boolean isDeliveryMode() {
        if (workMode == CompoundSimpleTextView.WorkMode.CREATED_ORDER) {
            CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();

            if (activeOrder != null) {
                int crewGroupId = activeOrder.getCrewGroupId();
                CrewType crewType = CrewTypeManager.getInstance().getCrewTypeByGroupId(crewGroupId);

                if (crewType != null) {
                    return crewType.isDeliveryType();
                }
            }

        } else if (workMode == CompoundSimpleTextView.WorkMode.UNCREATED_ORDER) {
            return CrewTypeManager.getInstance().isDeliverySelected();
        }

        return false;
    }

    private void invalidateTitle() {
        titleView.invalidate();
    }

    /**
     * A one-line title sets the label and subtitle to the small size, and a two-line title sets
     * them to the micro size. A line count of 0 (not yet laid out) or of 3 or more leaves sizes
     * unchanged. The title's own size is never changed here.
     */
    private void adjustTextSize() {
        int lines = titleView.getLineCount();

        int newSize;

        if (lines == 1) {
            newSize = (int) getResources().getDimension(R.dimen.small_text_size);

        } else if (lines == 2) {
            newSize = (int) getResources().getDimension(R.dimen.micro_text_size);

        } else {
            return;
        }

        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        supTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
    }

    /**
     * Also restores alpha to 1.0, undoing the 0.45 set by showDisabled.
     */
    @Override
    protected void refreshAddressViews() {
        if (interactable) {
            container.setBackgroundResource(R.drawable.pre_screen_open_departure_background);
        } else {
            container.setBackgroundResource(R.drawable.pre_screen_open_departure_background_disabled);
        }

        setAlpha(1.0f);
    }

    /**
     * Precedence is address, then initialAddress, then a placeholder. For a created order whose
     * initial address has an empty title and no coordinates, the arrival placeholder is shown and
     * the subtitle is left as it was. With no address at all, a STOP row gets no title change, but
     * its subtitle is still cleared.
     */
    private void updateAddressText() {
        if (address != null) {
            titleView.setText(address.getTitle());
            subtitleView.setText(address.getSubtitle());

        } else if (initialAddress != null) {
            if (workMode == CompoundSimpleTextView.WorkMode.CREATED_ORDER && TextUtils.isEmpty(initialAddress.getTitle()) && !initialAddress.withCoordinates()) {
                titleView.setText(R.string.arrival_address_lable);
            } else {
                titleView.setText(initialAddress.getTitle());
                subtitleView.setText(initialAddress.getSubtitle());
            }

        } else {
            if (addressType == AddressType.DEPARTURE) {
                titleView.setText(R.string.departure_address_lable);
            } else if (addressType == AddressType.ARRIVAL || addressType == AddressType.NONE) {
                titleView.setText(R.string.arrival_address_lable);
            }

            subtitleView.setText(null);
        }

        titleView.post(() -> adjustTextSize());
    }

    private void updateSupText() {
        // selectedAddress counts toward showing the label, even though updateAddressText never
        // reads it.
        if (address != null || selectedAddress != null || initialAddress != null) {
            if (addressType == AddressType.DEPARTURE) {
                if (isDeliveryMode()) {
                    supTitleView.setText(R.string.delivery_addr_label);
                } else {
                    supTitleView.setText(R.string.departure_address_label);
                }

            } else if (addressType == AddressType.ARRIVAL) {
                // The same empty, coordinate-less initial address that updateAddressText shows as
                // the arrival placeholder gets no upper label.
                if (workMode == CompoundSimpleTextView.WorkMode.CREATED_ORDER && initialAddress != null && TextUtils.isEmpty(initialAddress.getTitle()) && !initialAddress.withCoordinates()) {
                    supTitleView.setText(null);
                } else {
                    supTitleView.setText(R.string.arrival_address_label);
                }

            } else if (addressType == AddressType.STOP) {
                supTitleView.setText(getStopTypeString());
            } else {
                supTitleView.setText(null);
            }

        } else {
            supTitleView.setText(null);
        }
    }

    /**
     * TRACK_LIST uses the toolbar title color; COMBO_ADDR and PRE_SCREEN share the unfocused
     * address color.
     */
    private void updateTextColor() {
        switch (displayMode) {
            case TRACK_LIST:
                titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
                break;

            case COMBO_ADDR:
            case PRE_SCREEN:
                titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.un_focused_address_text_color));
                break;
        }
    }

    /**
     * NONE leaves the current icon and padding untouched. STOP uses a tinted icon without padding,
     * and any other type not named here falls back to the arrival icon. A null drawable keeps the
     * previous image.
     */
    protected void updateIcon() {
        if (addressType != AddressType.NONE) {
            Drawable drawable;

            int padding = (int) getResources().getDimension(R.dimen.micro_margin);

            if (addressType == AddressType.DEPARTURE) {
                drawable = BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_departure);
                addressIcon.setPadding(padding, padding, padding, padding);
            } else if (addressType == AddressType.ARRIVAL) {
                drawable = BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_arrival);
                addressIcon.setPadding(padding, padding, padding, padding);
            } else if (addressType == AddressType.STOP) {
                drawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_stop, R.color.no_msg_text_color);
                addressIcon.setPadding(0, 0, 0, 0);
            } else {
                drawable = BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_arrival);
                addressIcon.setPadding(padding, padding, padding, padding);
            }


            if (drawable != null) {
                addressIcon.setImageDrawable(drawable);
            }
        }
    }

    /**
     * The icon, label, text and color are refreshed in sequence; updateAddressText posts the
     * text-size adjustment, which runs after this method returns.
     */
    @Override
    public void onAttached() {
        updateIcon();
        updateSupText();
        updateAddressText();
        updateTextColor();
    }

    @Override
    public void refreshContent() {
    }

    /**
     * Stays dimmed until refreshAddressViews resets the background and alpha.
     */
    public void showDisabled() {
        container.setBackgroundResource(R.drawable.track_item_disabled);
        setAlpha(0.45f);
    }

    public void setDisplayMode(CompoundSimpleTextView.DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public void setWorkMode(CompoundSimpleTextView.WorkMode workMode) {
        this.workMode = workMode;
    }

    public enum DisplayMode {
        PRE_SCREEN,
        COMBO_ADDR,
        TRACK_LIST
    }

    public enum WorkMode {
        UNCREATED_ORDER,
        CREATED_ORDER
    }
}
