/*
 * Fills a list of crews for one tab of the crew picker and lets the user pick one. The tab type
 * decides whether SettingsStore supplies nearest, rated or favorite crews. If choosing a crew is
 * not allowed, or the type matches none of these, the list is empty. reloadView loads the crews
 * and either fills the adapter or shows an empty message, and it tells the listener when loading
 * starts and when the list is updated. A tap stores the crew in OrderController, turns the
 * settings filter on, notifies the listener and logs analytics events. The scroll listener reports
 * to the listener whether the list can scroll down and up.
 */
package com.zenrenix.taxophone.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.view.fragments.base.BaseFragment;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewPagerView;

import java.util.ArrayList;
import java.util.List;

import app.chat.ChatAdapter;

import app.chat.CrewInfoAdapter;

import app.crews.SettingsStore;

import app.ui.recyclerdecor.BaseListAdapter;

import app.order.OrderController;

import analytics.AnalyticsTracker;

public class CrewListFragment extends BaseFragment {

    /**
     * onLoadingStarted and onListUpdated bracket every reloadView. onCrewChosen fires after the
     * crew is stored but before the analytics events are logged.
     */
    public interface CrewListListener {
        void onLoadingStarted();
        void onListUpdated();
        void onCrewChosen();
        void onScrollPositionChanged(boolean isVisibleFullScreen, boolean isAtTheTop);
    }

    private View whiteBackground;
    private RecyclerView recyclerView;
    private CrewInfoAdapter adapter;
    private SelectCrewPagerView.FragmentType fragmentType;
    private CrewListListener listener;
    private TextView emptyMessage;
    /**
     * False for the duration of reloadView; onCrewSelected ignores taps while it is false.
     */
    private boolean isReady;
    /**
     * Raw list filled by loadCrews from SettingsStore. onCrewSelected casts the chosen item to
     * CrewInfo.
     */
    private final List crews = new ArrayList<>();

    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dX, int dY) {
                super.onScrolled(recyclerView, dX, dY);

                // Example: at the top of a long list, down is true and up is false, so the
                // listener gets (true, false). At the bottom it gets (false, true).
                boolean canScrollVertically = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);

                if (listener != null) {
                    // a list that cannot scroll either way counts as fully visible
                    listener.onScrollPositionChanged(canScrollVertically || canScrollUp ? canScrollVertically : true, canScrollUp);
                }
            }
        });
    }

    /**
     * Type and listener live only in fields, not in arguments. After a no-argument construction
     * fragmentType is null, loadCrews takes its final else branch, and the list is empty.
     */
    public static CrewListFragment newInstance(SelectCrewPagerView.FragmentType type, CrewListListener listener) {
        CrewListFragment fragment = new CrewListFragment();

        fragment.fragmentType = type;
        fragment.listener = listener;

        return fragment;
    }

    @Keep public CrewListFragment() {
    }

    private BaseListAdapter.ItemClickListener createClickListener() {
        return this::onCrewSelected;
    }

    private void createAdapter() {
        adapter = new CrewInfoAdapter(getContext());
        adapter.setItemClickListener(createClickListener());
    }

    private void setupRecycler() {
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // Keeps no recycled holders of view type 0 in the pool, so each such item gets a newly
            // created holder instead of a reused one.
            recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);

            if (adapter != null) {
                recyclerView.setAdapter(adapter);
            }
        }
    }

    private void bindViews(View view) {
        recyclerView = view.findViewById(R.id.available_crews_recycler_view);
        emptyMessage = view.findViewById(R.id.no_available_crews_message);
        whiteBackground = view.findViewById(R.id.white_background);
    }

    /**
     * i is the adapter position. Taps made during a reload, or that point past the current list,
     * are dropped. The crew is stored before the listener and analytics calls run.
     */
    private void onCrewSelected(int i) {
        if (isReady && i < crews.size()) {
            SettingsStore.getInstance().setFilterActive(true);
            OrderController.getInstance().setSelectedCrew((CrewInfo) crews.get(i));
            if (listener != null) {
                listener.onCrewChosen();
            }
            finishSelection();
        }
    }

    private void logCrewSelectEvent() {
        AnalyticsTracker.getInstance().logEventWithBundle("on_crew_select_from_list", new Bundle());
    }

    private void updateView() {
        if (!crews.isEmpty()) {
            updateAdapter();
        } else {
            showNoCrews();
        }
    }

    private void finishSelection() {
        AnalyticsTracker.getInstance().logTariffChangeEvent();
        logCrewSelectEvent();
    }

    private void addItemDecoration() {
        // getDimension returns pixels as a float and the cast truncates it, e.g. 12.75 becomes 12.
        // The same value is passed for both spacings.
        int spacingPx = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.pre_screen_add_favorite_start_padding);
        ChatAdapter.SpacingDecoration spacingDecoration = new ChatAdapter.SpacingDecoration(spacingPx, spacingPx);
        recyclerView.addItemDecoration(spacingDecoration);
    }

    private void updateAdapter() {
        if (emptyMessage != null) {
            emptyMessage.setVisibility(View.GONE);
        }
        if (adapter != null) {
            adapter.setCrews(crews);
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void showNoCrews() {
        if (recyclerView != null) {
            adapter.setCrews(new ArrayList<>());
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.GONE);
        }
        if (emptyMessage != null) {
            emptyMessage.setText(R.string.available_crews_no_available_crews);
            emptyMessage.setVisibility(View.VISIBLE);
        }
    }

    private void loadCrews() {
        // Cleared first so that repeated reloads replace the list rather than append to it.
        crews.clear();

        OrderController.getInstance();
        SettingsStore settings = SettingsStore.getInstance();
        // If crew choice is not allowed, the list stays empty, so the "no crews" message is shown.
        if (settings.isChooseCrewAllowed()) {
            List rawCrews;
            if (fragmentType == SelectCrewPagerView.FragmentType.NEAREST) {
                rawCrews = settings.getCrewsSortedByDistance();
            } else if (fragmentType == SelectCrewPagerView.FragmentType.FEATURED) {
                rawCrews = settings.getRatedCrews();
            } else if (fragmentType == SelectCrewPagerView.FragmentType.FAVORITE) {
                rawCrews = settings.getFavoriteCrews();
            } else {
                rawCrews = null;
            }

            // A null list from the store is treated as an empty one, so addAll below never
            // receives null.
            if (rawCrews == null)
                rawCrews = new ArrayList<>();

            crews.addAll(rawCrews);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created once per fragment instance and outlives its views.
        // clearPhotoCache and getItemHeight depend on onCreate having run.
        createAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_crew_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);

        // Needs bindViews first because reloadView touches whiteBackground. The adapter already
        // holds the crews when setupRecycler attaches it.
        reloadView();
        setupRecycler();
        addItemDecoration();
        setupScrollListener();
    }

    public void clearPhotoCache() {
        adapter.clearPhotoCache();
    }

    public int getItemHeight() {
        return adapter.getItemHeight();
    }

    /**
     * Public, but it needs the views bound, so call it only after onViewCreated. Listener
     * callbacks and the isReady flag wrap the synchronous load and update.
     */
    public void reloadView() {
        isReady = false;
        whiteBackground.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onLoadingStarted();
        }

        loadCrews();
        updateView();

        if (listener != null) {
            listener.onListUpdated();
        }

        whiteBackground.setVisibility(View.GONE);
        isReady = true;
    }
}
