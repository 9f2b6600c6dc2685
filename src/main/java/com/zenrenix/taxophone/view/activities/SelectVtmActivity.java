/*
 * Lists the taxi companies for a city and, when one is tapped, records the choice in the shared
 * GarlaVexManager singleton, then opens TaxiCompanyActivity from the select button. The static
 * launch methods set the static showCityCircle flag and the manager's VTM-mode flag before
 * starting the screen. onCreate binds views, wires the top bar, button and list, then fills the
 * list. A tap is applied 150 ms later: it stores the company and its city, reloads the list so the
 * selection marks refresh, and, when showCityCircle is false, looks up an address at the city
 * centre and keeps it as JSON for the departure. onDestroy disposes that lookup and resets the
 * static flag.
 */
package com.zenrenix.taxophone.view.activities;

import io.reactivex.Single;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.view.activities.base.ConnectivityActivity;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import addressmap.MarkerIconFactory;
import address.model.ButtonStyle;
import analytics.AnalyticsTracker;
import app.analytics2.AnalyticsScreens;
import app.chat.VtmAdapter;
import app.city.LocationState;
import app.company.TaxiCompanyRepository;
import app.log.AppLogger;
import app.search2.AddressSearchManager;
import app.startup.SessionDataLoader;
import app.util3.PhoneDialer;
import app.garlavex.GarlaVexManager;
import push.PushMessageHandler;
import app.contract.InitialView;
import io.reactivex.disposables.Disposable;
import app.rx.schedulers.IoScheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Collections;
import java.util.List;

/**
 * Screen where the user picks a taxi company (VTM) for the current city. Picking one stores it in
 * GarlaVexManager and opens TaxiCompanyActivity with an optional departure address.
 */
public class SelectVtmActivity extends ConnectivityActivity implements InitialView {

    /**
     * Shared by every instance because it is static. Each launch method sets it, and onDestroy
     * puts it back to true; only false makes onVtmChosen look up an address at the city centre.
     */
    private static boolean showCityCircle = true;

    private VtmAdapter adapter;

    /**
     * Starts as an empty list, not null, and is replaced on every loadVtmList call; list positions
     * from the adapter index into it.
     */
    private List<VtmInfo> vtmList = Collections.emptyList();

    private Button selectButton;

    /**
     * The company the select button acts on. It is read from the manager in onCreate and replaced
     * by selectVtm, and the button is enabled only while it is non-null.
     */
    private VtmInfo selectedVtm;

    /**
     * Stays false until a list tap is applied. While it is false, the button click re-stores the
     * manager's saved company by index before moving on.
     */
    private boolean selectionMade;

    /**
     * Gson JSON of an AddressBeforeCreating, passed on as the departure. It is only set by a
     * successful lookup whose first result has a city; otherwise it keeps its earlier value, null
     * at first.
     */
    private String addressJson;

    private View workInProgressBackground;

    private ProgressBar workInProgressProgress;

    /**
     * Subscription of the latest address lookup, disposed in onDestroy.
     */
    private Disposable disposable;

    /**
     * Picks the city in this order: the manager's selected city; else the city found from the
     * device location; else findSelectedCity. With no city at all it shows every company,
     * otherwise only the companies visible for that city.
     */
    private void loadVtmList() {
        CityInfo selectedCity = GarlaVexManager.getInstance().getSelectedCity();

        if (selectedCity == null) {
            selectedCity = findCityByLocation();
            if (selectedCity == null) {
                selectedCity = GarlaVexManager.getInstance().findSelectedCity();
            }
            vtmList = selectedCity == null
                    ? GarlaVexManager.getInstance().getVtms()
                    : GarlaVexManager.getInstance().getVisibleVtmsForCity(selectedCity);
        } else {
            vtmList = GarlaVexManager.getInstance().getVisibleVtmsForCity(selectedCity);
        }

        if (!vtmList.isEmpty()) {
            // Items are matched by key, not identity, so each item's selected flag becomes true
            // only where its key equals the chosen company's key, and false elsewhere.
            if (selectedVtm != null) {
                for (VtmInfo vtmInfo : vtmList) {
                    vtmInfo.setSelected(selectedVtm.getKey().equals(vtmInfo.getKey()));
                }
            }
            adapter.setVtms(vtmList);
        } else {
            // An empty list is treated as a network failure: the dialog is shown and the adapter
            // keeps its old items.
            showNetworkErrorDialog(this);
        }
    }

    private void trackScreen() {
        Bundle bundle = new Bundle();
        AnalyticsTracker.getInstance().logCurrentScreen(this, AnalyticsScreens.SELECT_VTM, this.getClass(), bundle);
    }

    private void showProgress() {
        workInProgressBackground.setVisibility(View.VISIBLE);
        workInProgressProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Turns VTM mode off, so back press just closes this screen.
     */
    public static void launch(Context context) {
        showCityCircle = true;
        GarlaVexManager.getInstance().setVtmModeEnabled(false);
        Intent intent = new Intent(context, SelectVtmActivity.class);
        context.startActivity(intent);
    }

    /**
     * Turns VTM mode on, so back press first opens SelectCityActivity for a new city.
     */
    public static void launchWithCityReset(Context context) {
        showCityCircle = true;
        GarlaVexManager.getInstance().setVtmModeEnabled(true);
        Intent intent = new Intent(context, SelectVtmActivity.class);
        context.startActivity(intent);
    }

    /**
     * Also copies findSelectedCity into the selected city before starting, so loadVtmList takes
     * its first branch whenever that city is non-null.
     */
    public static void launchWithCityInfo(Context context) {
        showCityCircle = true;
        GarlaVexManager.getInstance().setVtmModeEnabled(false);
        CityInfo cityInfo = GarlaVexManager.getInstance().findSelectedCity();
        GarlaVexManager.getInstance().setSelectedCity(cityInfo);
        Intent intent = new Intent(context, SelectVtmActivity.class);
        context.startActivity(intent);
    }

    /**
     * The only launcher that clears showCityCircle, so a tap also resolves a departure address;
     * VTM mode is turned on.
     */
    public static void launchWithoutCityCircle(Context context) {
        showCityCircle = false;
        GarlaVexManager.getInstance().setVtmModeEnabled(true);
        Intent intent = new Intent(context, SelectVtmActivity.class);
        context.startActivity(intent);
    }

    /**
     * Leaves VTM mode as it was and only restores the default showCityCircle.
     */
    public static void launchSimple(Context context) {
        showCityCircle = true;
        Intent intent = new Intent(context, SelectVtmActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_vtm);
        // Must run before bindViews, which enables the button from selectedVtm.
        selectedVtm = GarlaVexManager.getInstance().findSelectedVtm();
        bindViews();
        selectionMade = false;
        setupTopBar();
        setupSelectButton();
        setupRecycler();
        // Must follow setupRecycler because loadVtmList hands the list to the adapter created
        // there.
        loadVtmList();
    }

    @Override
    protected void onDestroy() {
        Glide.get(this).clearMemory();
        showCityCircle = true;
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        super.onDestroy();
    }

    private void setupTopBar() {
        TopBarView topBarView = findViewById(R.id.top_bar_view);
        topBarView.setBackButtonState(true, false);
        topBarView.setClickListener(this::onTopBarBackClick);
        topBarView.setShouldShowTitle(true);
        topBarView.setTitle(getString(R.string.nav_item_select_company));
        topBarView.onAttached();
        topBarView.setBackgroundType(ButtonStyle.WHITE);
        topBarView.setBackBackgroundType(ButtonStyle.WHITE);
        topBarView.onAttached();
    }

    /**
     * Stores the company at the given index. The city is stored only when that company serves the
     * currently selected city, and the awaiting-load flag is set either way.
     */
    private void selectVtm(int position) {
        GarlaVexManager instance = GarlaVexManager.getInstance();
        selectedVtm = vtmList.get(position);
        instance.setSelectedVtm(selectedVtm);
        CityInfo city = findCityForVtm(position);
        if (city != null) {
            instance.selectCityInList(city);
            instance.setSelectedCity(city);
        }
        instance.setAwaitingLoad(true);
    }

    /**
     * A latitude or longitude of exactly 0 counts as no fix and falls back to findSelectedCity.
     * Otherwise the fix is matched against the visible cities, and that match may be null.
     */
    private CityInfo findCityByLocation() {
        Location location = LocationState.getInstance().getCurrentLocation();
        if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0) {
            return GarlaVexManager.getInstance().findSelectedCity();
        }

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        List<CityInfo> visibleCities = GarlaVexManager.getInstance().getVisibleCities(true);
        return LocationState.getInstance().findCity(latitude, longitude, visibleCities);
    }

    /**
     * Returns the company's own CityInfo that equals the manager's selected city. It returns null
     * when the company has no cities or does not serve that city; a null selected city never
     * equals a listed city, so it also gives null.
     */
    private CityInfo findCityForVtm(int position) {
        if (vtmList == null) {
            return null;
        }

        if (vtmList.get(position) == null) {
            return null;
        }

        List<CityInfo> cities = vtmList.get(position).getCities();
        if (cities == null || cities.isEmpty()) {
            return null;
        }

        CityInfo selectedCity = GarlaVexManager.getInstance().getSelectedCity();
        for (CityInfo cityInfo: vtmList.get(position).getCities()) {
            if (cityInfo.equals(selectedCity)) {
                return cityInfo;
            }
        }
        return null;
    }

    /**
     * Finds the manager's saved company in vtmList by key, ignoring case. It returns 0, the first
     * entry, when nothing is saved, the key is empty, or no key matches.
     */
    private int findSelectedVtmIndex() {
        VtmInfo selectedVtm = GarlaVexManager.getInstance().findSelectedVtm();
        if (selectedVtm == null) {
            return 0;
        }
        String vtmKey = selectedVtm.getKey();
        if (TextUtils.isEmpty(vtmKey) || vtmList == null) {
            return 0;
        }
        int vtmCount = vtmList.size();
        if (vtmCount > 0) {
            for (int i = 0; i < vtmCount; i++) {
                VtmInfo vtmInfo = vtmList.get(i);
                if (vtmInfo != null && vtmInfo.getKey().equalsIgnoreCase(vtmKey)) {
                    return i;
                }
            }
        }
        return 0;
    }

    private void hideProgress() {
        workInProgressBackground.setVisibility(View.GONE);
        workInProgressProgress.setVisibility(View.GONE);
    }

    private void setupSelectButton() {
        selectButton.setText(R.string.activity_taxi_company_select_button);
        selectButton.setOnClickListener(this::onSelectButtonClick);
    }

    private void setupRecycler() {
        adapter = new VtmAdapter();
        adapter.setItemClickListener(this::scheduleVtmChoice);

        RecyclerView recyclerView = findViewById(R.id.select_vtm_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void bindViews() {
        selectButton = findViewById(R.id.select_vtm_button);
        selectButton.setEnabled(selectedVtm != null);
        workInProgressBackground = findViewById(R.id.work_in_progress_background);
        workInProgressProgress = findViewById(R.id.work_in_progress_progress);
    }

    private void onTopBarBackClick(View view) {
        onBackPressed();
    }

    /**
     * Does nothing until a company is chosen. Without a tap this session, the saved company is
     * stored again so its city and awaiting-load flag are set too.
     */
    private void onSelectButtonClick(View view) {
        if (selectedVtm != null) {
            if (!selectionMade) {
                selectVtm(findSelectedVtmIndex());
            }
            // addressJson is still null unless a centre lookup produced an address with a city
            // before this click.
            TaxiCompanyActivity.startWithDeparture(this, addressJson);
            PushMessageHandler.getInstance().cancelAllNotifications();
            finish();
        }
    }

    private void onVtmChosen(int position) {
        // The city comes from findSelectedCity, read before selectVtm can change the selected
        // city.
        CityInfo city = GarlaVexManager.getInstance().findSelectedCity();
        // Without the city circle, the address at the city center is resolved for the departure
        if (!showCityCircle && city != null) {
            CityInfo.CityCircle cityCircle = city.getCityCircle();
            if (cityCircle != null && cityCircle.centerExists()) {

                final GeoPosition position2 = new GeoPosition();
                position2.setLatitude(cityCircle.getLatitude());
                position2.setLongitude(cityCircle.getLongitude());

                // selectVtm runs before loadVtmList so the reloaded items get their selected flags
                // from the new choice.
                selectVtm(position);
                selectButton.setEnabled(selectedVtm != null);
                loadVtmList();
                adapter.notifyDataSetChanged();
                selectionMade = true;
                // The lookup finishes asynchronously, so a button click before its result arrives
                // passes the earlier addressJson.
                requestAddress(position2);

                return;
            }

        }

        selectVtm(position);
        selectButton.setEnabled(selectedVtm != null);
        loadVtmList();
        adapter.notifyDataSetChanged();
        selectionMade = true;
    }

    private void scheduleVtmChoice(int position) {
        // Applies the tap 150 ms later through a Handler on the calling thread's looper.
        new Handler().postDelayed(() -> onVtmChosen(position), 150);
    }

    private void onAddressSuggested(GeoPosition geoPosition, List<SuggestedAddress> addresses) {
        hideProgress();

        // Takes the first suggestion. If there is none, it builds a coordinates-only placeholder
        // at the looked-up position.
        SuggestedAddress address = addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        if (address == null) {
            address = new SuggestedAddress(TaxophoneApplication.instance().getString(R.string.address_view_only_coordinates));
            address.setLatitude(geoPosition.getLatitude());
            address.setLongitude(geoPosition.getLongitude());
        }

        // An address without a city is dropped, leaving addressJson unchanged.
        if (address.getCity() == null || address.getCity().isEmpty()) {
            return;
        }

        AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(address);
        Gson gson = new Gson();
        addressJson = gson.toJson(addressBeforeCreating);
    }

    /**
     * Hides the spinner and logs the error; addressJson keeps its earlier value.
     */
    private void onAddressError(GeoPosition geoPosition, Throwable error) {
        SuggestedAddress address = new SuggestedAddress(TaxophoneApplication.instance().getString(R.string.address_view_only_coordinates));
        address.setLatitude(geoPosition.getLatitude());
        address.setLongitude(geoPosition.getLongitude());
        hideProgress();
        AppLogger.getInstance().logException(error);
    }

    private void requestAddress(GeoPosition geoPosition) {
        // Positions without coordinates return before the spinner is shown, so nothing is left to
        // hide.
        if (geoPosition == null || !geoPosition.withCoordinates()) {
            return;
        }
        showProgress();
        Single<List<SuggestedAddress>> search = AddressSearchManager.getInstance().findAddressesAsync(geoPosition);
        // The search runs on the IO scheduler, and results come back on the main thread, where
        // both callbacks touch views.
        disposable = search
                .subscribeOn(IoScheduler.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        addresses -> onAddressSuggested(geoPosition, addresses),
                        error -> onAddressError(geoPosition, error));
    }

    @Override
    public void closeScreen() {
        finish();
    }

    @Override
    public void openExternalLink() {
        // Dials and closes the screen only when a non-empty office phone is stored; otherwise
        // nothing happens.
        String taxiOfficePhone = TaxiCompanyRepository.getInstance().getTaxiOfficePhone();
        if (!TextUtils.isEmpty(taxiOfficePhone)) {
            PhoneDialer.dialPhone(this, taxiOfficePhone);
            finish();
        }
    }

    @Override
    public void onSettingsChanged() {

    }

    @Override
    public void reloadData() {
        // Reloading data here means restarting the app through the base class.
        restartApp();
    }

    @Override
    public void onBackPressed() {
        // In VTM mode, opens the city picker and finishes, then still falls through to the default
        // back handling.
        if (GarlaVexManager.getInstance().isVtmModeEnabled()) {
            SelectCityActivity.startForNewCity(this);
            finish();
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // SYSTEM follows both night states. DARK reacts only to night, and WHITE only to day, so a
        // mismatched system change leaves the night mode as it was.
        if (SessionDataLoader.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_YES:
                    // Night mode is active
                    SessionDataLoader.getInstance().setSyncResult(true);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                    // Night mode is not active
                    SessionDataLoader.getInstance().setSyncResult(false);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
            }
        } else if(SessionDataLoader.getInstance().getDarkMode() == DarkMode.DARK) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_YES:
                    // Night mode is active
                    SessionDataLoader.getInstance().setSyncResult(true);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
            }
        } else if(SessionDataLoader.getInstance().getDarkMode() == DarkMode.WHITE) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    // Night mode is not active
                    SessionDataLoader.getInstance().setSyncResult(false);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
            }
        }
        // Runs for every dark-mode setting, so markers are redrawn after the activity is
        // recreated.
        MarkerIconFactory.clearBitmapCache();
        super.onConfigurationChanged(newConfig);
        // Recreating runs onCreate again, which re-reads the selected company and reloads the
        // list.
        recreate();
    }

    @Override
    protected void onResume() {
        trackScreen();
        super.onResume();
    }

}
