/*
 * Shows one transport item as a title (the crew type's car class) and a details text, and turns
 * its three buttons into listener calls. The item is kept in a field and redrawn whenever it is
 * set, reset, or the container reports being attached. Until setListener is called, the buttons do
 * nothing and back presses are not consumed.
 */
package jaldato;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.special_transport_provider.models.TransportItem;

import app.util3.DateUtils2;
import app.widget.OverScrollContainer;

/**
 * Details of the special-transport item picked in the main menu: its type, crew and working time,
 * with the order, add-vehicle and cancel actions. Built in code by MainMenuView.
 */
@SuppressLint("ViewConstructor")
public class ExtraInfoView extends OverScrollContainer {

    /**
     * Order calls onActionRequested, add calls openAvailableTransport, and cancel and back both
     * call resetJaldaTo and then cancelJaldaToRequest.
     */
    public interface ExtraInfoListener {
        void resetJaldaTo();

        void cancelJaldaToRequest();

        void openAvailableTransport();

        void onActionRequested();
    }

    private final TextView titleView;
    private final TextView detailsView;
    private ExtraInfoListener listener;
    private TransportItem transportItem;

    public ExtraInfoView(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_special_transport_info_view, this, true);
        titleView = view.findViewById(R.id.extra_info_title);
        detailsView = view.findViewById(R.id.extra_info_details);
        view.findViewById(R.id.extra_info_order).setOnClickListener(v -> onOrderClick());
        view.findViewById(R.id.extra_info_add).setOnClickListener(v -> onAddClick());
        view.findViewById(R.id.extra_info_cancel).setOnClickListener(v -> onCancelClick());
    }

    public void setListener(ExtraInfoListener listener) {
        this.listener = listener;
    }

    public void setTransportItem(TransportItem item) {
        // Null is accepted and clears both texts, the same as reset.
        transportItem = item;
        showItem();
    }

    // The shown item is dropped; the view is empty until the next item is picked.
    public void reset() {
        transportItem = null;
        showItem();
    }

    /**
     * Back on this screen cancels the request, like the cancel button; false while it is not shown.
     */
    public boolean handleBackPress() {
        // isAttached is inherited from OverScrollContainer; when it is false, the back press is
        // left to the caller.
        if (!isAttached() || listener == null) {
            return false;
        }
        onCancelClick();
        return true;
    }

    @Override
    protected void onAttached() {
        // Redraws from the stored item each time the container reports that it is attached.
        showItem();
    }

    private void showItem() {
        TransportItem item = transportItem;
        if (item == null) {
            titleView.setText(null);
            detailsView.setText(null);
            return;
        }
        // A null crew type gives an empty title rather than an error.
        titleView.setText(item.crewType != null ? item.crewType.getCarClass() : null);
        detailsView.setText(buildDetails(item));
    }

    // Crew (car and driver) on the first line, the working time range on the second.
    private static String buildDetails(TransportItem item) {
        StringBuilder text = new StringBuilder();
        CrewInfo crew = item.crewInfo;
        // The driver's name is appended only after a non-empty car description; a crew with a name
        // but no car description adds nothing.
        if (crew != null && !TextUtils.isEmpty(crew.getMarkModelNumber())) {
            text.append(crew.getMarkModelNumber());
            if (!TextUtils.isEmpty(crew.getDriverNameIfExists())) {
                text.append(", ").append(crew.getDriverNameIfExists());
            }
        }
        // The time range is shown only when both ends are known. Crew text plus times gives "car,
        // driver", a line break, then "start – finish"; times alone give one line with no leading
        // break.
        if (item.startTime != null && item.finishTime != null) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(DateUtils2.formatDateTimeSlash(item.startTime))
                    .append(" – ")
                    .append(DateUtils2.formatDateTimeSlash(item.finishTime));
        }
        return text.toString();
    }

    private void onOrderClick() {
        if (listener != null) {
            listener.onActionRequested();
        }
    }

    private void onAddClick() {
        if (listener != null) {
            listener.openAvailableTransport();
        }
    }

    private void onCancelClick() {
        if (listener != null) {
            // resetJaldaTo always runs before cancelJaldaToRequest.
            listener.resetJaldaTo();
            listener.cancelJaldaToRequest();
        }
    }
}
