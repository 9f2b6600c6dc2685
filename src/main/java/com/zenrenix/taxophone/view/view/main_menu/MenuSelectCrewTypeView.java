/*
 * A horizontally scrolling strip of crew types. It builds its list from routes or from the crew
 * type catalogue, keeps the adapter in step with cost data and selection, and pushes each choice
 * into shared singletons. Preliminary-info events, debounced by 1.5 seconds, and the adapter's
 * onAttached callback both lead to refreshCrewTypes. That method rebuilds the working list,
 * applies it only when needToUpdateList is set or isListChanged finds a difference, and
 * re-highlights the current type. A selection goes through setSelectedCrewType, which may swap a
 * super-group tab for its first child, swaps requirements, and flags cost recalculation or
 * destination reset before telling the listener.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import appstate.PaymentManager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.adapters.CustomLayoutManager;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.client.ClientInfoRepository;

import app.log.AppLogger;

import app.chat.CrewTypeAdapter;

import app.widget.OverScrollContainer;

import app.order.OrderController;

import app.routes.RouteRepository;

import app.util3.ArrayUtils;
import app.util3.DisplayUtils;

import analytics.AnalyticsTracker;

import settings2.JaldaToRepository;

import requirements.RequirementsRepository;

import crewtypes.CrewTypeManager;

public class MenuSelectCrewTypeView
        extends OverScrollContainer
        implements CrewTypeAdapter.Listener
{

    /**
     * Callbacks to the owner: onCrewTypeClicked for a change on a fully selectable strip,
     * onSelectionChanged at the end of every setSelectedCrewType, and
     * setAutoDepartureEnabled(false) then (true) 300 ms later when a JaldaTo flip happens during
     * an active order.
     */
    public interface CrewTypeSelectionListener {
        void onCrewTypeClicked(CrewType crewType);
        void onSelectionChanged();
        void setAutoDepartureEnabled(boolean isEnabled);
        void onRefresh();
    }

    private RecyclerView recyclerView;
    private CrewTypeAdapter adapter;
    private View topDivider;
    /**
     * First non-zero height recorded in onSizeChanged; later size changes do not update it, and
     * getViewOriginalHeight uses it as a floor.
     */
    private int height;
    private CrewTypeSelectionListener listener;
    /**
     * When false, onCrewTypeSelected ignores every selection and onCrewTypeChanged forwards
     * nothing; partialSelectable additionally blocks JaldaTo, partner and delivery types that are
     * outside a super group.
     */
    private boolean selectable;
    private boolean partialSelectable;
    private Vibrator vibrator;
    /**
     * Set on any non-idle scroll state and cleared 500 ms after the strip goes idle; while set,
     * highlight and smooth-scroll requests do not move the list.
     */
    private boolean userScrolling;
    /**
     * Makes sure the scroll listener is added only once, on the first highlightCrewType call.
     */
    private boolean scrollListenerAttached;
    private io.reactivex.disposables.Disposable subscription;
    /**
     * When set, bus types are dropped from the working list and onCrewTypeChanged stops forwarding
     * clicks.
     */
    private boolean needToFilterBuses;
    private boolean needToUpdateList = true; // reset once the list has been applied to the adapter
    private CustomLayoutManager layoutManager;
    private MenuSelectCrewGroupsViewPlaceholder placeholder;
    /**
     * Holds the preliminary-info subscription and the 300 ms auto-departure timers;
     * clearDisposables disposes them all at once.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Copy of the preliminary cost items taken at the last list apply; isListChanged compares the
     * current preliminary costs against it.
     */
    private final List<OrderPreliminaryInfo.Cost> costItems = new ArrayList<>();

    public MenuSelectCrewTypeView(Context context) {
        super(context);
        initView();
    }

    /**
     * Views must be looked up after inflation, and the adapter must exist before subscribing,
     * because the subscription callback and refresh paths use it.
     */
    private void initView() {
        inflate(getContext(), R.layout.layout_menu_select_crew_type_view_new, this);
        recyclerView = findViewById(R.id.recycler);
        topDivider = findViewById(R.id.departure_address_title_divider);
        placeholder = findViewById(R.id.placeholder);
        vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);

        setupRecyclerView();
        applyOverScrollMode(recyclerView);

        subscribeToPreliminaryInfo();
        if (listener != null) {
            listener.onRefresh();
        }
    }

    /**
     * debounce passes on only the last emission after 1.5 s with no newer one. For example, three
     * emissions 200 ms apart cause a single refresh about 1.5 s after the third. Each call adds
     * another subscription to disposables, and an error is logged and ends that subscription.
     */
    public void subscribeToPreliminaryInfo() {
        disposables.add(
                ((io.reactivex.Observable<OrderPreliminaryInfo>) OrderController.getInstance().getPreliminaryInfoSubject())
                        .debounce(1500, TimeUnit.MILLISECONDS)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(info -> {
                                    onPreliminaryInfoReceived(info);
                                },
                        AppLogger.getInstance()::logException));
    }

    /**
     * The adapter reports selection and attachment back to this view through the listener methods
     * below.
     */
    private void setupRecyclerView() {
        adapter = new CrewTypeAdapter();
        adapter.setContext(getContext());
        layoutManager = new CustomLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setListener(this);
    }

    /**
     * Runs on the main thread when the 300 ms timer started in setSelectedCrewType fires, turning
     * auto departure back on.
     */
    private void onDelayedSelectionDone() {
        listener.setAutoDepartureEnabled(true);
    }

    /**
     * A null info is ignored; any other info triggers a full refresh.
     */
    private void onPreliminaryInfoReceived(OrderPreliminaryInfo info) {
        if (info != null) {
            refreshCrewTypes();
        }
    }

    /**
     * Re-centres the selected card each time the view is attached, since the layout manager may
     * not keep the position across detachment.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        invalidate();
        requestLayout();
        scrollToSelectedPosition();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Forcing the flag makes applyCrewTypeList re-set the adapter's own items and take a fresh
        // cost snapshot, and it leaves the flag cleared for the next attach.
        needToUpdateList = true;
        applyCrewTypeList(adapter.getItems());

        hidePlaceholder();
    }

    /**
     * Only the first measured height is kept, so a later shrink or growth does not change the
     * floor used by getViewOriginalHeight.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (height == 0) {
            height = getHeight();
        }
    }

    public void adjustRootHeight() {
        final ConstraintLayout root = findViewById(R.id.root);
        final ViewGroup.LayoutParams params = root.getLayoutParams();
        final int height = ViewAnimationUtils.measureHeight(MenuSelectCrewTypeView.this);
        // The root never drops below the original height. For example, a measured height of 300 px
        // against an original of 420 px gives 420 px.
        params.height = Math.max(height, getViewOriginalHeight());
        root.setLayoutParams(params);
        root.requestLayout();
    }

    public View getTopDivider() {
        return topDivider;
    }

    /**
     * Before any size change, height is 0, so the dimension resource alone decides the result.
     */
    public int getViewOriginalHeight() {
        final int approximateHeight = (int)getContext().getResources().getDimension(R.dimen.crew_types_container_approximate_height);
        return Math.max(height, approximateHeight);
    }

    /**
     * Centres the adapter's current crew type, or its parent when it belongs to a super group,
     * with the item matched by both name and id. When no item matches, the position stays at the
     * list size.
     */
    private void scrollToSelectedPosition() {
        final List<CrewType> items = getWorkingList();
        final CrewType current = adapter.getCurrentCrewType();
        String typeName = current != null ? current.getName() : "";
        int typeId = current != null ? current.getCrewTypeId() : -1;

        // The parent is looked up before the empty check, so a super-group member is matched
        // through its parent's name and id.
        if (current != null && current.isInSuperGroup()) {
            final CrewType parent = CrewTypeManager.getInstance().getParentCrewType(current);
            if (parent != null) {
                typeName = parent.getName();
                typeId = parent.getCrewTypeId();
            }
        }

        if (items == null || items.isEmpty() || current == null) {
            return;
        }

        final int itemsCount = items.size();
        int selectedItemId = itemsCount;
        for (int i = 0; i < itemsCount; i++) {
            CrewType crewType = items.get(i);
            if (crewType != null && crewType.getName().equals(typeName) && crewType.getCrewTypeId() == typeId) {
                selectedItemId = i;
                break;
            }
        }

        if (layoutManager != null) {
            final float crewTypeWidth = DisplayUtils.dpToPx(152.5f);
            final float screenWidth = (float)DisplayUtils.getScreenWidth();
            // The offset puts the card's centre at the screen centre. For example, a screen of
            // 1080 px and a card of 420 px give 540 − 210 = 330 px.
            final float offsetX = (screenWidth / 2) - (crewTypeWidth / 2);
            layoutManager.scrollToPositionWithOffset(selectedItemId, (int)offsetX);
            recyclerView.requestLayout();
        }
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setPartialSelectable(boolean partialSelectable) {
        this.partialSelectable = partialSelectable;
    }

    public void setNeedToUpdateList(boolean needToUpdateList) {
        this.needToUpdateList = needToUpdateList;
    }

    public void setListener(CrewTypeSelectionListener listener) {
        this.listener = listener;
    }

    public void setNeedToFilterBuses(boolean needToFilterBuses) {
        this.needToFilterBuses = needToFilterBuses;
    }

    /**
     * While the adapter is enabled, isListChanged always returns true, so every apply re-sets the
     * items.
     */
    public void setIndeterminateCostState(boolean newState) {
        adapter.setEnabled(newState);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttached() {
        refreshCrewTypes();
        scrollToSelectedPosition();
    }

    /**
     * Forwards only on a fully selectable strip without the bus filter, and logs the double-click
     * analytics event.
     */
    @Override
    public void onCrewTypeChanged(CrewType crewType) {
        if (selectable && listener != null && !partialSelectable && !needToFilterBuses) {
            listener.onCrewTypeClicked(crewType);
            sendCrewGroupDoubleClickEvent();
        }
    }

    @Override
    public void onCrewTypeSelected(CrewType crewType) {
        // A delivery type marks a pending address selection on MainActivity even if the checks
        // below then reject the selection.
        if(crewType != null && crewType.isDeliveryType())
        {
            final Context context = getContext();
            if(context instanceof MainActivity)
                ((MainActivity) context).setPendingAddressSelection(true);
        }

        // In partial mode, only super-group members or types that are not JaldaTo, partner or
        // delivery get through.
        if (!selectable || crewType == null || (partialSelectable && !crewType.isInSuperGroup() && (crewType.isJaldaTo() || crewType.isPartnerType()
                || crewType.isDeliveryType()))) {
            return;
        }

        // Forces the next applyCrewTypeList to re-set the adapter items even if the list looks
        // unchanged.
        needToUpdateList = true;
        selectCrewType(crewType);

        // Haptic feedback and the smooth scroll are skipped when the view is not in a window.
        if (isAttachedToWindow()) {
            vibrateShort();
            scrollToSelectedCrewType();
        }
    }

    @Override
    public void onSelectionCleared() {
        cancelSubscription();
    }

    /**
     * A 15 ms pulse, skipped on devices without a vibrator.
     */
    private void vibrateShort() {
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(15);
        }
    }

    private void cancelSubscription() {
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
    }

    /**
     * The selection is stored first so that the re-apply and the highlight see it. The analytics
     * event trims the name, so the name must be non-null.
     */
    private void selectCrewType(CrewType crewType) {
        setSelectedCrewType(crewType);
        applyCrewTypeList(adapter.getItems());
        highlightCrewType(crewType);
        sendCrewGroupClickEvent(crewType);
    }

    private void sendCrewGroupClickEvent(CrewType crewType) {
        final Bundle bundle = new Bundle();
        bundle.putString("crew_group", crewType.getName().trim());
        AnalyticsTracker.getInstance().logEventWithBundle("on_crew_group_click", bundle);
    }

    public void sendCrewGroupDoubleClickEvent() {
        final Bundle bundle = new Bundle();
        AnalyticsTracker.getInstance().logEventWithBundle("on_crew_group_double_click", bundle);
    }

    public void clearAdapter() {
        adapter.clearSelection();
    }

    public void clearDisposables() {
        disposables.clear();
    }

    /**
     * Refreshes first so that the list reflects current data before the selection is applied.
     */
    public void setCrewType(CrewType crewType) {
        refreshCrewTypes();
        selectCrewType(crewType);
    }

    /**
     * Routes take precedence when available; otherwise the catalogue is used only when
     * multi-address or payment is enabled; in any other case the result is null. The bus filter
     * builds a new list, while null or empty results pass through unchanged.
     */
    public List<CrewType> getWorkingList() {
        List<CrewType> items = null;
        if (RouteRepository.getInstance().isAvailable()) {
            items = mapRoutesToCrewTypes(RouteRepository.getInstance().getTrips());
        } else if (OrderController.getInstance().isMultiAddressEnabled() || OrderController.getInstance().isPaymentEnabled()) {
            final ListCrewTypes allTypes = CrewTypeManager.getInstance().getCrewTypes();
            final List<CrewType> allItems = allTypes != null ? allTypes.getCrewTypes() : null;
            final List<CrewType> filteredTypes = filterJaldaTo(allItems);
            items = filterHiddenCrewTypes(filteredTypes); // убираем скрытые
        }
        // For example, items [Economy, Bus, Comfort] with the flag set give [Economy, Comfort];
        // null entries are dropped too.
        if (items != null && !items.isEmpty() && needToFilterBuses) {
            final List<CrewType> filteredItems = new ArrayList<>();
            for (CrewType item: items) {
                if (item != null && !item.isBusType()) {
                    filteredItems.add(item);
                }
            }
            return filteredItems;
        }
        return items;
    }

    /**
     * Each non-null route becomes a crew type through the adapter; null or empty input gives an
     * empty list, never null.
     */
    private List<CrewType> mapRoutesToCrewTypes(List<Route> routes) {
        List<CrewType> crewTypes = new ArrayList<>();
        if (routes != null && !routes.isEmpty()) {
            for (Route r : routes) {
                if (r != null) {
                     crewTypes.add(adapter.createCrewTypeFromRoute(r));
                 }
            }
        }
        return crewTypes;
    }

    private List<CrewType> filterHiddenCrewTypes(List<CrewType> items) {
        final List<CrewType> filteredItems = new ArrayList<>();
        if (!ArrayUtils.isListEmpty(items)) {
            for (CrewType type: items) {
                if (type != null && !type.isHidden()) {
                    filteredItems.add(type);
                }
            }
        }
        return filteredItems;
    }

    /**
     * When the repository uses destinations, the list collapses to the single JaldaTo type for an
     * eligible client, or to empty otherwise. Without that setting, every JaldaTo type is removed.
     */
    private List<CrewType> filterJaldaTo(List<CrewType> items) {
        final List<CrewType> filteredItems = new ArrayList<>();
        if (JaldaToRepository.getInstance().isUseDestinations()) {
            final ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
            if (clientInfo == null || !clientInfo.isCanUseJaldaTo()) {
                return new ArrayList<>();
            } else {
                final CrewType type = CrewTypeManager.getInstance().getJaldaToCrewType(clientInfo);
                filteredItems.add(type);
            }
        } else if (!ArrayUtils.isListEmpty(items)) {
            for (CrewType type: items) {
                if (type != null && !type.isJaldaTo()) {
                    filteredItems.add(type);
                }
            }
        }
        return filteredItems;
    }

    /**
     * Scroll callbacks arrive on the main thread, so the no-argument Handler posts the reset to
     * that thread's looper.
     */
    private RecyclerView.OnScrollListener getOnScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Each idle state posts its own 500 ms reset, and a non-idle state sets the flag
                // at once.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    new Handler().postDelayed(this::onScrollSettled, 500);
                } else {
                    userScrolling = true;
                }
            }

            private void onScrollSettled() {
                userScrolling = false;
            }
        };
    }

    /**
     * Super groups and their members are shown as the parent tab, except JaldaTo, which is
     * highlighted as itself.
     */
    private void updateSelectedCrewType() {
        CrewType currentCrewType = adapter.getCurrentCrewType();
        if (currentCrewType != null
                && !currentCrewType.isJaldaTo()
                && (currentCrewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP || currentCrewType.isInSuperGroup())) {
            currentCrewType = CrewTypeManager.getInstance().getParentCrewType(currentCrewType);
        }
        if (currentCrewType != null) {
            highlightCrewType(currentCrewType);
        }
    }

    /**
     * Matches by name and id and adds the scroll listener lazily. It re-centres only when the user
     * is not scrolling and the list is flagged or has changed; isListChanged may update the
     * adapter's combined-orders flag as a side effect.
     */
    private void highlightCrewType(CrewType target) {
        final List<CrewType> crewTypes = getWorkingList();
        if (crewTypes == null || crewTypes.isEmpty()) {
            return;
        }

        int foundIndex = -1;
        final int totalSize = crewTypes.size();
        for (int i = 0; i<totalSize; i++) {
            CrewType type = crewTypes.get(i);
            if (type != null && type.getName().equals(target.getName()) && type.getCrewTypeId().equals(target.getCrewTypeId())) {
                foundIndex = i;
                break;
            }
        }

        if (!scrollListenerAttached) {
            recyclerView.addOnScrollListener(getOnScrollListener());
            scrollListenerAttached = true;
        }

        if (!userScrolling) {
            if (needToUpdateList || isListChanged(crewTypes)) {
                recyclerView.requestLayout();
                scrollToSelectedPosition();
            }
        }
    }

    public void reloadCrewTypes()
    {
        refreshCrewTypes();
    }

    /**
     * Uses the manager's selected type rather than the adapter's and matches by name only. With no
     * match, the target index equals the list size.
     */
    public void scrollToSelectedCrewType()
    {
        final List<CrewType> crewTypes = getWorkingList();
        CrewType target = CrewTypeManager.getInstance().getSelectedCrewType();
        if (target != null && target.isInSuperGroup()) {
            target = CrewTypeManager.getInstance().getParentCrewType(target);
        }

        if (crewTypes == null || crewTypes.isEmpty() || target == null) {
            return;
        }

        final int itemsCount = crewTypes.size();
        int foundIndex = itemsCount;
        for (int i = 0; i<itemsCount; i++) {
            CrewType crewType = crewTypes.get(i);
            if (crewType != null && crewType.getName().equals(target.getName())) {
                foundIndex = i;
                break;
            }
        }

        if (!userScrolling) {
            recyclerView.smoothScrollToPosition(foundIndex);
        }
    }

    /**
     * Works only for clients allowed to use JaldaTo. The adapter selection is cleared and set
     * directly, then the list is refreshed so the strip reflects it.
     */
    public void selectJaldaTo()
    {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo != null && clientInfo.isCanUseJaldaTo()) {
            final CrewType jaldaTo = CrewTypeManager.getInstance().getJaldaToCrewType(clientInfo);

            adapter.clearSelection();
            adapter.selectCrewType(jaldaTo, false);

            refreshCrewTypes();
        }
    }

    /**
     * Matches the manager's selection by name, then centres it when the view is shown and not
     * being scrolled by the user.
     */
    public void updateSelectionAndLayout()
    {
        final List<CrewType> crewTypes = getWorkingList();
        CrewType target = CrewTypeManager.getInstance().getSelectedCrewType();
        if (target != null && target.isInSuperGroup()) {
                target = CrewTypeManager.getInstance().getParentCrewType(target);
            }

        if (crewTypes == null || crewTypes.isEmpty() || target == null) {
            return;
        }

        int foundIndex = -1;
        final int itemsCount = crewTypes.size();
        for (int i = 0; i<itemsCount; i++) {
            CrewType crewType = crewTypes.get(i);
            if (crewType != null && crewType.getName().equals(target.getName())) {
                foundIndex = i;
                break;
            }
        }

        if (!userScrolling && isShown()) {
            recyclerView.requestLayout();
            scrollToSelectedPosition();
        }

        // This scroll runs regardless of userScrolling and visibility, whenever a target and a
        // non-empty list exist.
        scrollToSelectedPosition();
    }

    /**
     * prevType is the adapter's current type read before any change, and every flag below compares
     * it with the final updatedCrewType.
     */
    private void setSelectedCrewType(CrewType targetType) {
        final CrewType prevType = adapter.getCurrentCrewType();

        CrewType updatedCrewType = targetType;

        // Для вкладок супер групп автоматически выбираем первую группу
        if (!updatedCrewType.isJaldaTo() && (updatedCrewType.isInSuperGroup()
                || !updatedCrewType.isNormalOrBusType())) {
            // Проверяем, не находимся ли мы уже на текущей вкладке
            CrewType currentCrewType = adapter.getCurrentCrewType();
            if (currentCrewType != null && (currentCrewType.isSuperGroup() || currentCrewType.isInSuperGroup()) &&
                    currentCrewType.getSuperGroupName() != null &&
                    currentCrewType.getSuperGroupName().equals(updatedCrewType.getName())) {
                // Если мы уже на текущей вкладке, не меняем выбор
                updatedCrewType = currentCrewType;
            } else {
                // Иначе выбираем первый тариф из вкладки
                List<CrewType> children = CrewTypeManager.getInstance().getChildCrewTypes(updatedCrewType);
                // The children list is used without a null check, so getChildCrewTypes must return
                // a list.
                if (!children.isEmpty()) {
                    CrewType firstChild = children.get(0);
                    if (firstChild != null) {
                        updatedCrewType = firstChild;
                    }
                }
            }
        }

        // Requirement selections are cleared and carried over only when the type really changes by
        // equals.
        if (prevType != null && updatedCrewType != null && !prevType.equals(updatedCrewType)) {
            RequirementsRepository.getInstance().clearSelections();
            RequirementsRepository.getInstance().replaceRequirements(prevType, updatedCrewType);
        }

        if (updatedCrewType != null) {
            // Проверяем, не является ли это переключением между вкладками
            if (updatedCrewType.isSuperGroup() && updatedCrewType.getSuperGroupName() != null && !updatedCrewType.getSuperGroupName().isEmpty() &&
                    prevType != null && prevType.isSuperGroup() && prevType.getSuperGroupName() != null && !prevType.getSuperGroupName().isEmpty() &&
                    !updatedCrewType.getSuperGroupName().equals(prevType.getSuperGroupName())) {
                CrewTypeManager.getInstance().setSelectedCrewType(updatedCrewType);
            } else {
                // Обычный выбор тарифа
                CrewTypeManager.getInstance().setSelectedCrewType(updatedCrewType);
                
                // With routes available, the crew type id doubles as a route id; the matching
                // route becomes selected and its stops are cleared.
                if (RouteRepository.getInstance().isAvailable()) {
                    final Route selectedRoute = RouteRepository.getInstance().getRouteById(updatedCrewType.getCrewTypeId());
                    RouteRepository.getInstance().setSelectedRoute(selectedRoute);
                    RouteRepository.getInstance().clearStops();
                }
            }
        }

        // Reporting is turned on only when the id actually changes; a reselection of the same id
        // leaves it as it is.
        final boolean changed = prevType != null && updatedCrewType != null && !prevType.getCrewTypeId().equals(updatedCrewType.getCrewTypeId());
        if (changed) {
            AnalyticsTracker.getInstance().setCrashReportingEnabled(true);
        }

        // The destinations flag follows the new type on every selection, so leaving JaldaTo turns
        // it off.
        final boolean isJaldaTo = updatedCrewType != null && updatedCrewType.isJaldaTo();
        JaldaToRepository.getInstance().setUseDestinations(isJaldaTo);

        // A recalculation is needed when exactly one of the two types is JaldaTo. For example,
        // JaldaTo → Economy needs a new cost and resets departure to now.
        final boolean isRecalcPriceNeeded = prevType != null && updatedCrewType != null && ((prevType.isJaldaTo() && !updatedCrewType.isJaldaTo())
                || (!prevType.isJaldaTo() && updatedCrewType.isJaldaTo()));
        if (isRecalcPriceNeeded) {
            OrderController.getInstance().setCostRecalculationNeeded(true);
            OrderController.getInstance().getUncreatedOrder().setDepartureTimeNow(true);
            OrderController.getInstance().getUncreatedOrder().setDepartureTime(new Date());

            // Destinations are reset only for a flip between JaldaTo and a no-destination type.
            if (prevType.isJaldaTo() && updatedCrewType.isNoDestinationType() || prevType.isNoDestinationType() && updatedCrewType.isJaldaTo()) {
                OrderController.getInstance().setDestinationsResetNeeded(true);
            }

            // During an active order, auto departure is paused and then re-enabled after 300 ms on
            // the main thread, but only when a listener is set.
            if (hasActiveOrder()) {
                if (listener != null) {
                    listener.setAutoDepartureEnabled(false);

                    disposables.add(io.reactivex.Completable
                            .timer(300, TimeUnit.MILLISECONDS)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn( io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe( this::onDelayedSelectionDone, AppLogger.getInstance()::logException));
                }
            }
        } else if (prevType != null && updatedCrewType != null && (((prevType.isNormalOrBusType()) && (!updatedCrewType.isNormalOrBusType())) || ((!prevType.isNormalOrBusType()) && (updatedCrewType.isNormalOrBusType())))) {
            // Without a JaldaTo flip, a change between normal-or-bus and any other kind still
            // needs a new cost but keeps the departure time.
            OrderController.getInstance().setCostRecalculationNeeded(true);
        }

        // Delivery mode follows the new type on every call; delivery and partner types also drop
        // the track and all destination addresses.
        final boolean isTransportationToAddress = updatedCrewType != null && updatedCrewType.isDeliveryType();
        OrderController.getInstance().setDeliveryMode(isTransportationToAddress);
        if (isTransportationToAddress || updatedCrewType != null && updatedCrewType.isPartnerType()) {
            OrderController.getInstance().clearTrack();
            OrderController.getInstance().getUncreatedOrder().removeAllDestinationAddress();
        }
        if (listener != null) {
            listener.onSelectionChanged();
        }
    }

    /**
     * The items are replaced only when forced or changed, and then the flag clears and the cost
     * snapshot is renewed. A relayout is posted 200 ms later in every case.
     */
    private void applyCrewTypeList(List<CrewType> crewTypes) {
        if (needToUpdateList || isListChanged(crewTypes)) {
            needToUpdateList = false;
            adapter.setItems(crewTypes);
            final OrderPreliminaryInfo orderPreliminaryInfo = OrderController.getInstance().getPreliminaryInfo();
            // A missing preliminary info gives an empty snapshot, so the next comparison treats
            // any later costs as a size change.
            final List<OrderPreliminaryInfo.Cost> costItem = orderPreliminaryInfo != null ? orderPreliminaryInfo.getCostItem() : new ArrayList<>();
            costItems.clear();
            if (costItem != null) {
                costItems.addAll(costItem);
            }
            adapter.notifyDataSetChanged();
        }
        postDelayed(this::requestLayout, 200);
    }

    /**
     * The checks run in order and stop at the first difference: adapter state, size, text form,
     * discount, combined-orders flag, costs, then service cost.
     */
    private boolean isListChanged(List<CrewType> crewTypes) {
        // An enabled adapter or visible placeholders always count as a change, so placeholders get
        // replaced as soon as possible.
        if (adapter.isEnabled() || adapter.arePlaceholdersShown()) {
            return true;
        }

        if (crewTypes == null) {
            crewTypes = new ArrayList<>();
        }

        List<CrewType> currentCrewTypes = adapter.getItems();
        if (currentCrewTypes == null) {
            currentCrewTypes = new ArrayList<>();
        }

        if (currentCrewTypes.size() != crewTypes.size()) {
            return true;
        }

        // The lists are compared through their string forms, ignoring case, so the result depends
        // on how CrewType renders itself.
        if (!currentCrewTypes.toString().equalsIgnoreCase(crewTypes.toString())) {
            return true;
        }

        final double clientInfoDiscount = PaymentManager.getInstance().getPaymentOptions().getDiscount();
        final double adapterDiscount = adapter.getEstimatedCost();
        if (adapterDiscount != clientInfoDiscount) {
            return true;
        }

        final OrderPreliminaryInfo orderPreliminaryInfo = OrderController.getInstance().getPreliminaryInfo();
        final boolean isPrizeEnabled = orderPreliminaryInfo != null && orderPreliminaryInfo.isPrize();
        final boolean isCombinedOrdersAvailable = adapter.isCombinedOrdersAvailable();
        final boolean availableWithRoutes = RouteRepository.getInstance().isAvailable();
        // This branch also writes the new flag into the adapter before reporting the change, and
        // it is skipped when routes are available.
        if (isPrizeEnabled != isCombinedOrdersAvailable && !availableWithRoutes) {
            adapter.setCombinedOrdersAvailable(isPrizeEnabled);
            return true;
        }
        final List<OrderPreliminaryInfo.Cost> costItem = orderPreliminaryInfo != null ? orderPreliminaryInfo.getCostItem() : new ArrayList<>();
        final List<OrderPreliminaryInfo.Cost> currentCostItems = costItems != null ? costItems : new ArrayList<>();
        if (costItem != null && costItem.size() != currentCostItems.size()) {
            return true;
        }

        final int preliminarySize = costItem != null ? costItem.size() : 0;
        // Entries are paired by index, and a pair is compared only when both entries share a crew
        // group id.
        for (int i = 0; i < preliminarySize; i++) {
            final OrderPreliminaryInfo.Cost oldCost = costItem.get(i);
            final OrderPreliminaryInfo.Cost newCost = currentCostItems.get(i);
            if(oldCost != null && newCost != null && oldCost.getCrewGroupId() == newCost.getCrewGroupId()) {
                if(oldCost.getCost() != newCost.getCost() || oldCost.getTariffKind() != newCost.getTariffKind()) {
                    return true;
                }
            }
        }

        // Zero is mapped to -1 on both sides. For example, an auction cost of 0 and a service cost
        // of -1 count as unchanged.
        double auctionCost = PaymentManager.getInstance().getAuctionCost();
        if (auctionCost == 0) {
            auctionCost = -1;
        }
        double clientInfoServiceCost = adapter.getServiceCost();
        if (clientInfoServiceCost == 0) {
            clientInfoServiceCost = -1;
        }

        if (auctionCost != clientInfoServiceCost) {
            return true;
        }

        return false;
    }

    /**
     * A null list empties the adapter directly, bypassing applyCrewTypeList, so needToUpdateList
     * and the cost snapshot keep their values.
     */
    public void refreshCrewTypes() {
        final List<CrewType> crewTypes = getWorkingList();
        if (crewTypes != null) {
            applyCrewTypeList(crewTypes);
        } else {
            adapter.setItems(new ArrayList<>());
            adapter.notifyDataSetChanged();
        }
        updateSelectedCrewType();
        recyclerView.requestLayout();
    }

    public void showPlaceholder() {
        if (placeholder != null) {
            placeholder.setVisibility(View.VISIBLE);
            placeholder.createPulseAnimators();
        }
    }

    public void hidePlaceholder() {
        if (placeholder != null) {
            placeholder.setVisibility(View.GONE);
            placeholder.stopAnimations();
        }
    }

    /**
     * Either the departure-allowed flag or the session flag is enough to count as an active order.
     */
    private boolean hasActiveOrder() {
        boolean isCrewAssigned = OrderController.getInstance().isDepartureAllowed();
        boolean isSessionOk = OrderController.getInstance().isSessionOk();

        return isCrewAssigned || isSessionOk;
    }
}
