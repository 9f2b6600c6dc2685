/*
 * Shows an order's requirements in a RecyclerView and lets the user edit them through a list
 * dialog or a date/time picker, saving every change to RequirementsRepository. In UNCREATED_ORDER
 * mode the list belongs to the default crew type. In CREATED_ORDER mode it belongs to the crew
 * type of the UpdatedOrder passed to setUpdatedOrder, starts from that order's requirement states,
 * and records each edit as a temp attribute on the order. Callers set the mode, the order and the
 * listener before onAttached, which builds the adapter, loads and filters the list, and sets the
 * title. In trial mode, requirement ids from getAmountOptions are hidden while the order has no
 * stops and are kept in savedRequirements so they can return once stops exist.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import app.garlavex.GarlaVexManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.chat.RequirementsAdapter2;
import app.chat.RequirementsAdapter4;

import app.dialog.DateTimePickerDialog;
import app.dialog.AttributeListDialog;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import crewtypes.CrewTypeManager;

import app.order.OrderController;
import requirements.RequirementsRepository;
import app.departure.DepartureTimeManager;
import app.log.AppLogger;
import decoration.DividerDecoration;

public class MenuSelectRequirementsListView extends BaseMenuItemView implements AttributeListDialog.ItemListener, RequirementsAdapter4.RequirementListener {

    /**
     * Shared with the adapter through setSubscriptions and holding the order-request subscription
     * made at construction. It is cleared rather than disposed, so it can still accept new
     * subscriptions afterwards.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Trial-mode requirements removed by excludeHiddenRequirements, collected only on a first
     * load. They are re-added or stored per crew type by applyRequirements, and emptied when the
     * VTM selection changes.
     */
    private final List<Requirement> savedRequirements = new ArrayList<>();
    /**
     * Scroll callbacks reach the listener only while this is true. onDetachedFromWindow sets it to
     * false.
     */
    private boolean active;
    /**
     * True until excludeHiddenRequirements has run once. Order-request and VTM changes set it
     * back, so the next filtering pass collects hidden requirements again.
     */
    private boolean firstLoad = true;
    private RecyclerView recyclerView;
    private RequirementsAdapter4 adapter;
    /**
     * Kept apart from disposables so clearing that container on detach does not end it. Null means
     * not subscribed, and only reset disposes it.
     */
    private Disposable vtmDisposable;
    private TextView titleView;
    private MenuSelectRequirementsListener listener;
    private UpdatedOrder updatedOrder;
    /**
     * Read live by loading, filtering and change handling, but handed to the adapter only when
     * setupAdapter runs.
     */
    private WorkMode workMode = WorkMode.UNCREATED_ORDER;

    /**
     * Both constructors inflate the layout and start the subscriptions through initView. The
     * adapter stays null until onAttached, so clicks and dialog callbacks rely on onAttached
     * having run.
     */
    public MenuSelectRequirementsListView(Context context) {
        super(context);
        initView();
    }

    public MenuSelectRequirementsListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Returns the order given to setUpdatedOrder, which in CREATED_ORDER mode may now carry temp
     * attributes added by syncTempAttribute.
     */
    @Nullable
    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    /**
     * Each emission is handled on the main thread. An error is logged and, as RxJava does, ends
     * the subscription, so later changes are no longer seen.
     */
    private void observeOrderRequests() {
        Disposable observeDisposable = OrderController.getInstance()
                .getOrderRequestsDeparture()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        changed -> onOrderRequestsChanged((Boolean) changed),
                        error -> AppLogger.getInstance().logException((Throwable) error)
                );
        disposables.add(observeDisposable);
    }

    /**
     * Routes a row click. NUM_LIST and ENUM rows open the attribute list and DATE or DATE_TIME
     * rows open the picker, while other value types get no dialog from here.
     */
    private void onItemClicked(int position) {
        List<Requirement> requirements = adapter.getRequirements();
        if (requirements == null) {
            return;
        }

        if (position >= 0) {
            // A position past the end is ignored; for example, position 5 in a list of 5 rows
            // returns here.
            if (requirements.size() <= position) {
                return;
            }

            Requirement requirement = requirements.get(position);
            Requirement.Value value = requirement.getValue();
            if (value == null) {
                return;
            }

            if (value.getValueType() == Requirement.ValueType.NUM_LIST || value.getValueType() == Requirement.ValueType.ENUM) {
                showAttributeList(requirement);
            } else if (value.getValueType() == Requirement.ValueType.DATE || value.getValueType() == Requirement.ValueType.DATE_TIME) {
                showDateTimePicker(requirement, position);
            }
        // Negative positions stand for the phone and notes rows.
        } else if (position == -100) {
            // Each special row is forwarded only when OrderController allows that option and a
            // listener is set. Any other negative position does nothing.
            if (OrderController.getInstance().isPhoneAllowed() && listener != null) {
                listener.onPhoneOptionSelected();
            }
        } else if (position == -200) {
            if (OrderController.getInstance().isCommentEnabled() && listener != null) {
                listener.onNotesOptionSelected();
            }
        }
    }

    /**
     * The Boolean is not used, so every emission counts as a change. Only UNCREATED_ORDER reloads
     * at once, by running onAttached again with a new adapter. CREATED_ORDER just marks the next
     * load as a first load.
     */
    private void onOrderRequestsChanged(Boolean isChanged) {
        firstLoad = true;

        if (workMode == WorkMode.UNCREATED_ORDER) {
            onAttached();
        }
    }

    private void subscribeToVtmSelection() {
        if (vtmDisposable == null) {
            // The notifier is subscribed on the io scheduler and observed on the main thread, so
            // onVtmChanged touches the view's state only from the UI thread.
            vtmDisposable = GarlaVexManager.getInstance().getSelectionNotifier()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(
                            vtm -> onVtmChanged((VtmInfo) vtm),
                            error -> AppLogger.getInstance().logException((Throwable) error)
                    );
        }
    }

    /**
     * Copies stored values from the order's RequirementStates onto matching requirements, only in
     * CREATED_ORDER mode with an order set. Every state is tested against every requirement, so
     * one state can set several requirements that it matches.
     */
    private void applyOrderStateValues(List<Requirement> requirements) {
        if (workMode != WorkMode.CREATED_ORDER || requirements == null || requirements.isEmpty() || updatedOrder == null) {
            return;
        }

        List<RequirementState> requirementsStates = updatedOrder.getRequirementsStates();
        if (requirementsStates == null || requirementsStates.isEmpty()) {
            return;
        }

        for (RequirementState state : requirementsStates) {
            if (state == null) {
                continue;
            }

            for (Requirement requirement : requirements) {
                if (requirement == null || !state.isTheSameRequirement(requirement)) {
                    continue;
                }

                Requirement.Value value = requirement.getValue();
                if (value == null) {
                    continue;
                }

                switch (value.getValueType()) {
                    case NUM:
                    case NUM_LIST:
                        value.setCurrentValue(state.getNumberValue());
                        break;
                    case ENUM: {
                        List<Requirement.EnumValue> enumValues = value.getTypeEnumValues();
                        if (enumValues == null || enumValues.isEmpty()) {
                            break;
                        }

                        // The state's number is an index into the enum values, and a missing
                        // number counts as 0. For example, 2.0 with three enum values selects the
                        // third name, while an index of 3 or more leaves the value unchanged.
                        int index = state.getNumberValue() != null ? state.getNumberValue().intValue() : 0;
                        if (index < enumValues.size()) {
                            value.setCurrentValue(enumValues.get(index).getName());
                        }
                    } break;
                    case STR:
                        value.setCurrentValue(state.getStringValue());
                        break;
                    case DATE:
                    case DATE_TIME: {
                        if (state.getNumberValue() != null) {
                            // Example: a stored 7200 with an offset of 3600 becomes 3600 seconds
                            // and then 3,600,000 milliseconds.
                            long number = state.getNumberValue().longValue();

                            // Restore original time zone.
                            number -= DepartureTimeManager.getInstance().getUtcOffsetSeconds();

                            // Convert to milliseconds.
                            number *= 1000;

                            value.setCurrentValue(number);
                        }
                    } break;
                    case BOOL:
                        value.setCurrentValue(state.getBooleanValue());
                        break;
                }
            }
        }
    }

    /**
     * Turns the requirement into a RequirementState for the order. A changed value is recorded as
     * added, while an unchanged one is recorded as removed and dropped from the added list. A
     * requirement with no value returns before the order is touched.
     */
    private void syncTempAttribute(Requirement requirement) {
        if (requirement == null || updatedOrder == null) {
            return;
        }

        RequirementState tempAttribute = new RequirementState(requirement);

        Requirement.Value value = requirement.getValue();
        if (value == null) {
            return;
        }

        if (value.isValueChanged()) {
            updatedOrder.addAddedTempAttr(tempAttribute);
        } else {
            updatedOrder.addRemovedTempAttr(tempAttribute);
            updatedOrder.removeAddedTempAttr(tempAttribute);
        }
    }

    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // canScrollVertically(1) tests for more content below and -1 for content above.
                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);

                if (listener != null && active) {
                    // A list that can't scroll at all is reported as scrollable down.
                    listener.onScrollChanged(canScrollDown || canScrollUp ? canScrollDown : true, canScrollUp);
                }
            }
        });
    }

    /**
     * Creates a fresh adapter on every call, so each onAttached replaces the previous adapter
     * together with its list. A null mode falls back to UNCREATED_ORDER for the adapter.
     */
    private void setupAdapter() {
        adapter = new RequirementsAdapter4(getContext());

        adapter.setSubscriptions(disposables);
        adapter.setOrder(workMode != null ? workMode : WorkMode.UNCREATED_ORDER);
        adapter.setMode(RequirementsAdapter2.Mode.PARAMS);

        adapter.setListener(this);
        adapter.setItemClickListener(this::onItemClicked);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Null or empty input is returned as the same object. Otherwise each element is replaced by a
     * new Requirement built from it, in the same order.
     */
    private List<Requirement> copyRequirements(List<Requirement> requirements) {
        if (requirements == null || requirements.isEmpty()) {
            return requirements;
        }

        List<Requirement> copiedRequirements = new ArrayList<>();
        for (Requirement requirement : requirements) {
            copiedRequirements.add(new Requirement(requirement));
        }

        return copiedRequirements;
    }

    /**
     * Filters only when the order has no stops, trial mode is on and the hidden id list is
     * non-empty; otherwise it passes the list through. Every path clears firstLoad. Example: with
     * ids [a] and rows a and b, it returns [b], and a is saved if this is the first load.
     */
    private List<Requirement> excludeHiddenRequirements(@NonNull List<Requirement> sourceList) {
        if (!isWithoutStops() || sourceList == null || sourceList.isEmpty()) {
            firstLoad = false;
            return sourceList;
        }

        List<Requirement> filteredRequirements = new ArrayList<>();

        boolean isTrialOrder = OrderController.getInstance().isTrialMode();
        List<String> idsToHide = OrderController.getInstance().getAmountOptions();
        if (isTrialOrder && idsToHide != null && !idsToHide.isEmpty()) {
            for (Requirement requirement : sourceList) {
                if (!idsToHide.contains(requirement.getRequirementId())) {
                    filteredRequirements.add(requirement);
                } else if (firstLoad) {
                    savedRequirements.add(requirement);
                }
            }

            firstLoad = false;
            return filteredRequirements;
        }

        firstLoad = false;
        return sourceList;
    }

    /**
     * Entry point for showing the list, which reads workMode and updatedOrder as they are now. The
     * refresh is posted to the main looper, so it runs after the current message, when isShown
     * reflects the attached state.
     */
    @Override
    public void onAttached() {
        setupAdapter();

        loadRequirements();
        updateTitleVisibility();

        new Handler(Looper.getMainLooper()).post(this::refreshViews);
    }

    /**
     * Requires the context to be an AppCompatActivity, or the cast throws. It switches the window
     * back to pan mode, which reverses what onAttachedToWindow set.
     */
    @Override
    protected void onDetachedFromWindow() {
        Window window = ((AppCompatActivity)getContext()).getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        hideKeyboard(recyclerView);

        // Clearing ends the order-request subscription and any the adapter added, but it leaves
        // vtmDisposable running.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.clear();
        }

        setActive(false);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        Window window = ((AppCompatActivity) getContext()).getWindow();

        if (window != null) {
            // The window resizes for the soft keyboard while the list is attached. Detaching
            // switches it back to pan.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Does nothing at all without a listener, not even the repository write. In CREATED_ORDER mode
     * the crew type is looked up by the order's crew group id, with 0 used when that id is null.
     * In CREATED_ORDER mode without an order, only the listener is notified.
     */
    @Override
    public void onRequirementChanged(Requirement requirement) {
        if (listener != null) {
            if (workMode == WorkMode.UNCREATED_ORDER) {
                CrewType defaultCrewType = CrewTypeManager.getInstance().getDefaultCrewType();
                RequirementsRepository.getInstance().addRequirement(defaultCrewType, requirement);
            } else if (workMode == WorkMode.CREATED_ORDER && updatedOrder != null) {
                int crewGroupId = updatedOrder.getCrewGroupId() != null ? updatedOrder.getCrewGroupId().intValue() : 0;
                CrewType crewType = CrewTypeManager.getInstance().getCrewTypeById(crewGroupId);
                RequirementsRepository.getInstance().addRequirement(crewType, requirement);
                syncTempAttribute(requirement);
            }

            listener.onRequirementsUpdated();
        }
    }

    /**
     * The VtmInfo is not read. This only prepares the next load to collect hidden requirements
     * afresh, and it does not reload the list itself.
     */
    private void onVtmChanged(VtmInfo info) {
        firstLoad = true;
        savedRequirements.clear();
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Only the VTM subscription ends. subscribeToVtmSelection is called only from initView, so
     * this view does not follow VTM selection again after a reset.
     */
    @Override
    public void reset() {
        if (vtmDisposable != null && !vtmDisposable.isDisposed()) {
            vtmDisposable.dispose();
            vtmDisposable = null;
        }
    }

    private void refreshViews() {
        // Nothing is laid out or redrawn when the view or one of its ancestors is not visible.
        final boolean visible = isShown();
        if (visible) {
            recyclerView.requestLayout();
            recyclerView.invalidate();

            titleView.requestLayout();
            titleView.invalidate();
        }
    }

    /**
     * True only when the current mode's order exists and reports no stops. A missing order, or any
     * other mode, gives false, so nothing is hidden.
     */
    private boolean isWithoutStops() {
        if (workMode == WorkMode.UNCREATED_ORDER) {
            UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
            return uncreatedOrder != null && !uncreatedOrder.isStopsExists();
        }

        if  (workMode == WorkMode.CREATED_ORDER) {
            return updatedOrder != null && !updatedOrder.isStopsExists();
        }

        return false;
    }

    private void loadRequirements() {
        // CREATED_ORDER without an order loads nothing and leaves the new adapter empty.
        if (workMode == WorkMode.UNCREATED_ORDER) {
            applyRequirements(CrewTypeManager.getInstance().getDefaultCrewType());
        } else if (workMode == WorkMode.CREATED_ORDER && updatedOrder != null) {
            applyRequirements(updatedOrder.getUsedCrewType());
        }
    }

    /**
     * Loads the list, removes hidden trial rows, and then handles the saved ones in one of two
     * ways. Once the order has stops, each saved requirement not already present (by equals) is
     * reset to its default, added back, and the list is re-sorted with the repository comparator.
     * While there are still no stops, the saved requirements are stored for the crew type instead.
     */
    private void applyRequirements(CrewType crewType) {
        if (crewType == null) {
            return;
        }

        List<Requirement> requirements = loadRequirementsForCrewType(crewType);
        requirements = excludeHiddenRequirements(requirements);

        boolean isTrialOrder = OrderController.getInstance().isTrialMode();
        List<String> idsToHide = OrderController.getInstance().getAmountOptions();
        if (isTrialOrder && idsToHide != null && !idsToHide.isEmpty() && savedRequirements != null && !savedRequirements.isEmpty()) {
            if (!isWithoutStops()) {
                for (Requirement requirement : savedRequirements) {
                    if (requirement != null && !requirements.contains(requirement)) {
                        requirement.restoreDefault();
                        requirements.add(requirement);
                    }
                }
                Collections.sort(requirements, RequirementsRepository.getInstance().getComparator());
            } else {
                RequirementsRepository.getInstance().storeForCrewType(crewType, savedRequirements);
            }
        }

        // The adapter and the repository each get their own ArrayList, so adding or removing rows
        // in one does not change the other. The Requirement objects are still shared between them.
        adapter.setRequirements(new ArrayList<>(requirements));
        adapter.notifyDataSetChanged();

        RequirementsRepository.getInstance().addRequirements(crewType, new ArrayList<>(requirements));
    }

    /**
     * Prefers the requirements already stored for the crew type. When there are none, it copies
     * the valid requirements and seeds them from the order state, which happens only in
     * CREATED_ORDER mode. Null entries are dropped and each remaining one is wrapped in a new
     * Requirement. The result is never null.
     */
    private List<Requirement> loadRequirementsForCrewType(CrewType crewType) {
        List<Requirement> requirements = RequirementsRepository.getInstance().getRequirementsFor(crewType, false, true);
        if (requirements == null || requirements.isEmpty()) {
            requirements = copyRequirements(RequirementsRepository.getInstance().getValidRequirements(crewType));
            applyOrderStateValues(requirements);
        }

        List<Requirement> preparedRequirements = new ArrayList<>();
        if (requirements != null && !requirements.isEmpty()) {
            for (Requirement requirement : requirements) {
                if (requirement != null) {
                    preparedRequirements.add(new Requirement(requirement));
                }
            }
        }

        return preparedRequirements;
    }

    private void updateTitleVisibility() {
        // The title shows when multi-address is enabled or when an existing order is being edited.
        // Otherwise its text is cleared and it takes no space.
        if (OrderController.getInstance().isMultiAddressEnabled() || workMode == WorkMode.CREATED_ORDER) {
            titleView.setText(R.string.requirements_views_list_title);
            titleView.setVisibility(VISIBLE);
        } else {
            titleView.setText(null);
            titleView.setVisibility(GONE);
        }
    }

    private void initView() {
        // Inflates into this view itself, because attachToRoot is true. It runs once per
        // construction, so the subscriptions, divider and scroll listener are added only once.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_requirements_list, this, true);

        recyclerView = findViewById(R.id.requirements_recycler);
        titleView = findViewById(R.id.view_title);

        setupDivider();
        subscribeToVtmSelection();
        observeOrderRequests();
        setupScrollListener();
        applyOverScrollMode(recyclerView);
    }

    private void setupDivider() {
        Drawable drawableLollipop = ContextCompat.getDrawable(getContext(), R.drawable.light_attrs_divider);
        if (drawableLollipop != null) {
            DividerDecoration divider = new DividerDecoration(drawableLollipop);
            recyclerView.addItemDecoration(divider);
        }
    }

    /**
     * Called back by AttributeListDialog. It finds the first row equal to the chosen requirement
     * and sets its value from selectedIndex. Example: a NUM_LIST with values [1.0, 2.0, 4.0] and
     * index 2 gets 4.0. Only that row is redrawn, and the change is saved and reported through
     * onRequirementChanged.
     */
    @Override
    public void onRequirementItemSelected(@NonNull Requirement requirement, int selectedIndex) {
        List<Requirement> requirements = adapter.getRequirements();
        if (requirements == null || requirements.isEmpty()) {
            return;
        }

        int size = requirements.size();
        for (int index = 0; index < size; index++) {
            Requirement _requirement = requirements.get(index);
            if (_requirement == null || !_requirement.equals(requirement)) {
                continue;
            }

            Requirement.Value value = _requirement.getValue();
            if (value == null) {
                // A matching row with no value is skipped, and the search moves on to the next
                // row.
                continue;
            }

            Requirement.ValueType valueType = value.getValueType();
            if (valueType == Requirement.ValueType.NUM_LIST) {
                List<Double> values = value.getTypeNumListValues();
                if (values != null && !values.isEmpty()) {
                    value.setCurrentValue(values.get(selectedIndex));
                }
            } else if (valueType == Requirement.ValueType.ENUM) {
                List<String> values = value.getTypeStrListValues();
                if (values != null && !values.isEmpty()) {
                    value.setCurrentValue(values.get(selectedIndex));
                }
            }

            adapter.notifyItemChanged(index, false);
            onRequirementChanged(_requirement);
            break;
        }
    }

    private void showDateTimePicker(Requirement requirement, int position) {
        // Opens only when the context is an AppCompatActivity. The mode comes from the value type,
        // and the starting date comes from the stored value. Picking is enabled only if the view
        // is visible.
        if (getContext() instanceof AppCompatActivity) {
            FragmentActivity activity = (AppCompatActivity) getContext();

            DateTimePickerDialog dialog = new DateTimePickerDialog();
            dialog.setMode(getPickerMode(requirement));
            dialog.setLimitToRange(false);
            dialog.setStepFiveMinutes(false);
            dialog.setShowReset(true);
            dialog.setInitialDate(getInitialCalendar(requirement));
            dialog.setPickerEnabled(isShown());
            dialog.setSelectionListener(createDatePickerListener(requirement, position));
            dialog.show(activity.getSupportFragmentManager(), "DATE_TIME_PICKER_DIALOG_TAG");
        }
    }

    @NonNull
    private DateTimePickerDialog.SelectionListener createDatePickerListener(@NonNull Requirement requirement, int position) {
        return new DateTimePickerDialog.SelectionListener() {
            @Override
            public void onDateSelected(Date date) {
                List<Requirement> requirements = adapter.getRequirements();
                if (requirements != null && !requirements.isEmpty() && date != null) {
                    int size = requirements.size();
                    for (int i = 0; i < size; i++) {
                        Requirement _requirement = requirements.get(i);
                        if (_requirement == null || !_requirement.equals(requirement)) {
                            continue;
                        }

                        Requirement.Value value = _requirement.getValue();
                        if (value == null) {
                            break;
                        }

                        Requirement.ValueType type = value.getValueType();
                        if (type == Requirement.ValueType.DATE || type == Requirement.ValueType.DATE_TIME) {
                            // The picked date is normalised by adjustDate before it is stored as
                            // epoch milliseconds.
                            value.setCurrentValue(adjustDate(date, requirement).getTime());
                        }

                        break;
                    }
                }

                adapter.notifyItemChanged(position, false);
                onRequirementChanged(requirement);
            }

            @Override
            public void onCancelled() {
                List<Requirement> requirements = adapter.getRequirements();
                if (requirements != null && !requirements.isEmpty()) {
                    int size = requirements.size();
                    for (int i = 0; i < size; i++) {
                        Requirement _requirement = requirements.get(i);
                        if (_requirement == null || !_requirement.equals(requirement)) {
                            continue;
                        }

                        Requirement.Value value = _requirement.getValue();
                        if (value == null) {
                            break;
                        }

                        // Zero is stored, which getInitialCalendar treats as no date, so the
                        // picker opens next time at the current time.
                        value.setCurrentValue(0);
                        break;
                    }
                }

                adapter.notifyItemChanged(position, false);
                onRequirementChanged(requirement);
            }
        };
    }

    /**
     * DATE values are cut to midnight. DATE_TIME values drop seconds unless the value asks for
     * them. Milliseconds are always zeroed for both types. Example: 14:35:27.500 gives
     * 00:00:00.000 for DATE and 14:35:00.000 for DATE_TIME without seconds. A null requirement or
     * value returns the date unchanged.
     */
    private Date adjustDate(Date date, Requirement requirement) {
        if (requirement == null || date == null) {
            return date;
        }

        Requirement.Value value = requirement.getValue();
        if (value == null) {
            return date;
        }

        Requirement.ValueType type = value.getValueType();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        date = DepartureTimeManager.getInstance().addOffsetHours(date);

        if (type == Requirement.ValueType.DATE) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
        } else if (type == Requirement.ValueType.DATE_TIME) {
            if (!value.isUseSecondsForDateTime()) {
                calendar.set(Calendar.SECOND, 0);
            }
        } else {
            return date;
        }

        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Only DATE selects date-only mode. A null requirement or value, or any other type, falls back
     * to DATE_TIME.
     */
    private DateTimePickerDialog.PickerMode getPickerMode(Requirement requirement) {
        if (requirement != null) {
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                Requirement.ValueType type = value.getValueType();
                if (type == Requirement.ValueType.DATE) {
                    return DateTimePickerDialog.PickerMode.DATE;
                } else if (type == Requirement.ValueType.DATE_TIME) {
                    return DateTimePickerDialog.PickerMode.DATE_TIME;
                }
            }
        }

        return DateTimePickerDialog.PickerMode.DATE_TIME;
    }

    /**
     * A stored value of zero or less, or a missing requirement or value, starts the picker at the
     * current time. Otherwise the stored value is taken as epoch milliseconds.
     */
    private Calendar getInitialCalendar(Requirement requirement) {
        Calendar calendar = Calendar.getInstance();

        if (requirement != null) {
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                Date date;
                long timeInMillis = value.getNumberValue();

                if (timeInMillis > 0) {
                    date = new Date();
                    date.setTime(timeInMillis);
                } else {
                    date = new Date();
                }

                calendar.setTime(date);
            }
        }

        return calendar;
    }

    /**
     * This view is the dialog's item listener, so the chosen entry comes back through
     * onRequirementItemSelected.
     */
    private void showAttributeList(Requirement requirement) {
        if (getContext() instanceof AppCompatActivity) {
            FragmentActivity activity = (AppCompatActivity) getContext();

            AttributeListDialog dialog = new AttributeListDialog();
            dialog.setRequirement(requirement);
            dialog.setItemListener(this);
            dialog.show(activity.getSupportFragmentManager(), "ATTRIBUTE_LIST_DIALOG_TAG");
        }
    }

    public void setListener(MenuSelectRequirementsListener listener) {
        this.listener = listener;
    }

    public void setUpdatedOrder(UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    /**
     * The adapter receives the mode only in setupAdapter, so a change reaches it at the next
     * onAttached. onOrderRequestsChanged, onRequirementChanged and the loading methods read the
     * new mode at once.
     */
    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    /**
     * Implemented by the host to hear about saved edits, scroll limits and the phone and notes
     * rows.
     */
    public interface MenuSelectRequirementsListener {
        void onRequirementsUpdated();

        /**
         * canScrollDown is true when the list cannot scroll either way, so the host treats a list
         * that fits on screen as scrollable down.
         */
        void onScrollChanged(boolean canScrollDown, boolean canScrollUp);

        void onPhoneOptionSelected();

        void onNotesOptionSelected();
    }

    /**
     * UNCREATED_ORDER edits the default crew type's requirements for a new order. CREATED_ORDER
     * edits those of the UpdatedOrder set on this view.
     */
    public enum WorkMode {
        UNCREATED_ORDER,
        CREATED_ORDER,
    }

    /**
     * Ends the list's subscriptions (the adapter's too, it shares the container) when the order
     * screen lets go of this view.
     */
    public void release() {
        // The VTM subscription is left running, and only reset ends it.
        disposables.clear();
    }
}
