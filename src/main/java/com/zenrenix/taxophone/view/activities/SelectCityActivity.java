/*
 * Lets the user pick a city, either by tapping a list or from the device location, and then moves
 * the app on. The static start methods set a class-wide initialSetupMode flag that decides what a
 * choice leads to. In setup mode the city is saved and the app restarts through InitialActivity.
 * Otherwise a point for the city is reverse-geocoded off the main thread, and the first
 * suggestion, or a coordinates-only address, is turned into JSON with a city name and passed to
 * restartApp. A city with several vtms goes to SelectVtmActivity instead. After a choice, launcher
 * shortcuts are rebuilt from named history addresses of the selected city, and Rx subscriptions
 * are collected so onDestroy can dispose them.
 */
package com.zenrenix.taxophone.view.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import app.garlavex.GarlaVexManager;
import app.startup.SessionDataLoader;
import app.chat.CityAdapter;
import app.log.AppLogger;
import io.reactivex.Single;
import app.order.OrderController;
import app.favorite.ShortcutBuilders;
import app.favorite.PlaceholderHelpers;
import app.geo.GeoUtils;
import polygon.Polygon2;
import app.city.LocationState;
import app.map.MapSettings;
import app.search2.AddressSearchManager;
import addressmap.MarkerIconFactory;
import address.model.ButtonStyle;
import analytics.AnalyticsTracker;
import app.analytics2.AnalyticsScreens;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import settings2.JaldaToRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class SelectCityActivity extends BaseActivity {
    private CityAdapter cityAdapter;
    private TextView manualSelectionTitle;
    private RecyclerView cityRecycler;
    private TopBarView topBar;
    /**
     * Raw CityInfo list in the same order as the adapter. selectCityAt indexes it by the clicked
     * position, so refreshCityList replaces it together with the adapter data.
     */
    private List cities;
    /**
     * Static so the start methods can set it before the activity exists. It keeps its value across
     * instances until the next start call.
     */
    private static boolean initialSetupMode = false;
    private final boolean wasSet = false;
    private View workInProgressBackground;
    private ProgressBar progressBar;
    /**
     * Holds the address-lookup and shortcut-loading subscriptions. onDestroy disposes it and sets
     * it to null.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_city);
        // Views are bound first because every later step uses topBar, the recycler or the progress
        // views.
        bindViews();
        setManualHintText();
        setupTopBar();
        // The adapter must exist before refreshCityList hands it data.
        setupCityList();
        refreshCityList();
        // Location-based selection starts only when both fine and coarse location are granted.
        // Otherwise the user picks from the list.
        if (isLocationPermissionMissing()) {
            return;
        }
        requestLocationToSelectCity();
    }

    private void setupTopBar() {
        topBar.setBackgroundType(ButtonStyle.WHITE);
        topBar.setBackBackgroundType(ButtonStyle.WHITE);
        topBar.applyTitleStyle();
        topBar.setShouldShowTitle(true);
        // setupTopBarTitle runs on the next line and overrides it with CENTER_HORIZONTAL.
        topBar.setTitleGravity(Gravity.START);
        setupTopBarTitle();
        // Only change mode (startForChange turns city mode on) shows a working back button. The
        // setup paths hide it, so the user has to pick a city.
        boolean cityModeEnabled = GarlaVexManager.getInstance().isCityModeEnabled();
        if (cityModeEnabled) {
            topBar.setBackButtonState(true, false);
            topBar.setClickListener(this::onBackClick);
        } else {
            topBar.setBackButtonState(false, false);
        }
        topBar.onAttached();
    }

    /**
     * Always ends in restartApp with a JSON address that carries a city. The city name comes from
     * the suggestion itself if it is non-empty, else from the given city's name, else from the
     * currently selected city's name, else it is an empty string.
     */
    private void returnAddressWithCity(SuggestedAddress suggestedAddress, CityInfo cityInfo) {
        String extra;
        if (suggestedAddress.getCity() != null && !suggestedAddress.getCity().isEmpty()) {
            AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(suggestedAddress);
            Gson gson = new Gson();
            extra = gson.toJson(addressBeforeCreating);
            // The suggestion already names a city, so it is serialized as is and the fallbacks
            // below are skipped.
            restartApp(extra);
            return;
        }
        if (cityInfo != null && cityInfo.getName() != null && !cityInfo.getName().isEmpty()) {
            AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(suggestedAddress);
            addressBeforeCreating.setCity(cityInfo.getName());
            Gson gson = new Gson();
            extra = gson.toJson(addressBeforeCreating);
        } else {
            CityInfo currentCity = GarlaVexManager.getInstance().findSelectedCity();
            AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(suggestedAddress);
            String safeCity = currentCity != null ? currentCity.getName() : "";
            addressBeforeCreating.setCity(safeCity);
            Gson gson = new Gson();
            extra = gson.toJson(addressBeforeCreating);
        }
        restartApp(extra);
    }

    private void hideProgress() {
        workInProgressBackground.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    private void setupCityList() {
        cityAdapter = new CityAdapter(this);
        GarlaVexManager vtmManager = GarlaVexManager.getInstance();
        // Maps the clicked adapter position back into cities, then lets the vtm manager sync that
        // city before it is applied.
        cityAdapter.setItemClickListener(position -> selectCityAt(vtmManager, position));
        cityRecycler.setLayoutManager(new LinearLayoutManager(this));
        cityRecycler.setAdapter(cityAdapter);
    }

    private void bindViews() {
        cityRecycler = findViewById(R.id.select_city_recycler);
        manualSelectionTitle = findViewById(R.id.select_city_activity_manual_selection_title);
        topBar = findViewById(R.id.select_city_activity_top_bar);
        workInProgressBackground = findViewById(R.id.work_in_progress_background);
        progressBar = findViewById(R.id.work_in_progress_progress);
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    private void selectCityAt(GarlaVexManager vtmManager, int position) {
        CityInfo uiSelectedCity = (CityInfo) cities.get(position);
        CityInfo vtmSelectedCity = vtmManager.syncCityWithVtm(uiSelectedCity);
        applyCitySelection(vtmSelectedCity);
    }

    private void selectCityAfterConfirm(CityInfo cityInfo) {
        navigateAfterCitySelection(cityInfo);
    }

    /**
     * Success path of the reverse geocode. It takes the first suggestion, or, when the list is
     * null or empty, a placeholder labeled with the coordinates-only string that carries the
     * looked-up position.
     */
    private void onSuggestedAddressesLoaded(GeoPosition position, CityInfo selectedCity, List suggestedList) {
        hideProgress();
        SuggestedAddress firstSuggestion = null;
        if (suggestedList != null && !suggestedList.isEmpty()) {
            firstSuggestion = (SuggestedAddress) suggestedList.get(0);
        }
        SuggestedAddress addressToReturn = firstSuggestion;
        if (addressToReturn == null) {
            TaxophoneApplication app = TaxophoneApplication.getApplication();
            String label = app.getString(R.string.address_view_only_coordinates);
            SuggestedAddress coordinatesAddress = new SuggestedAddress(label);
            coordinatesAddress.setLatitude(position.getLatitude());
            coordinatesAddress.setLongitude(position.getLongitude());
            addressToReturn = coordinatesAddress;
        }
        returnAddressWithCity(addressToReturn, selectedCity);
    }

    /**
     * Failure path. It still returns a coordinates-only address so the flow goes on as with an
     * empty result, then hides the progress and logs the error.
     */
    private void onAddressLookupError(GeoPosition position, CityInfo selectedCity, Throwable throwable) {
        TaxophoneApplication app = TaxophoneApplication.getApplication();
        String label = app.getString(R.string.address_view_only_coordinates);
        SuggestedAddress coordinatesAddress = new SuggestedAddress(label);
        coordinatesAddress.setLatitude(position.getLatitude());
        coordinatesAddress.setLongitude(position.getLongitude());
        returnAddressWithCity(coordinatesAddress, selectedCity);
        hideProgress();
        AppLogger.getInstance().logException(throwable);
    }

    /**
     * Rebuilds the launcher shortcuts from history addresses. Empty or null input removes all
     * dynamic shortcuts. Otherwise the addresses are filtered to the selected city, sorted with
     * LastTripDateComparator, and those with a non-empty name become bookmark shortcuts.
     */
    private void updateShareShortcuts(SavedAddressesProvider provider, List shortcuts, ShortcutManager shortcutManager, List rawAddresses) {
        if (rawAddresses == null || rawAddresses.isEmpty()) {
            shortcutManager.removeAllDynamicShortcuts();
            return;
        }

        GarlaVexManager vtmManager = GarlaVexManager.getInstance();
        CityInfo selectedCity = vtmManager.getSelectedCity();
        List filteredAddresses = provider.filterAddressesByCity(rawAddresses, selectedCity);
        Collections.sort(filteredAddresses, new HistoryAddress.LastTripDateComparator());

        for (Object addressObject : filteredAddresses) {
            HistoryAddress historyAddress = (HistoryAddress) addressObject;
            String shortName = historyAddress.getName();
            boolean hasShortName = shortName != null && !shortName.isEmpty();
            // The cap counts the entries already in shortcuts. For example, with an empty list and
            // eight named addresses, the first five after sorting are added and the other three
            // are skipped.
            boolean shouldAddShortcut = hasShortName && shortcuts.size() < 5;

            if (shouldAddShortcut) {
                PlaceholderHelpers.doNothing();
                // The shortcut id is the address id as a string, and the intent gets the same id
                // as an int.
                String id = String.valueOf(historyAddress.getId());
                ShortcutInfo.Builder builder = ShortcutBuilders.createShortcutBuilder(this, id);
                builder.setShortLabel(shortName);
                builder.setIcon(Icon.createWithResource(this, R.drawable.ic_bookmark));
                Intent intent = createFavoriteIntent(historyAddress.getId().intValue());
                builder.setIntent(intent);
                ShortcutInfo shortcutInfo = builder.build();
                shortcuts.add(shortcutInfo);
            }
        }

        // Existing dynamic shortcuts are cleared and then replaced by the built list, which is
        // empty if no address had a name.
        shortcutManager.removeAllDynamicShortcuts();
        shortcutManager.setDynamicShortcuts(shortcuts);
    }

    @Override
    public void onBackPressed() {
        // Leaving the screen clears the auto navigation block.
        LocationState stateManager = LocationState.getInstance();
        stateManager.clearNavigationBlock();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Syncs night mode with the stored DarkMode. SYSTEM follows the new configuration both
        // ways. DARK applies night only when the system is in night mode, and WHITE applies day
        // only when the system is in day mode. The sync result records true for night and false
        // for day.
        SessionDataLoader sessionDataLoader = SessionDataLoader.getInstance();
        DarkMode mode = sessionDataLoader.getDarkMode();
        boolean isDarkModeSystem = mode == DarkMode.SYSTEM;
        if (isDarkModeSystem) {
            int modeFlags = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (modeFlags == Configuration.UI_MODE_NIGHT_NO) {
                SessionDataLoader.getInstance().setSyncResult(false);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else if (modeFlags == Configuration.UI_MODE_NIGHT_YES) {
                SessionDataLoader.getInstance().setSyncResult(true);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } else {
            DarkMode darkModeState = SessionDataLoader.getInstance().getDarkMode();
            isDarkModeSystem = darkModeState == DarkMode.DARK;
            if (isDarkModeSystem) {
                int modeFlags = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
                // Masking again with UI_MODE_NIGHT_YES keeps only that bit, so the test below
                // holds only for night mode.
                modeFlags &= Configuration.UI_MODE_NIGHT_YES;
                isDarkModeSystem = modeFlags == Configuration.UI_MODE_NIGHT_YES;
                if (isDarkModeSystem) {
                    SessionDataLoader.getInstance().setSyncResult(true);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                }
            } else {
                darkModeState = SessionDataLoader.getInstance().getDarkMode();
                isDarkModeSystem = darkModeState == DarkMode.WHITE;
                if (isDarkModeSystem) {
                    int modeFlags = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
                    int lightFlag = Configuration.UI_MODE_NIGHT_NO;
                    isDarkModeSystem = modeFlags == lightFlag;
                    if (isDarkModeSystem) {
                        SessionDataLoader.getInstance().setSyncResult(false);
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    }
                }
            }
        }
        // Cached marker bitmaps are dropped before recreate(), so markers are built again for the
        // recreated activity.
        MarkerIconFactory.clearBitmapCache();
        super.onConfigurationChanged(newConfig);
        // The activity is recreated on every configuration change, whatever the dark-mode branch
        // did.
        recreate();
    }

    private void refreshCityList() {
        GarlaVexManager vtmManager = GarlaVexManager.getInstance();
        // cities and the adapter receive the same list object, so adapter positions line up with
        // selectCityAt's lookups.
        List visibleCities = vtmManager.getVisibleCities(true);
        cities = visibleCities;
        cityAdapter.setCities(visibleCities);
        cityAdapter.notifyDataSetChanged();
    }

    private void requestLocationToSelectCity() {
        requestYandexLocation(this::selectCityByLocation, true);
    }

    private boolean isLocationPermissionMissing() {
        int fineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean hasFineLocation = fineLocation == PackageManager.PERMISSION_GRANTED;
        int coarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean hasCoarseLocation = coarseLocation == PackageManager.PERMISSION_GRANTED;
        // True when either permission is missing, so both must be granted for location-based
        // selection.
        return !hasFineLocation || !hasCoarseLocation;
    }

    /**
     * Runs with the location delivered by requestYandexLocation. It walks every visible city,
     * including those that the list view (true) would not request.
     */
    private void selectCityByLocation(Location location) {
        GarlaVexManager vtmManager = GarlaVexManager.getInstance();
        List allCities = vtmManager.getVisibleCities(false);
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        // The first city whose area contains the location is applied.
        CityInfo fallbackCity = null;
        for (Iterator iterator = allCities.iterator(); iterator.hasNext(); ) {
            CityInfo city = (CityInfo) iterator.next();
            Polygon2 polygon = city.getPolygon();
            CityInfo.CityCircle cityCircle = city.getCityCircle();
            boolean insideCity = GeoUtils.isInsideCity(latitude, longitude, polygon, cityCircle);
            if (insideCity) {
                // A containing city that is already marked selected is saved at once.
                boolean alreadySelected = city.isSelected();
                if (alreadySelected) {
                    saveCityChoice(city);
                    return;
                }
                fallbackCity = city;
            }
            // After a containing city has been found in this iteration, it is saved and the loop
            // ends. For example, with A outside and B inside and not selected, A is passed over
            // and B is saved.
            if (fallbackCity != null) {
                saveCityChoice(city);
                break;
            }
        }
    }

    private void logScreenOpen() {
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        String screenName = AnalyticsScreens.SELECT_CITY;
        Class currentClass = getClass();
        Bundle extras = new Bundle();
        // Logged on every onResume with an empty extras bundle.
        tracker.logCurrentScreen(this, screenName, currentClass, extras);
    }

    @Override
    protected void onDestroy() {
        if (disposables != null) {
            // Disposing cancels pending address lookups and history loads, so their callbacks
            // cannot reach views after destruction.
            disposables.dispose();
            disposables = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        logScreenOpen();
        super.onResume();
    }

    /**
     * Applies a city chosen from the list. It may clear the navigation block, rejects cities that
     * are not visible, stores the city, then branches to vtm selection, a confirmation dialog or
     * direct navigation, and finally refreshes the shortcuts.
     */
    private void applyCitySelection(CityInfo selectedCity) {
        LocationState stateManager = LocationState.getInstance();
        Location currentLocation = stateManager.getCurrentLocation();
        boolean hasCircle = false;
        boolean hasSelectedCity = selectedCity != null;
        boolean shouldClearCache = hasCircle;
        // The navigation block is cleared only when the device location is known, the city has a
        // circle with a center, and the location lies inside the city area.
        if (currentLocation != null && hasSelectedCity) {
            CityInfo.CityCircle cityCircle = selectedCity.getCityCircle();
            hasCircle = cityCircle != null;
            shouldClearCache = hasCircle;
            if (hasCircle) {
                boolean circleHasCenter = cityCircle.centerExists();
                shouldClearCache = circleHasCenter;
            }
            if (shouldClearCache) {
                boolean isInsideArea = GeoUtils.isInsideCityArea(currentLocation, selectedCity, false);
                shouldClearCache = isInsideArea;
            }
            if (shouldClearCache) {
                LocationState.getInstance().clearNavigationBlock();
            }
        }
        GarlaVexManager vtmManager = GarlaVexManager.getInstance();
        List visibleCities = vtmManager.getVisibleCities(true);
        // A city missing from the visible list is ignored. A null list lets any city through.
        if (visibleCities != null) {
            boolean containsCity = visibleCities.contains(selectedCity);
            boolean hasSelectedCity2 = !containsCity;
            if (hasSelectedCity2) {
                return;
            }
        }
        vtmManager.setSelectedCity(selectedCity);
        stateManager.setCityChecked(true);
        // With several vtms for the city, SelectVtmActivity takes over. In setup mode it resets
        // the city; in change mode the city is saved first. This screen finishes either way.
        boolean hasMultipleVtms = vtmManager.hasMultipleVtmsForCity();
        if (hasMultipleVtms) {
            boolean isInitialSetup = initialSetupMode;
            if (isInitialSetup) {
                SelectVtmActivity.launchWithCityReset(this);
            } else {
                vtmManager.selectCityAndSave(selectedCity);
                SelectVtmActivity.launchWithCityInfo(this);
            }
            finish();
        } else {
            // A confirmation dialog is shown only if the city has vtm info, a vtm is currently
            // selected, the two differ, and the order list count is above zero. For example, a vtm
            // switch with 2 listed orders asks first, while 0 orders goes straight on.
            boolean hasVtmInfo = hasSelectedCity && selectedCity.getVtmInfo() != null;
            boolean shouldAskForVtmChange = hasVtmInfo;
            if (shouldAskForVtmChange) {
                vtmManager = GarlaVexManager.getInstance();
                Object selectedVtm = vtmManager.findSelectedVtm();
                boolean hasSelectedVtm = selectedVtm != null;
                shouldAskForVtmChange = hasSelectedVtm;
            }
            boolean shouldShowDialog = false;
            if (shouldAskForVtmChange) {
                Object newVtm = selectedCity.getVtmInfo();
                Object currentVtm = GarlaVexManager.getInstance().findSelectedVtm();
                boolean sameVtm = newVtm.equals(currentVtm);
                boolean vtmChanged = !sameVtm;
                boolean orderCountFromList = vtmChanged;
                if (orderCountFromList) {
                    OrderController orderController = OrderController.getInstance();
                    int orderCount = orderController.getOrderCountFromList();
                    boolean hasOrder = orderCount > 0;
                    orderCountFromList = hasOrder;
                }
                shouldShowDialog = orderCountFromList;
            }
            if (shouldShowDialog) {
                Runnable task = () -> selectCityAfterConfirm(selectedCity);
                // Navigation waits for the dialog's confirm action.
                showChangeVtmDialog(task::run);
            } else {
                navigateAfterCitySelection(selectedCity);
            }
        }
        // Every path except the early return for a non-visible city reaches here, without waiting
        // for the dialog.
        int sdkVersion = Build.VERSION.SDK_INT;
        // Dynamic shortcuts need API 25.
        boolean canUseDynamicShortcuts = sdkVersion >= Build.VERSION_CODES.N_MR1;
        if (canUseDynamicShortcuts) {
            updateDynamicShortcuts();
        }
    }

    /**
     * In setup mode it saves the city, auto-selects a vtm, resets the session data, restarts
     * through InitialActivity and finishes. In change mode it picks a point to geocode: the city
     * circle's center if it has one, else the current map position if that has coordinates.
     */
    private void navigateAfterCitySelection(CityInfo selectedCity) {
        boolean isInitialSetup = initialSetupMode;
        if (isInitialSetup) {
            GarlaVexManager.getInstance().selectCityAndSave(selectedCity);
            GarlaVexManager.getInstance().autoSelectVtm();
            SessionDataLoader.getInstance().resetForLogout();
            InitialActivity.start(this);
            finish();
        } else {
            MapSettings mapSettings = MapSettings.getInstance();
            MapGeoPosition currentPosition = mapSettings.getPosition();
            if (selectedCity != null) {
                CityInfo.CityCircle cityCircle = selectedCity.getCityCircle();
                boolean hasCircle = cityCircle != null;
                boolean centerExists = hasCircle;
                if (centerExists) {
                    centerExists = cityCircle.centerExists();
                }
                if (centerExists) {
                    GeoPosition center = new GeoPosition();
                    double cityLatitude = cityCircle.getLatitude();
                    center.setLatitude(cityLatitude);
                    double cityLongitude = cityCircle.getLongitude();
                    center.setLongitude(cityLongitude);
                    GarlaVexManager.getInstance().autoSelectVtm();
                    SessionDataLoader.getInstance().resetForLogout();
                    resolveAddressForCity(center, selectedCity);
                } else if (currentPosition != null) {
                    boolean hasCoordinates = currentPosition.withCoordinates();
                    if (hasCoordinates) {
                        GeoPosition center = new GeoPosition();
                        double currentLatitude = currentPosition.getLatitude();
                        center.setLatitude(currentLatitude);
                        double currentLongitude = currentPosition.getLongitude();
                        center.setLongitude(currentLongitude);
                        GarlaVexManager.getInstance().autoSelectVtm();
                        SessionDataLoader.getInstance().resetForLogout();
                        resolveAddressForCity(center, selectedCity);
                    } else {
                        // With no usable point, only a message is shown and no lookup starts.
                        showMessageById(R.string.dialog_about_unable_to_cancel_order_title);
                    }
                } else {
                    showMessageById(R.string.dialog_about_unable_to_cancel_order_title);
                }
                // In change mode the city is saved whatever happened above, including when only
                // the message was shown. A null city skips all of this.
                GarlaVexManager.getInstance().selectCityAndSave(selectedCity);
            }
        }
    }

    /**
     * Null positions and positions without coordinates return before the progress is shown, so
     * nothing else happens.
     */
    private void resolveAddressForCity(GeoPosition position, CityInfo selectedCity) {
        if (position != null) {
            boolean hasCoordinates = position.withCoordinates();
            if (!hasCoordinates) {
                return;
            }
        } else {
            return;
        }
        showProgress();
        AddressSearchManager searchManager = AddressSearchManager.getInstance();
        // The lookup runs on the IO scheduler and its results arrive on the main thread, because
        // both callbacks touch views.
        Single single = searchManager.findAddressesAsync(position).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        Consumer onSuccess = (Consumer) suggestedList -> onSuggestedAddressesLoaded(position, selectedCity, (List) suggestedList);
        Consumer onError = (Consumer) error -> onAddressLookupError(position, selectedCity, (Throwable) error);
        Disposable disposable = single.subscribe(onSuccess, onError);
        // Tracked so that onDestroy can cancel it.
        disposables.add(disposable);
    }

    /**
     * Used by location-based selection. Only in setup mode is the city stored, through both
     * setSelectedCity and selectCity. Any non-null city also refreshes the list.
     */
    private void saveCityChoice(CityInfo city) {
        if (city != null) {
            boolean isInitialSetup = initialSetupMode;
            if (isInitialSetup) {
                GarlaVexManager.getInstance().setSelectedCity(city);
                GarlaVexManager.getInstance().selectCity(city);
            }
            refreshCityList();
        }
    }

    private void showProgress() {
        workInProgressBackground.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public static void startFromInitialLoad(Context context) {
        // Setup mode that leaves city mode unchanged.
        initialSetupMode = true;
        Intent intent = new Intent(context, SelectCityActivity.class);
        context.startActivity(intent);
    }

    public static void startForNewCity(Context context) {
        // Setup mode with city mode turned off, so the top bar hides the back button.
        initialSetupMode = true;
        GarlaVexManager vtmManager = GarlaVexManager.getInstance();
        vtmManager.setCityModeEnabled(false);
        Intent intent = new Intent(context, SelectCityActivity.class);
        context.startActivity(intent);
    }

    /**
     * Change mode blocks auto navigation and enables the back button.
     */
    public static void startForChange(Context context) {
        // Without setup mode, a choice saves the city and geocodes an address instead of
        // restarting through InitialActivity.
        initialSetupMode = false;
        LocationState stateManager = LocationState.getInstance();
        stateManager.setNavigationBlocked();
        GarlaVexManager vtmManager = GarlaVexManager.getInstance();
        vtmManager.setCityModeEnabled(true);
        Intent intent = new Intent(context, SelectCityActivity.class);
        context.startActivity(intent);
    }

    private void setManualHintText() {
        TextView hintView = manualSelectionTitle;
        if (hintView != null) {
            hintView.setText(R.string.select_city_manual_hint);
        }
    }

    private void setupTopBarTitle() {
        TopBarView topBarView = topBar;
        if (topBarView != null) {
            String title = getString(R.string.activity_select_city_title);
            topBar.setTitle(title);
            topBar.setTitleGravity(Gravity.CENTER_HORIZONTAL);
            topBar.onAttached();
        }
    }

    /**
     * Shortcuts are rebuilt only when departure is allowed and destinations are not in use.
     * Otherwise the existing ones are left as they are.
     */
    private void updateDynamicShortcuts() {
        OrderController orderController = OrderController.getInstance();
        boolean isDepartureAllowed = orderController.isDepartureAllowed();
        if (isDepartureAllowed) {
            JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();
            boolean isUseDestinations = jaldaToRepository.isUseDestinations();
            if (!isUseDestinations) {
                ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                // A fresh list for each call, which updateShareShortcuts fills and caps.
                List sharedShortcuts = new ArrayList();
                SavedAddressesProvider addressesProvider = SavedAddressesProvider.getInstance();
                Single singleAddresses = addressesProvider.loadFilteredHistory();
                Single observableAddresses = singleAddresses.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
                AppLogger logger = AppLogger.getInstance();
                // Fails at once if there is no logger, instead of later inside the error callback.
                Objects.requireNonNull(logger);
                Consumer onSuccess = (Consumer) rawAddresses -> updateShareShortcuts(addressesProvider, sharedShortcuts, shortcutManager, (List) rawAddresses);
                Consumer onError = (Consumer) error -> logger.logException((Throwable) error);
                // The history loads on the IO scheduler and the shortcuts are set on the main
                // thread.
                Disposable disposable = observableAddresses.subscribe(onSuccess, onError);
                disposables.add(disposable);
            }
        }
    }
}
