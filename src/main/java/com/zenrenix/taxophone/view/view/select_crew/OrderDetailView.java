/*
 * Shows the active order from OrderController as a scrollable list of rows and sends taps to an
 * OrderDetailListener set by the owner. updateView rebuilds every row from the order; it runs on
 * attach, on onOrderUpdated and whenever the controller reports changed addresses through the
 * subscription made in setDisposable. Header, alert, crew info and favorites taps need only a
 * listener, but editor rows also pass isEditable, which asks the listener at tap time. The owner
 * must call setListener and setDisposable, and release ends the address subscription and detaches
 * the crew info listener.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import app.order.OrderController;
import app.widget.OverScrollContainer;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import crewtypes.CrewTypeManager;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Details of the active order inside OrderContentView: the crew, the addresses and one row per
 * order parameter. A tap on a row asks the listener to open that parameter's editor; rows are
 * tappable only while the order may be edited and no update is running.
 */
public class OrderDetailView extends OverScrollContainer {

    /**
     * Called by this view for every tap, and asked about the order's editing state; the three
     * boolean methods together decide whether editor rows react.
     */
    public interface OrderDetailListener {
        boolean isBusy();

        boolean isEditBlocked();

        boolean canEditOrder();

        void onHeaderClick();

        void onAlertRequested();

        void onCarInfoClick();

        void onDepartureAddressClick();

        void onArrivalAddressClick();

        void onAddressesEdit();

        void onFavoritesClick();

        void onTimeEdit();

        void onCrewGroupEdit();

        void onCommentEdit();

        void onPhoneEdit();

        void onPaymentEdit();

        void onRequirementsEdit();

        void onFlightNumberEdit();

        void onTransporterEdit();
    }

    private OrderDetailListener listener;
    /**
     * Kept so release can dispose it on its own, apart from the owner's composite.
     */
    private Disposable addressesSubscription;

    private NestedScrollView scrollView;
    private View paramsTitleView;
    private View paramsContainer;

    private TextView headerView;
    private View alertView;
    private CrewInfoView crewInfoView;
    private TextView departureView;
    private TextView arrivalView;
    private View editAddressesView;
    private View favoritesView;
    private TextView timeView;
    private TextView crewGroupView;
    private TextView commentView;
    private TextView phoneView;
    private TextView paymentView;
    private TextView requirementsView;
    private TextView flightNumberView;
    private TextView transporterView;

    public OrderDetailView(Context context) {
        super(context);
        initView();
    }

    public OrderDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // The layout is attached to this view, so the findViewById lookups below search it.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_detail_view, this, true);
        scrollView = findViewById(R.id.detail_scroll);
        paramsTitleView = findViewById(R.id.detail_params_title);
        paramsContainer = findViewById(R.id.detail_params);
        headerView = findViewById(R.id.detail_header);
        alertView = findViewById(R.id.detail_alert);
        crewInfoView = findViewById(R.id.detail_crew_info_view);
        departureView = findViewById(R.id.detail_departure);
        arrivalView = findViewById(R.id.detail_arrival);
        editAddressesView = findViewById(R.id.detail_edit_addresses);
        favoritesView = findViewById(R.id.detail_favorites);
        timeView = findViewById(R.id.detail_time);
        crewGroupView = findViewById(R.id.detail_crew_group);
        commentView = findViewById(R.id.detail_comment);
        phoneView = findViewById(R.id.detail_phone);
        paymentView = findViewById(R.id.detail_payment);
        requirementsView = findViewById(R.id.detail_requirements);
        flightNumberView = findViewById(R.id.detail_flight_number);
        transporterView = findViewById(R.id.detail_transporter);

        // The title folds and unfolds the parameters block; collapseSections folds it from code.
        paramsTitleView.setOnClickListener(v -> paramsContainer.setVisibility(paramsContainer.getVisibility() == VISIBLE ? GONE : VISIBLE));
        // These taps need only a listener, whatever the editing state is.
        headerView.setOnClickListener(v -> { if (listener != null) listener.onHeaderClick(); });
        alertView.setOnClickListener(v -> { if (listener != null) listener.onAlertRequested(); });
        crewInfoView.setOnClickListener(v -> { if (listener != null) listener.onCarInfoClick(); });
        favoritesView.setOnClickListener(v -> { if (listener != null) listener.onFavoritesClick(); });
        // Editor taps check isEditable at tap time, so a tap during an update does nothing even if
        // the row still looks enabled.
        departureView.setOnClickListener(v -> { if (isEditable()) listener.onDepartureAddressClick(); });
        arrivalView.setOnClickListener(v -> { if (isEditable()) listener.onArrivalAddressClick(); });
        editAddressesView.setOnClickListener(v -> { if (isEditable()) listener.onAddressesEdit(); });
        timeView.setOnClickListener(v -> { if (isEditable()) listener.onTimeEdit(); });
        crewGroupView.setOnClickListener(v -> { if (isEditable()) listener.onCrewGroupEdit(); });
        commentView.setOnClickListener(v -> { if (isEditable()) listener.onCommentEdit(); });
        phoneView.setOnClickListener(v -> { if (isEditable()) listener.onPhoneEdit(); });
        paymentView.setOnClickListener(v -> { if (isEditable()) listener.onPaymentEdit(); });
        requirementsView.setOnClickListener(v -> { if (isEditable()) listener.onRequirementsEdit(); });
        flightNumberView.setOnClickListener(v -> { if (isEditable()) listener.onFlightNumberEdit(); });
        transporterView.setOnClickListener(v -> { if (isEditable()) listener.onTransporterEdit(); });
    }

    // Editors open only while the order may be edited and no update request is running.
    private boolean isEditable() {
        // A null listener makes every row read-only.
        return listener != null && listener.canEditOrder() && !listener.isEditBlocked() && !listener.isBusy();
    }

    /**
     * The disposables of the owner: the subscription to address changes is added to them, so it
     * ends together with the owner's other subscriptions.
     */
    public void setDisposable(CompositeDisposable disposables) {
        // Every call makes a new subscription and overwrites the previous reference.
        addressesSubscription = OrderController.getInstance().getAddressesChangeSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(changed -> updateView(), error -> { });
        disposables.add(addressesSubscription);
    }

    public void release() {
        if (addressesSubscription != null) {
            addressesSubscription.dispose();
            addressesSubscription = null;
        }
        crewInfoView.setListener(null);
    }

    public void resetScrollPosition() {
        // Jumps back to the top without animation.
        scrollView.scrollTo(0, 0);
    }

    // The order parameters block folds under its title; a tap on the title opens it again.
    public void collapseSections() {
        paramsContainer.setVisibility(GONE);
    }

    // The order changed on the server: the rows show the new values.
    public void onOrderUpdated() {
        updateView();
    }

    public void setListener(OrderDetailListener listener) {
        // The rows are not refreshed here; their enabled state follows the listener only from the
        // next updateView on.
        this.listener = listener;
    }

    public void setImagesClickHandler(CrewInfoView.CrewInfoListener imagesListener) {
        crewInfoView.setListener(imagesListener);
    }

    @Override
    protected void onAttached() {
        updateView();
    }

    /**
     * Fills the rows from the active order. Rows of parameters the order does not have are
     * hidden; the edit affordance follows whether the order can be edited now.
     */
    @Override
    public void updateView() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        // Without an active order the rows keep whatever they showed last.
        if (order == null) {
            return;
        }
        crewInfoView.setAvailableCrew(order.getAssignedCrew());
        // The crew block shows only once a crew is assigned.
        crewInfoView.setVisibility(order.getAssignedCrew() != null ? VISIBLE : GONE);
        headerView.setText(order.getStateDesc());

        AddressAfterCreating departure = order.getDepartureAddress();
        AddressAfterCreating destination = order.getDestinationAddress();
        // The departure row stays visible even when there is no title; every other row goes
        // through setRow.
        departureView.setText(departure != null ? departure.getTitle() : null);
        setRow(arrivalView, destination != null ? destination.getTitle() : null);
        setRow(timeView, order.getSourceTimeInPrettyFormat());
        CrewType crewType = CrewTypeManager.getInstance().getCrewType(order.getCrewGroupId());
        setRow(crewGroupView, crewType != null ? crewType.getName() : null);
        setRow(commentView, order.getComment());
        setRow(phoneView, order.getPhoneToDial());
        setRow(flightNumberView, order.getFlightNumber());
        // A plural string with the number of requirements; an empty or missing list hides the row.
        setRow(requirementsView, order.getRequirements() != null && !order.getRequirements().isEmpty()
                ? getResources().getQuantityString(R.plurals.order_detail_requirements_count,
                order.getRequirements().size(), order.getRequirements().size())
                : null);
        // The transporter row appears only with an assigned crew, and it shows a fixed label.
        setRow(transporterView, order.getAssignedCrew() != null ? getResources().getString(R.string.order_detail_transporter) : null);
        // The payment row always shows the same label and is never hidden.
        paymentView.setText(R.string.order_detail_payment);

        // Computed once per refresh: with no listener, or while the order is busy or blocked, the
        // address edit control hides and all rows are disabled.
        boolean editable = isEditable();
        editAddressesView.setVisibility(editable ? VISIBLE : GONE);
        for (View row : new View[]{departureView, arrivalView, timeView, crewGroupView, commentView, phoneView,
                paymentView, requirementsView, flightNumberView, transporterView}) {
            row.setEnabled(editable);
        }
    }

    private static void setRow(TextView row, String text) {
        row.setText(text);
        // Null and empty text both hide the row.
        row.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }
}
