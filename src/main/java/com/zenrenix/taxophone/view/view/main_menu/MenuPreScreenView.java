/*
 * Shows a pre-order menu panel with a departure field, a main-screen button, a horizontal list of
 * recent and favorite addresses and a horizontal list of partner crew types. On attach it
 * schedules a delayed departure refresh. When the display type allows destinations, it loads
 * favorites and history together off the main thread, merges them and fills both lists on the main
 * thread. The merged list is cached so that address clicks, which carry only an id, can be
 * resolved back to addresses. User actions and the panel's measured height go to a Listener and
 * are dropped while none is set.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;
import com.zenrenix.taxophone.view.activities.MainActivity;

import app.garlavex.GarlaVexManager;

import auth.AuthProvider;

import adapters.AddressesAdapter;
import adapters.AnimationCallback;

import analytics.AnalyticsTracker;

import app.log.AppLogger;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import app.rx.schedulers.IoScheduler;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import crewtypes.CrewTypeManager;

import app.widget.OverScrollContainer;

public class MenuPreScreenView extends OverScrollContainer {

	/**
	 * Only CAN_USE_DESTINATION makes loadAddresses fetch anything; NOT_USE_DESTINATION or an unset
	 * (null) type skips the load, so it must be set before the view is attached.
	 */
	@Keep
	public enum DisplayType {
		CAN_USE_DESTINATION,

		NOT_USE_DESTINATION
	}

	/**
	 * Every call into this listener is guarded by a null check, so events that arrive before
	 * setListener are lost.
	 */
	public interface Listener {

		void addFavoriteAddress();

		void onAddressSelected(AddressBeforeCreating address, boolean isFavoriteAddress);

		void openDeparture();

		void openMainScreen();

		void openPartnerScreen(CrewType crewType);

		void onHeightMeasured(int height);

		void openPartnerFrame(CrewType crewType);
	}

	private RecyclerView addressesList;
	private AddressesAdapter addressesAdapter;

	private RecyclerView partnersList;
	private AnimationCallback partnersAdapter;

	private CompoundSimpleTextView departureView;
	private ImageButton mainScreenButton;
	private TextView partnersTitle;

	private DisplayType displayType;

	/**
	 * Size of the city-filtered history from the last merge; onAddressClicked compares it with the
	 * provider's history limit.
	 */
	private int historyCount;

	private Listener listener;

	private final CompositeDisposable disposables = new CompositeDisposable();
	/**
	 * Snapshot of the last merged list, used to resolve clicked ids; it is replaced on every
	 * merge.
	 */
	private final List<HistoryAddress> cachedAddresses = new ArrayList<>();

	private void logPartnerFrameOpened(int partnerId) {
		Bundle bundle = new Bundle();
		bundle.putInt("groupId", partnerId);
		AnalyticsTracker.getInstance().logEventWithBundle("on_partner_frame_opened", bundle);
	}

	private void logPartnerScreenOpened(int partnerId) {
		Bundle bundle = new Bundle();
		bundle.putInt("groupId", partnerId);
		AnalyticsTracker.getInstance().logEventWithBundle("on_partner_screen_opened", bundle);
	}

	private void configureDeparture() {
		departureView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
		departureView.setDisplayMode(CompoundSimpleTextView.DisplayMode.PRE_SCREEN);
		departureView.setInteractable(true);
		// Refreshes the departure view 500 ms after attach by calling its onAttached.
		departureView.postDelayed(this::refreshDeparture, 500);
	}

	private Single getSelectCountAllRequest() {
		final CityInfo selectedCity = GarlaVexManager.getInstance().findSelectedCity();

		if (selectedCity != null && selectedCity.getName() != null && !selectedCity.getName().equals("")) {
			return SavedAddressesProvider.getInstance().loadAddressesByTitle(selectedCity.getName());
		}

		return SavedAddressesProvider.getInstance().loadRecentAddresses();
	}

	public MenuPreScreenView(Context context) {
		super(context);

		initView();
	}

	private void setClickListeners() {
		departureView.setOnClickListener(this::onDepartureClicked);
		mainScreenButton.setOnClickListener(this::onMainScreenClicked);
	}

	/**
	 * Linear search of the last merged addresses; returns null if the id was not in that result,
	 * so clicks on stale items do nothing.
	 */
	private AddressBeforeCreating findAddressBeforeCreating(int addressId) {
		for (HistoryAddress cachedAddress : cachedAddresses) {
			if (cachedAddress != null && cachedAddress.getId() == addressId) {
				return new AddressBeforeCreating(cachedAddress);
			}
		}

		return null;
	}

	/**
	 * Searches the crew types currently held by CrewTypeManager; returns null when that list is
	 * absent, empty or has no matching id.
	 */
	private CrewType findCrewType(int CrewTypeId) {
		ListCrewTypes allTypes = CrewTypeManager.getInstance().getCrewTypes();
		List<CrewType> crewTypes = allTypes != null ? allTypes.getCrewTypes() : null;

		if (crewTypes != null && !crewTypes.isEmpty()) {
			for (CrewType crewType : crewTypes) {
				if (crewType != null && crewType.getCrewTypeId() == CrewTypeId) {
					return crewType;
				}
			}
		}

		return null;
	}

    private void initView() {
	    // Attaches the inflated children to this view, so findViews must run after this and before
	    // any setup that touches the found views.
	    LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_pre_screen_view, this, true);

	    findViews();
	    setupMainScreenButton();
	    setClickListeners();
	    setupAddressesList();
	    setupPartnersList();

	    applyOverScrollMode(addressesList);
	    applyOverScrollMode(partnersList);
    }

	public void setDisplayType(DisplayType displayType) {
		this.displayType = displayType;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	private void setupAddressesList() {
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

		addressesList.setLayoutManager(layoutManager);

		addressesAdapter = new AddressesAdapter(getContext());
		addressesAdapter.setOnItemClickListener(this::onAddressClicked);

		addressesList.setAdapter(addressesAdapter);
	}

	private void setupMainScreenButton() {
		mainScreenButton.setImageDrawable(BitmapUtils.createStateSelector(getContext(), R.drawable.ic_attrs_more, R.color.accent, R.color.accent_darken));
	}

	private void setupPartnersList() {
		final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

		partnersList.setLayoutManager(layoutManager);

		partnersAdapter = new AnimationCallback(getContext());
		partnersAdapter.setOnItemClickListener(this::onPartnerClicked);

		partnersList.setAdapter(partnersAdapter);
	}

	@Override
	protected void onAttached() {
		// Schedules the departure refresh and starts the address load; results arrive later
		// through showAddresses.
		configureDeparture();
		loadAddresses();
	}

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Posting defers the layout request until after the current attach pass has finished.
        post(this::requestLayout);
    }

    @Override
    protected void onDetachedFromWindow() {
	    // Clearing, not disposing, the composite on detach keeps it open for later additions, so a
	    // refresh after reattaching delivers its results through it.
	    if (disposables != null && !disposables.isDisposed()) {
            disposables.clear();
        }

	    super.onDetachedFromWindow();
    }

    private void findViews() {
	    departureView = findViewById(R.id.pre_screen_open_departure);
	    mainScreenButton = findViewById(R.id.pre_screen_open_main_screen);
	    addressesList = findViewById(R.id.pre_screen_addresses_list);
	    partnersList = findViewById(R.id.pre_screen_partners_list);
	    partnersTitle = findViewById(R.id.pre_screen_partners_title);

	    addressesList.setHasFixedSize(true);
	    partnersList.setHasFixedSize(true);
    }

	private void onDepartureClicked(View view) {
		if (listener != null) {
			listener.openDeparture();
		}
	}

	private void onMainScreenClicked(View view) {
		if (listener != null) {
			listener.openMainScreen();
		}
	}

	/**
	 * Orders by last trip date ascending, so earlier dates come first; if either date is null the
	 * pair counts as equal and keeps its relative order, since Collections.sort is stable.
	 */
	private static int compareLastTripDates(HistoryAddress address, HistoryAddress anotherAddress) {
		Date lastTripDate = address.getLastTripDate();
		Date anotherLastTripDate = anotherAddress.getLastTripDate();

		return (lastTripDate == null || anotherLastTripDate == null) ? 0 : lastTripDate.compareTo(anotherLastTripDate);
	}

	private void onAddressClicked(int addressId) {
		if (listener != null) {
			// An id of -1 is the add-favorite item, not a real address.
			if (addressId == -1) {
				if (historyCount < SavedAddressesProvider.getInstance().getHistoryLimit()) {
					listener.addFavoriteAddress();

				} else {
					((MainActivity)getContext()).showErrorMessage(R.string.favorite_addr_activity_limit_reached_error_msg);
				}

			} else {
				AddressBeforeCreating addressBeforeCreating = findAddressBeforeCreating(addressId);

				if (addressBeforeCreating != null) {
					listener.onAddressSelected(addressBeforeCreating, addressBeforeCreating.isFavorite());
				}
			}
		}
	}

	private void onPartnerClicked(int partnerId) {
		CrewType crewType = findCrewType(partnerId);

		// Only PARTNER and FRAME_PARTNER groups react; any other value, a missing group or a
		// missing listener ignores the click.
		if (crewType != null && listener != null && crewType.getCrewGroupProperties() != null) {
			if (crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.PARTNER) {
				// The crew type is stored as selected before the listener opens the screen.
				CrewTypeManager.getInstance().setSelectedCrewType(crewType);

				listener.openPartnerScreen(crewType);

				logPartnerScreenOpened(crewType.getCrewTypeId());
				AnalyticsTracker.getInstance().logSpeedValue(crewType.getCrewTypeId());

			} else if (crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.FRAME_PARTNER) {
				CrewTypeManager.getInstance().setSelectedCrewType(crewType);

				AnalyticsTracker.getInstance().logRating(crewType.getCrewTypeId());
				listener.openPartnerFrame(crewType);

				logPartnerFrameOpened(crewType.getCrewTypeId());
			}
		}
	}

	private void refreshDeparture() {
		departureView.onAttached();
	}

	private Comparator<HistoryAddress> getAddressesComparator() {
		return (address, anotherAddress) -> compareLastTripDates(address, anotherAddress);
	}

	/**
	 * Builds the displayed list as city-filtered history sorted by trip date, followed by at most
	 * the first five favorites; for example, 3 history entries and 8 favorites give 3 + 5 = 8
	 * items and historyCount 3.
	 */
	private List mergeAddresses(final SavedAddressesProvider provider, final List favorites,
			final List history) {
		List<HistoryAddress> addresses = new ArrayList<>();

		final List<HistoryAddress> filteredHistory = provider.filterAddressesByCity(history, GarlaVexManager.getInstance().findSelectedCity());
		Collections.sort(filteredHistory, getAddressesComparator());

		// Records the count before favorites are appended, so only history counts against the
		// limit.
		historyCount = filteredHistory.size();

		if (!filteredHistory.isEmpty()) {
			addresses.addAll(filteredHistory);
		}

		if (favorites != null && !favorites.isEmpty()) {
			addresses.addAll(favorites.subList(0, Math.min(5, favorites.size())));
		}

		// Replaced even when the merge is empty, so old ids stop resolving.
		cachedAddresses.clear();
		cachedAddresses.addAll(addresses);

		return addresses;
	}

	private void loadAddresses() {
		if (displayType == DisplayType.CAN_USE_DESTINATION) {
			final SavedAddressesProvider provider = SavedAddressesProvider.getInstance();

			// Zip waits for both favorites and history before merging; if either fails, the error
			// is logged and no lists are shown.
			final Single<List<HistoryAddress>> request = Single
					.zip(
							provider.loadFilteredFavorites(),
							provider.loadFilteredHistory(),
							(favorites, history) -> mergeAddresses(provider, (List) favorites, (List) history)
					)
					.subscribeOn(IoScheduler.io())
					.observeOn(AndroidSchedulers.mainThread());

			// Results are observed on the main thread because showAddresses touches views.
			final Disposable disposable = request.subscribe(this::showAddresses, AppLogger.getInstance()::logException);

			disposables.add(disposable);
		}
	}


	private void setAddresses(List<HistoryAddress> addresses) {
		// Addresses are shown only for a non-empty list while AuthProvider holds a token;
		// otherwise the list is emptied and hidden.
		if (addresses != null && !addresses.isEmpty() && AuthProvider.getInstance().hasToken()) {
			addressesAdapter.setItems(addressesAdapter.prepareItems(addresses));
			addressesAdapter.notifyDataSetChanged();

			addressesList.setVisibility(VISIBLE);

			final AddressesAdapter.DiffCallback diffCallback = new AddressesAdapter.DiffCallback(
					addressesAdapter.prepareItems(addresses),
					addressesAdapter.getItems()
			);

			final DiffUtil.DiffResult result = DiffUtil.calculateDiff(diffCallback);
			result.dispatchUpdatesTo(addressesAdapter);
		} else {
			addressesAdapter.setItems(new ArrayList<>());
			addressesAdapter.notifyDataSetChanged();

			addressesList.setVisibility(GONE);
		}
	}

	private void showAddresses(List<HistoryAddress> addresses) {
		setAddresses(addresses);
		ListCrewTypes allTypes = CrewTypeManager.getInstance().getCrewTypes();
		// Partners are refreshed from CrewTypeManager each time addresses arrive, so both lists
		// update together.
		setPartners(allTypes != null ? allTypes.getCrewTypes() : null);

		notifyHeightWhenLaidOut();
	}

	private void setPartners(List<CrewType> types) {
		// An empty or null list hides both the title and the list instead of showing an empty row.
		if (types != null && !types.isEmpty()) {
			partnersTitle.setText(R.string.pre_screen_partners_title);
			partnersTitle.setVisibility(VISIBLE);
			partnersList.setVisibility(VISIBLE);

			final List<CrewType> oldItems = partnersAdapter.getItems();
			partnersAdapter.setItems(types);

			// The diff runs against the items the adapter held before they were replaced.
			final DiffUtil.DiffResult result = DiffUtil.calculateDiff(
					new AnimationCallback.DiffCallback(types, oldItems));
			result.dispatchUpdatesTo(partnersAdapter);

		} else {
			partnersTitle.setText(null);
			partnersTitle.setVisibility(GONE);
			partnersList.setVisibility(GONE);

			partnersAdapter.setItems(new ArrayList<>());
			partnersAdapter.notifyDataSetChanged();
		}
	}

	private void notifyHeightWhenLaidOut() {
		// Reports the panel's height after the next layout pass has applied the new list contents.
		addressesList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				final int measuredHeight;

				// Removing itself first makes this a one-shot listener, so each showAddresses call
				// reports the height only once.
				addressesList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				measuredHeight = ViewAnimationUtils.measureHeight(MenuPreScreenView.this);

				if (listener != null) {
					listener.onHeightMeasured(measuredHeight);
				}
			}
		});
	}

}
