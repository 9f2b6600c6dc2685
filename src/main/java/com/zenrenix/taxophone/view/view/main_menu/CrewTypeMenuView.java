/*
 * Shows the crew types of one super group in a vertical list and lets the user pick one, storing
 * the choice in the CrewTypeManager singleton. The super group comes from setSuperGroup or, if
 * that is unset, from the currently selected type. Each attach reloads the list from that group
 * and, 150 ms later, scrolls to the selected entry and reports scroll availability. A click
 * vibrates briefly and selects the item 150 ms later, then notifies the GroupListener. The
 * userScrolling flag, set by the scroll listener, makes onAttached skip reloading while the list
 * is being dragged or is settling.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.CrewListAdapter;
import crewtypes.CrewTypeManager;
import app.widget.OverScrollContainer;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.view.adapters.CustomLayoutManager;

import java.util.ArrayList;
import java.util.List;

import requirements.RequirementsRepository;

public class CrewTypeMenuView extends OverScrollContainer {

    private CrewListAdapter groupsAdapter;
    private RecyclerView groupsList;
    /**
     * True from the first scroll callback during a drag or fling until the list goes idle; while
     * it is set, onAttached does nothing.
     */
    private boolean userScrolling;
    /**
     * Group whose members are listed; while it is null, getUsualGroups yields an empty list.
     */
    private CrewType superGroup;
    private GroupListener listener;
    private Vibrator vibrator;

    public CrewTypeMenuView(Context context) {
        super(context);
        initView();
    }

    private void setupScrollListener() {
        groupsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    userScrolling = false;
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING ||
                        recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {
                    userScrolling = true;
                }

                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);

                // The first flag is true when more content lies below or the list sits at its very
                // top. For example, a list that fits the screen can scroll in neither direction,
                // so it reports (true, false).
                if (listener != null)
                    listener.onScrollAvailabilityChanged(canScrollDown || !canScrollUp, canScrollUp);
            }
        });
    }

    /**
     * Returns the index of the entry whose crew type id equals the selected type's id, skipping
     * null entries. It falls back to 0 when nothing is selected, the list is empty or no id
     * matches.
     */
    private int findSelectedIndex(List<CrewType> crewTypeGroups) {
        int result = 0;
        CrewType selectedType = CrewTypeManager.getInstance().getSelectedType();
        if (selectedType == null || crewTypeGroups == null || crewTypeGroups.isEmpty()) {
            return result;
        }
        int size = crewTypeGroups.size();
        for (int index = 0; index < size; index++) {
            CrewType crewType = crewTypeGroups.get(index);
            if (crewType == null) continue;
            if (crewType.getCrewTypeId().equals(selectedType.getCrewTypeId())) {
                result = index;
                break;
            }
        }
        return result;
    }

    private void initView() {
        // Order matters here: groupsList is looked up in the inflated layout before the adapter,
        // layout manager and scroll listener are attached to it.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_select_crew_type_list_view, this, true);
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        initGroupsList();
        loadSuperGroup();
        setupAdapter();
        setupLayoutManager();
        setupScrollListener();
        applyOverScrollMode(groupsList);
    }

    private void setupAdapter() {
        this.groupsAdapter = new CrewListAdapter(getContext());
        groupsAdapter.setItemClickListener(this::onGroupClicked);
        groupsAdapter.setItemSelectedListener(this::scrollToGroupDelayed);
    }

    private void setupLayoutManager() {
        groupsList.setAdapter(groupsAdapter);
        CustomLayoutManager layoutManager = new CustomLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        groupsList.setLayoutManager(layoutManager);
    }

    /**
     * Fills superGroup only while it is still null, so a group given through setSuperGroup is
     * never replaced here.
     */
    private void loadSuperGroup() {
        if (superGroup == null) {
            CrewType selectedType = CrewTypeManager.getInstance().getSelectedType();
            if (selectedType != null) {
                superGroup = CrewTypeManager.getInstance().getSuperGroup(selectedType);
            }
        }
    }

    private void initGroupsList() {
        this.groupsList = findViewById(R.id.recycler);
    }

    /**
     * A null crew type counts as not different, so selectGroup ignores it.
     */
    private boolean isDifferentType(CrewType crewType) {
        boolean different = false;
        CrewType selectedType = CrewTypeManager.getInstance().getSelectedType();
        if (crewType != null) {
            different = !crewType.equals(selectedType);
        }
        return different;
    }

    /**
     * True only when exactly one of the new type and the currently selected type has a non-empty
     * list of valid requirements. For example, an old type with two requirements and a new type
     * with none gives true, while both having some gives false. It must run before
     * setSelectedType, because it reads the old type from the manager.
     */
    private boolean hasGroupListChange(CrewType newType) {
        boolean result = false;
        CrewType oldType = CrewTypeManager.getInstance().getSelectedType();

        if (newType != null) {
            List<?> newRequirements = RequirementsRepository.getInstance().getValidRequirements(newType);
            List<?> oldRequirements = RequirementsRepository.getInstance().getValidRequirements(oldType);

            if (newRequirements != null && !newRequirements.isEmpty() &&
                    (oldRequirements == null || oldRequirements.isEmpty())) {
                result = true;
            } else if ((newRequirements == null || newRequirements.isEmpty()) &&
                    oldRequirements != null && !oldRequirements.isEmpty()) {
                result = true;
            }
        }

        return result;
    }

    private void selectGroup(int position) {
        List<CrewType> crewTypes = getUsualGroups();

        // Positions past the end of the current group list are ignored.
        if (position <= crewTypes.size() - 1) {
            CrewType crewType = crewTypes.get(position);

            if (crewType != null && isDifferentType(crewType)) {
                boolean needToNotifyGroupTypeChanged = hasGroupListChange(crewType);
                CrewTypeManager.getInstance().setSelectedType(crewType);

                // For a bus type with a listener set, the listener takes over: the adapter is not
                // refreshed, no other callback fires and the list does not scroll.
                if (crewType.isBusType() && listener != null) {
                    listener.onBusTypeSelected();
                    return;
                }

                groupsAdapter.notifyDataSetChanged();

                if (listener != null) {
                    if (needToNotifyGroupTypeChanged) listener.onGroupTypeChanged();
                    listener.onGroupSelected();
                }

                scrollTo(position);
            }
        }
    }

    private void onGroupClicked(int position) {
        if (isAttachedToWindow()) vibrate();

        // Selection runs 150 ms after the click, on a Handler bound to the calling thread's
        // looper.
        new Handler().postDelayed(() -> selectGroup(position), 150);
    }

    private void scrollToGroup(int position) {
        scrollTo(position);
    }

    private void scrollToGroupDelayed(int position) {
        new Handler().postDelayed(() -> scrollToGroup(position), 50);
    }

    private void applyScrolling(List<CrewType> adapterData) {
        int newIndex = findSelectedIndex(adapterData);
        scrollTo(newIndex);
        setScrolling(adapterData);
    }

    /**
     * Smooth-scrolls through the CustomLayoutManager with a fresh RecyclerView.State; it does
     * nothing before a layout manager is set.
     */
    private void scrollTo(int i) {
        CustomLayoutManager layoutManager = ((CustomLayoutManager) groupsList.getLayoutManager());
        if (layoutManager != null) {
            layoutManager.smoothScrollToPosition(groupsList, new RecyclerView.State(), i);
        }
    }

    private List<CrewType> getUsualGroups() {
        return superGroup != null ?
                CrewTypeManager.getInstance().getGroupsOf(superGroup) :
                new ArrayList<>();
    }

    private void vibrate() {
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(15);
        }
    }

    @Override
    protected void onAttached() {
        if (userScrolling) return;
        loadSuperGroup();
        List<CrewType> adapterData = getUsualGroups();
        groupsAdapter.setCrewTypes(adapterData);
        groupsAdapter.notifyDataSetChanged();
        // The deferred scroll and scroll report use the same list that was just handed to the
        // adapter.
        new Handler().postDelayed(() -> applyScrolling(adapterData), 150);
    }

    public boolean handleBackPressed() {
        // Consumes back only when a listener is set and the view is attached; otherwise it returns
        // false so the caller handles it.
        if (listener != null && isAttached()) {
            listener.onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Reports (true, false) when the list is empty, or when the first and last items are both
     * visible so everything fits; in other cases the scroll listener does the reporting.
     */
    private void setScrolling(List<CrewType> crewTypes) {
        if (crewTypes == null || crewTypes.isEmpty()) {
            if (listener != null && isAttachedToWindow())
                listener.onScrollAvailabilityChanged(true, false);

        } else {
            RecyclerView.LayoutManager layoutManager = groupsList.getLayoutManager();

            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                int firstVisible = linearLayoutManager.findFirstVisibleItemPosition();
                int lastVisible = linearLayoutManager.findLastVisibleItemPosition();

                if (firstVisible == 0 && lastVisible == crewTypes.size() - 1) {
                    if (listener != null && isAttachedToWindow())
                        listener.onScrollAvailabilityChanged(true, false);
                }
            }
        }
    }

    public void setListener(GroupListener listener) {
        this.listener = listener;
    }

    public void setSuperGroup(CrewType superGroup) {
        this.superGroup = superGroup;
    }

    public interface GroupListener {
        void onBusTypeSelected();

        void onScrollAvailabilityChanged(boolean canScrollDown, boolean canScrollUp);

        void onBackPressed();

        void onGroupSelected();

        void onGroupTypeChanged();
    }
}
