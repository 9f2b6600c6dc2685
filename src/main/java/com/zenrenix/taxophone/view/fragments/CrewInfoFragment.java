/*
 * Shows the crew attached to one order in a CrewInfoView, keyed only by a numeric order id. Each
 * call to refresh looks the order up again in JaldaToRepository, first among active orders and
 * then in the bundle list. Depending on whether that order has non-empty crew info, refresh either
 * hides the view or shows it and hands it the crew and the listener. The view's subscriptions live
 * in a CompositeDisposable that the fragment owns across views. Only the id is kept in saved
 * state; the order and the listener are not.
 */
package com.zenrenix.taxophone.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.view.fragments.base.BaseFragment;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

import java.util.List;

import io.reactivex.disposables.CompositeDisposable;

import settings2.JaldaToRepository;

public class CrewInfoFragment extends BaseFragment {

    /**
     * Bundle key under which orderId is written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_ORDER_ID = "order_id";

    /**
     * Starts at 0 when the system rebuilds the fragment through the no-argument constructor, and
     * is restored only in onCreate from saved state.
     */
    private long orderId;

    private JaldaToOrder order;

    /**
     * Outlives any single view: onDestroyView empties it and the next view registers into it again
     * through initSubscriptions.
     */
    private final CompositeDisposable crewSelection = new CompositeDisposable();
    private CrewInfoView crewInfoView;
    private CrewInfoView.CrewInfoListener listener;

    @Keep public CrewInfoFragment() {
    }

    /**
     * Loads the order eagerly so the field is set before any view exists; refresh looks it up
     * again once the view is created.
     */
    public static CrewInfoFragment newInstance(long orderId) {
        CrewInfoFragment result = new CrewInfoFragment();
        result.setOrderId(orderId);
        result.loadOrder();

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The current field value is the default, so a bundle without the key leaves orderId
            // unchanged.
            orderId = savedInstanceState.getLong(KEY_ORDER_ID, orderId);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_ORDER_ID, orderId);
    }

    @Override
    public void onDestroyView() {
        // clear() disposes the subscriptions of the view being destroyed but keeps the container
        // usable, which the next onViewCreated relies on.
        crewSelection.clear();
        super.onDestroyView();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_crew_info_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindView(view);
        refresh();
    }

    private void bindView(View view) {
        crewInfoView = view.findViewById(R.id.crew_info);
        // The view subscribes to this fragment's own CompositeDisposable, so every view created for this
        // fragment shares one selection.
        crewInfoView.initSubscriptions(crewSelection);
    }

    private void showView() {
        crewInfoView.setVisibility(View.VISIBLE);
    }

    private void hideCrewInfo() {
        crewInfoView.setVisibility(View.INVISIBLE);
    }

    private void loadOrder() {
        order = findOrder();
    }

    /**
     * Active orders are searched before the bundle list, so an id present in both resolves to the
     * entry from getOrders. Null entries are skipped, ids are compared with ==, and null is
     * returned when nothing matches.
     */
    private JaldaToOrder findOrder() {
        JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();
        List<JaldaToOrder> activeOrders = jaldaToRepository.getOrders();
        if (activeOrders != null) {
            for (JaldaToOrder order : activeOrders) {
                if (order != null && order.getId() == orderId) {
                    return order;
                }
            }
        }

        List<JaldaToOrder> allOrders = jaldaToRepository.getBundleList();
        for (JaldaToOrder order : allOrders) {
            if (order != null && order.getId() == orderId) {
                return order;
            }
        }

        return null;
    }

    /**
     * Only ever makes the view visible. Hiding is done by refresh.
     */
    private void showCrewInfoIfPresent() {
        if (order == null) {
            return;
        }

        if (order.getCrewInfo() == null) {
            return;
        }

        showView();
    }

    private void bindCrewInfo() {
        if (order == null) {
            return;
        }

        CrewInfo crewInfo = order.getCrewInfo();
        if (crewInfo == null) {
            return;
        }

        if (crewInfoView != null) {
            // Crew first, then listener, then onAttached, so the view has both before it is told
            // it is attached.
            crewInfoView.setAvailableCrew(crewInfo);
            crewInfoView.setListener(listener);
            crewInfoView.onAttached();
        }
    }

    /**
     * Only stored here. It reaches the view in bindCrewInfo, so a listener set after a refresh
     * takes effect on the next refresh.
     */
    public void setListener(CrewInfoView.CrewInfoListener listener) {
        this.listener = listener;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    /**
     * Requires crewInfoView to be bound, so call it only after onViewCreated. A missing order,
     * null crew info or empty crew info makes the view INVISIBLE, which keeps its layout space.
     */
    public void refresh() {
        loadOrder();

        if (order == null || order.getCrewInfo() == null) {
            hideCrewInfo();
            return;
        }

        if (order.getCrewInfo().isEmpty()) {
            hideCrewInfo();
            return;
        }

        showCrewInfoIfPresent();
        bindCrewInfo();
    }
}
