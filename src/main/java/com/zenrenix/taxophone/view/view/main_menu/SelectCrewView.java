/*
 * Shows a tabbed list of crews for the main menu and reports which crew the user picks. Attaching
 * runs reloadCrews, which reads crews from SettingsStore and selects the nearest tab. Choosing a
 * tab runs filterCrews, which sorts or narrows the shared crews field. updateList then narrows
 * that list again by the selected crew type before handing it to the adapter. Row clicks, back
 * presses and scroll limits all go out through CrewSelectionListener, and clicks are ignored until
 * a load has set selectable.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimations2;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;

import java.util.ArrayList;
import java.util.List;

import analytics.AnalyticsTracker;
import app.chat.ChatAdapter;
import app.chat.CrewInfoAdapter;
import crewtypes.CrewTypeManager;
import app.crews.SettingsStore;
import app.widget.OverScrollContainer;

public class SelectCrewView extends OverScrollContainer {

	private TabLayout tabLayout;

	private TextView emptyText;

	private RecyclerView recyclerView;

	private CrewInfoAdapter adapter;

	private ProgressBar progressBar;

	/**
	 * Crews for the current tab before the crew-type filter is applied; null or empty means the
	 * empty text is shown.
	 */
	private List<CrewInfo> crews;

	/**
	 * Gate for row clicks; reloadCrews always sets it, while filterCrews sets it only when its tab
	 * has crews.
	 */
	private boolean selectable;

	/**
	 * Tab constant applied last, reused by refresh; it starts at 0 until a tab is applied.
	 */
	private int selectedTab;

	private CrewSelectionListener listener;

	public SelectCrewView(Context context) {
		super(context);
		init();
	}

	/**
	 * Releases the adapter's cached photos before the view leaves the window.
	 */
	@Override
	protected void onDetachedFromWindow() {
		if (adapter != null) {
			adapter.clearPhotoCache();
		}
		super.onDetachedFromWindow();
	}

	public void setListener(CrewSelectionListener listener) {
		this.listener = listener;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	/**
	 * Views must be found before the adapter is attached to the recycler. Tabs are added before
	 * the tab listener exists, so adding them cannot trigger filterCrews.
	 */
	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_select_crew_list_view, this, true);
		findViews();
		createAdapter();
		setupRecycler();
		addTabs();
		setTabListener();
		addItemDecoration();
		addScrollListener();
	}

	private void createAdapter() {
		adapter = new CrewInfoAdapter(getContext());
		adapter.setItemClickListener(this::onCrewClicked);
	}

	private void findViews() {
		tabLayout = findViewById(R.id.tab_layout_view);
		emptyText = findViewById(R.id.available_crews_no_available_crews);
		recyclerView = findViewById(R.id.available_crews_recycler_view);
		progressBar = findViewById(R.id.load_progress);
	}

	private void setupRecycler() {
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Reads the crew at the clicked position from the adapter's list, passes it to the listener
	 * and logs an analytics event. Nothing happens when clicks are disabled or no listener is set.
	 */
	private void onCrewClicked(int layoutPosition) {
		if (!selectable) {
			return;
		}
		if (listener != null) {
			List<CrewInfo> crews = adapter.getCrews();
			// The bound check rejects negative positions and any position at or past the size.
			if (crews == null ||
					layoutPosition < 0 ||
					layoutPosition >= crews.size() ||
					crews.isEmpty()) {
				return;
			}
			CrewInfo crew = crews.get(layoutPosition);
			if (crew != null) {
				listener.onCrewSelected(crew);
				AnalyticsTracker.getInstance().logEvent("on_main_crew_select_from_list", new Bundle());
			}
		}
	}

	private void addScrollListener() {
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				boolean shouldScrollDown = recyclerView.canScrollVertically(1);
				boolean shouldScrollUp = recyclerView.canScrollVertically(-1);
				if (listener != null) {
					// A list that cannot scroll in either direction is reported as scrollable
					listener.onScrollStateChanged(shouldScrollDown || shouldScrollUp ? shouldScrollDown : true, shouldScrollUp);
				}
			}
		});
	}

	/**
	 * Nearest is always added first, and most-rated and favorite follow only when SettingsStore
	 * enables them, so there are one to three tabs. Each tab's tag is its OrderContentView
	 * constant, which filterCrews later matches.
	 */
	private void addTabs() {
		TabLayout.Tab tab = tabLayout.newTab();
		tab.setText(R.string.select_crew_view_tab_nearest);
		tab.setTag(OrderContentView.TAB_NEAREST);
		tabLayout.addTab(tab);
		if (SettingsStore.getInstance().isMostRatedTabEnabled()) {
			tab = tabLayout.newTab();
			tab.setText(R.string.select_crew_view_tab_most_rated);
			tab.setTag(OrderContentView.TAB_MOST_RATED);
			tabLayout.addTab(tab);
		}
		if (SettingsStore.getInstance().isFavoriteTabEnabled()) {
			tab = tabLayout.newTab();
			tab.setText(R.string.select_crew_view_tab_favorite);
			tab.setTag(OrderContentView.TAB_FAVOURITE);
			tabLayout.addTab(tab);
		}
	}

	private void setTabListener() {
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// The tag was set from a tab constant, so its text equals String.valueOf of that
				// constant, the form filterCrews compares against; a tab without a tag gives null
				// and is ignored.
				String tagId = tab.getTag() != null ? tab.getTag().toString() : null;
				filterCrews(tagId);
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});
	}

	/**
	 * True only when the crew type list holds exactly one entry and that entry is hidden; a
	 * missing or empty list gives false.
	 */
	private boolean isOnlyHiddenCrewType() {
		ListCrewTypes list = CrewTypeManager.getInstance().getListCrewTypes();
		if (list == null) return false;

		List<CrewType> types = list.getCrewTypes();
		if (types == null || types.isEmpty()) return false;

		if (types.size() != 1) return false;

		CrewType type = types.get(0);

		return type != null && type.isHidden();
	}


	/**
	 * Returns the list unchanged when there are no crews, no selected type, or the selected type
	 * is a FakeCrewType. Otherwise it keeps non-null crews whose group id equals the selected type
	 * id: group ids 1, 3, 3 with selected type 3 keep two crews. When the only known type is
	 * hidden, every non-null crew is kept instead.
	 */
	private List<CrewInfo> getFilteredCrews() {
		if (crews == null) return crews;

		CrewType selectedType = CrewTypeManager.getInstance().getSelectedCrewType();

		if (selectedType == null) return crews;

		if (selectedType instanceof FakeCrewType) {
			return crews;
		}

		List<CrewInfo> filteredCrews = new ArrayList<>();

		boolean onlyHiddenTypeInList = isOnlyHiddenCrewType();

		for (CrewInfo crew : crews) {
			if (crew == null) continue;

			if (onlyHiddenTypeInList || crew.getCrewGroupId() == selectedType.getCrewTypeId()) {
				filteredCrews.add(crew);
			}
		}

		return filteredCrews;
	}

	/**
	 * Builds the tab's crews from a fresh SettingsStore read. Nearest uses the read as is,
	 * most-rated sorts it by rating, and favorite keeps only favorites. A tag that matches no
	 * constant leaves crews and selectedTab as they were but still redraws. The progress bar is
	 * hidden and a swipe event is logged in every case.
	 */
	private void filterCrews(String tagId) {
		if (tagId != null) {
			List<CrewInfo> crews = SettingsStore.getInstance().getCrews();
			if (tagId.equals(String.valueOf(OrderContentView.TAB_NEAREST))) {
				this.crews = crews;
				selectedTab = OrderContentView.TAB_NEAREST;
			} else if (tagId.equals(String.valueOf(OrderContentView.TAB_MOST_RATED))) {
				this.crews = SettingsStore.getInstance().sortByRating(crews);
				selectedTab = OrderContentView.TAB_MOST_RATED;
			} else if (tagId.equals(String.valueOf(OrderContentView.TAB_FAVOURITE))) {
				this.crews = SettingsStore.getInstance().filterFavorites(crews);
				selectedTab = OrderContentView.TAB_FAVOURITE;
			}
			progressBar.setVisibility(View.GONE);
			if (this.crews == null || this.crews.isEmpty()) {
				showNoCrews();
			} else {
				updateList();
				selectable = true;
			}
			AnalyticsTracker.getInstance().logEvent("on_main_crew_swipe", new Bundle());
		}
	}

	/**
	 * Spaces the rows with a decoration built from the small margin and base margin dimensions.
	 */
	private void addItemDecoration() {
		int space = (int) getResources().getDimension(R.dimen.small_margin);
		int baseMargin = (int) getResources().getDimension(R.dimen.octa_1_margin);
		ChatAdapter.SpacingDecoration verticalItemDecoration =
				new ChatAdapter.SpacingDecoration(baseMargin, space);
		recyclerView.addItemDecoration(verticalItemDecoration);
	}

	/**
	 * Returns true when the back press was handed to the listener, so the caller should not handle
	 * it too; a detached view or one without a listener leaves it to the caller.
	 */
	public boolean handleBack() {
		if (listener != null && isAttached()) {
			listener.onClose();
			return true;
		} else return false;
	}

	@Override
	protected void onAttached() {
		reloadCrews();
	}

	/**
	 * Selecting the nearest tab can run filterCrews through the tab listener. The list is also
	 * drawn here, so the view is still filled when that tab was already selected.
	 */
	public void reloadCrews() {
		progressBar.setVisibility(View.GONE);
		this.crews = SettingsStore.getInstance().getCrews();
		TabLayout.Tab nearestTab = tabLayout.getTabAt(OrderContentView.TAB_NEAREST);
		if (nearestTab != null) {
			nearestTab.select();
			if (this.crews == null || this.crews.isEmpty()) {
				showNoCrews();
			} else {
				updateList();
				selectedTab = OrderContentView.TAB_NEAREST;
			}
		}
		selectable = true;
		// Each reload starts at the top of the list.
		recyclerView.scrollToPosition(0);
	}

	private void showNoCrews() {
		emptyText.setText(R.string.available_crews_no_available_crews);
		recyclerView.setVisibility(View.GONE);
		ViewAnimations2.setVisibilityAnimatedGone(emptyText, true, null);
	}

	/**
	 * Alpha is reset to 1 because showLoading dims the list to half. An empty filter result clears
	 * the adapter and shows the empty text, even when the unfiltered crews were not empty.
	 */
	private void updateList() {
		List<CrewInfo> filteredCrews = getFilteredCrews();
		if (filteredCrews == null || filteredCrews.isEmpty()) {
			adapter.setCrews(new ArrayList<>());
			recyclerView.setAlpha(0);
			recyclerView.setVisibility(View.GONE);
			showNoCrews();
		} else {
			recyclerView.setAlpha(1);
			adapter.setCrews(filteredCrews);
			emptyText.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Re-reads crews for the tab applied last; does nothing while detached.
	 */
	public void refresh() {
		if (isAttached()) {
			filterCrews(String.valueOf(selectedTab));
		}
	}

	/**
	 * Dims the list and shows the spinner while data loads; filterCrews and reloadCrews hide the
	 * spinner again. The empty text gets the opposite flag from the one showNoCrews passes.
	 */
	public void showLoading() {
		if (isAttached()) {
			recyclerView.setAlpha(0.5f);
			progressBar.setVisibility(View.VISIBLE);
			ViewAnimations2.setVisibilityAnimatedGone(emptyText, false, null);
		}
	}

	public interface CrewSelectionListener {
		void onCrewSelected(CrewInfo crew);

		void onClose();

		/**
		 * scrollable reports whether the list can still scroll down, or true when it cannot scroll
		 * at all; canScrollUp reports whether it can scroll up.
		 */
		void onScrollStateChanged(boolean scrollable, boolean canScrollUp);
	}
}
