/*
 * Obtains one device location for subclasses from the Google fused provider, the platform
 * LocationManager or the Yandex locator, chosen by the shared LocationState status, or from
 * several at once when device location is needed. A request stores a LocationReceiver and checks
 * system location settings, and resumeLocationRequests starts the chosen sources. The first
 * callback that finds locationFound false delivers to the stored receivers, nulls them, stops
 * updates and saves the location in LocationState. onCreate must run before any request because it
 * builds the clients and the disposable container, and onResume and onPause register and
 * unregister the GPS receiver in pairs.
 */
package com.zenrenix.taxophone.view.activities.base;

import android.content.IntentFilter;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.zenrenix.taxophone.R;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import app.rx.schedulers.IoScheduler;
import app.city.LocationState;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import location.ForwardingLocationCallback;
import location.YandexLocationProvider;
import io.reactivex.Single;
import app.log.AppLogger;
import io.reactivex.android.schedulers.AndroidSchedulers;
import app.promotion.PromotionRepository;
import io.reactivex.Completable;
import com.tbruyelle.rxpermissions2.Permission;

public class LocationActivity extends ConnectivityActivity {
    /**
     * Request code for the settings resolution dialog; onActivityResult acts only on results that
     * carry it.
     */
    private static final int LOCATION_REQUEST_CODE = 4240;
    /**
     * Fused request timing in milliseconds: updates about every second, never faster than every
     * half second.
     */
    private static final long UPDATE_INTERVAL = 1000;
    private static final long FASTEST_INTERVAL = 500;
    /**
     * Delay of 2 seconds before scheduleLocationFallback hands over its saved location.
     */
    private static final long FALLBACK_DELAY_MS = 2000;

    /**
     * Built by initFusedClient or lazily by checkLocationSettings; its priority is read once at
     * build time and the code never changes it afterwards.
     */
    private LocationRequest locationRequest;
    private final GpsStateChangeReceiver gpsStateReceiver = new GpsStateChangeReceiver();
    /**
     * Stays null while location permissions are missing, so the provider checks below then report
     * false.
     */
    private LocationManager locationManager;
    private LocationListener locationListener;
    private CompositeDisposable disposables;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Wraps the fused LocationCallback; onPause and onDestroy clear its delegate, and
     * requestFusedUpdates treats a cleared delegate as a reason to rebuild it.
     */
    private ForwardingLocationCallback fusedCallback;
    private Disposable yandexSubscription;
    private Disposable timeoutSubscription;

    /**
     * Set by whichever source delivers first; the location callbacks return early once it is true,
     * so one result is handed out per request.
     */
    private boolean locationFound;
    /**
     * Set only when the Yandex locator fails and not reset in this class; it makes
     * isDeviceLocationNeeded true, so later requests use the device sources.
     */
    private boolean errorOccurred;

    /**
     * One-shot receivers: each delivery calls the receiver and then nulls the field.
     * requestGoogleLocation fills pendingListener, requestYandexLocation fills fallbackListener.
     */
    private LocationReceiver pendingListener;
    private LocationReceiver fallbackListener;

    /**
     * Asks for location permissions and moves on to the settings check only when the returned
     * Permission is granted; errors are only logged. The subscription joins disposables, so this
     * must not be called before onCreate creates them.
     */
    protected void requestYandexLocation(final LocationReceiver receiver,
                                         final boolean isLocalSearchEnabled) {
        locationFound = false;
        fallbackListener = receiver;

        Disposable disposable = requestLocationPermissions()
                .subscribeOn(IoScheduler.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(orderState -> handleSettingsResult(isLocalSearchEnabled, orderState),
                        LocationActivity::logError);

        disposables.add(disposable);
    }

    protected void requestGoogleLocation(final LocationReceiver receiver,
                                         boolean isLocalSearchEnabled) {
        locationFound = false;
        pendingListener = receiver;
        // The settings dialog may be shown only when the caller allows it and the stored location
        // is stale, so a recent location never triggers the prompt.
        isLocalSearchEnabled = isLocalSearchEnabled && LocationState.getInstance().isLocationStale();
        checkLocationSettings(isLocalSearchEnabled);
    }

    protected boolean hasLocationPermissions() {
        // Both fine and coarse permissions are required; if either is missing
        // checkLocationSettings returns without doing anything.
        return (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    public boolean isGpsProviderEnabled() {
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Example: a last location taken at 12:00 gives a deadline of 12:30, and this returns true up
     * to and including 12:30 because compareTo of equal times is 0.
     */
    protected boolean isWithinDeadline() {
        Calendar deadline = getRetryDeadline();
        Calendar now = Calendar.getInstance();
        return now.compareTo(deadline) <= 0;
    }

    /**
     * Same check made through ContextCompat; requestLocation and the two update methods gate on
     * this one.
     */
    protected boolean hasLocationPermissionsGranted() {
        boolean fineLocationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarseLocationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        return fineLocationGranted && coarseLocationGranted;
    }

    protected boolean isActiveProviderEnabled() {
        // Reads a fresh LocationManager from the system service, so it works while the field is
        // null; in that case getLocationProvider picks GPS because the network check reports
        // false.
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        return locationManager.isProviderEnabled(getLocationProvider());
    }

    /**
     * Available only with a non-empty key and either Wi-Fi on or a SIM whose state is neither
     * absent nor unknown; for example Wi-Fi off with a ready SIM still gives true.
     */
    private boolean isNetworkLocatorAvailable() {
        String yandexKey = getString(R.string.yandex_locator_key);
        boolean wifiEnabled = false;
        boolean simEnabled = false;

        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiEnabled = wifiManager.isWifiEnabled();
        }
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            simEnabled = telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT
                    && telephonyManager.getSimState() != TelephonyManager.SIM_STATE_UNKNOWN;
        }
        return !TextUtils.isEmpty(yandexKey) && (wifiEnabled || simEnabled);
    }


    public boolean isNetworkProviderEnabled() {
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * GPS is forced when GPS location is enabled or the network provider is off; otherwise the
     * cheaper network provider is used.
     */
    private String getLocationProvider() {
        return LocationState.getInstance().isGpsLocationEnabled()
                || !isNetworkProviderEnabled()
                ? LocationManager.GPS_PROVIDER
                : LocationManager.NETWORK_PROVIDER;
    }

    /**
     * Feeds only the debug log messages.
     */
    private String describeGpsUsage() {
        boolean gpsUsed = LocationState.getInstance().isGpsLocationEnabled();

        return gpsUsed ? "using GPS" : "GPS not used";
    }

    /**
     * High accuracy when GPS location is enabled, balanced power otherwise; both request builders
     * use it.
     */
    private int getLocationPriority() {
        return LocationState.getInstance().isGpsLocationEnabled()
                ? LocationRequest.PRIORITY_HIGH_ACCURACY
                : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    }

    /**
     * Needs a mode that uses the platform manager and granted permissions; otherwise the field
     * stays null and requestLegacyUpdates retries later.
     */
    private void initLocationManager() {
        if (isDeviceApiEnabled() || isDeviceLocationNeeded()) {
            if (hasLocationPermissions())
                locationManager = (LocationManager) getApplicationContext()
                        .getSystemService(Context.LOCATION_SERVICE);
        }
    }

    private void initLocationListener() {
        if ((isDeviceApiEnabled() || isDeviceLocationNeeded()) && locationManager != null) {
            if (locationListener != null)
                locationListener = null;
            locationListener = new LocationListener() {

                // The first branch serves status found; the second serves device-location-needed
                // mode and also cancels a pending fallback timer, so a platform fix wins over the
                // fused location waiting in scheduleLocationFallback.
                public void onLocationChanged(Location location) {
                    if (locationFound)
                        return;

                    if (isDeviceApiEnabled()) {
                        locationFound = true;
                        if (pendingListener != null) {
                            pendingListener.onLocationReceived(location);
                            pendingListener = null;
                        }
                        if (fallbackListener != null) {
                            fallbackListener.onLocationReceived(location);
                            fallbackListener = null;
                        }
                        // Updates were requested with zero time and distance, so they are removed
                        // here right after the first fix.
                        if (locationManager != null)
                            locationManager.removeUpdates(this);

                        // The LocationState write is guarded by the class lock, the same lock the
                        // other sources take.
                        synchronized (LocationActivity.class) {
                            LocationState.getInstance().setCurrentLocation(location);
                            String logInfo = String.format(
                                    "Location obtained from device api %1$s",
                                    describeGpsUsage());
                            AppLogger.getInstance().debug(LocationActivity.class, logInfo);
                        }
                    } else if (isDeviceLocationNeeded()) {
                        locationFound = true;
                        if (timeoutSubscription != null) {
                            timeoutSubscription.dispose();
                            timeoutSubscription = null;
                        }

                        if (pendingListener != null) {
                            pendingListener.onLocationReceived(location);
                            pendingListener = null;
                        }
                        if (fallbackListener != null) {
                            fallbackListener.onLocationReceived(location);
                            fallbackListener = null;
                        }

                        if (locationManager != null)
                            locationManager.removeUpdates(this);

                        synchronized (LocationActivity.class) {
                            LocationState.getInstance().setCurrentLocation(location);
                            String logInfo = String.format(
                                    "Location obtained from device api %1$s",
                                    describeGpsUsage());

                            AppLogger.getInstance().debug(LocationActivity.class, logInfo);
                        }
                    }
                }

                public void onProviderDisabled(String provider) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };
        }
    }

    /**
     * Creates the fused client and its request only when the fused source may be used: status none
     * or device location needed.
     */
    private void initFusedClient() {
        if (isGoogleApiEnabled() || isDeviceLocationNeeded()) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());

            locationRequest = LocationRequest.create()
                    .setInterval(UPDATE_INTERVAL)
                    .setFastestInterval(FASTEST_INTERVAL)
                    .setPriority(getLocationPriority());
        }
    }

    private void initLocationCallback() {
        if ((isGoogleApiEnabled() || isDeviceLocationNeeded()) && fusedLocationClient != null) {
            LocationCallback locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationFound)
                        return;

                    // In device-needed mode without a prior Yandex error the flag stays false, so
                    // a later platform fix or the fallback timer may still deliver; with status
                    // none or after an error this fix is final.
                    if (isGoogleApiEnabled() || errorOccurred)
                        locationFound = true;

                    Location location = locationResult.getLastLocation();
                    if (pendingListener != null && (isGoogleApiEnabled() || isDeviceLocationNeeded())) {
                        pendingListener.onLocationReceived(location);
                        pendingListener = null;

                        if (timeoutSubscription != null) {
                            timeoutSubscription.dispose();
                            timeoutSubscription = null;
                        }
                    }
                    if (fallbackListener != null && (isGoogleApiEnabled() || isDeviceLocationNeeded())) {
                        fallbackListener.onLocationReceived(location);
                        fallbackListener = null;

                        if (timeoutSubscription != null) {
                            timeoutSubscription.dispose();
                            timeoutSubscription = null;
                        }
                    }

                    // Both fused and platform updates stop after this fix, whichever mode is
                    // active.
                    if (fusedLocationClient != null && fusedCallback != null)
                        fusedLocationClient.removeLocationUpdates(fusedCallback);
                    if (locationManager != null && locationListener != null)
                        locationManager.removeUpdates(locationListener);

                    synchronized (LocationActivity.class) {
                        if (isGoogleApiEnabled() || isDeviceLocationNeeded()) {
                            String logInfo = String.format("Location obtained from google api %1$s",
                                    describeGpsUsage());
                            AppLogger.getInstance().debug(LocationActivity.class, logInfo);

                            LocationState.getInstance().setCurrentLocation(location);
                        }
                    }

                    // In device-needed mode the fix is offered again after FALLBACK_DELAY_MS to
                    // any receivers set in the meantime, unless another source sets locationFound
                    // first.
                    if (isDeviceLocationNeeded())
                        scheduleLocationFallback(location);
                }
            };
            // The wrapper lets onPause and onDestroy detach the callback by clearing its delegate.
            fusedCallback = new ForwardingLocationCallback(locationCallback);
        }
    }

    private static void logError(Throwable throwable) {
        AppLogger.getInstance().logException(throwable);
    }

    /**
     * A denied permission ends the request silently and the receiver is never called.
     */
    private void handleSettingsResult(boolean isLocalSearchEnabled, Permission orderState) {
        if (orderState.granted)
            checkLocationSettings(isLocalSearchEnabled);
    }

    /**
     * Deadline is the stored location time plus 30 minutes; a stored time of 0 gives 1,800,000 ms
     * since the epoch.
     */
    private Calendar getRetryDeadline() {
        Calendar calendar = Calendar.getInstance();
        long locationTime = LocationState.getInstance().getLocationTime();
        calendar.setTimeInMillis(locationTime);
        calendar.add(Calendar.MINUTE, 30);
        return calendar;
    }

    /**
     * Hook for subclasses, called just before the settings resolution dialog opens.
     */
    protected void onSettingsResolving() {
    }

    /**
     * Without permissions nothing is delivered. Success goes to resumeLocationRequests; failure
     * may open the resolution dialog, whose outcome returns through onActivityResult.
     */
    private void checkLocationSettings(boolean isLocalSearchEnabled) {
        if (!hasLocationPermissions())
            return;

        if (locationRequest == null)
            locationRequest = createLocationRequest();

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(getApplicationContext());
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(this, this::onLocationSettingsSuccess);

        task.addOnFailureListener(this, e -> onLocationSettingsFailure(isLocalSearchEnabled, e));
    }

    private void onLocationSettingsSuccess(LocationSettingsResponse locationSettingsResponse) {
        resumeLocationRequests();
    }

    /**
     * Only a ResolvableApiException maps to RESOLUTION_REQUIRED; any other failure keeps code 0,
     * matches no case and is dropped.
     */
    private void onLocationSettingsFailure(boolean isLocalSearchEnabled, Exception e) {
        int statusCode = 0;

        if (e instanceof ResolvableApiException)
            statusCode = LocationSettingsStatusCodes.RESOLUTION_REQUIRED;

        switch (statusCode) {
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                if (isLocalSearchEnabled) {
                    onSettingsResolving();

                    try {
                        // The settings dialog timeout is stamped before the dialog opens so staleness
                        // is measured from this prompt.
                        LocationState.getInstance().setSettingsDialogTimeout(System.currentTimeMillis());

                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        // The dialog outcome arrives in onActivityResult with
                        // LOCATION_REQUEST_CODE; if the intent cannot be sent, the request ends
                        // without a result.
                        resolvable.startResolutionForResult(LocationActivity.this, LOCATION_REQUEST_CODE);
                    } catch (IntentSender.SendIntentException ignored) {
                    }
                }
                break;
        }
    }

    /**
     * && binds tighter than ||, so this reads: status pending, or Yandex enabled without a usable
     * network locator, or an earlier Yandex error.
     */
    private boolean isDeviceLocationNeeded() {
        return LocationState.getInstance().isStatusPending()
                || isYandexEnabled() && !isNetworkLocatorAvailable()
                || errorOccurred;
    }

    private boolean isDeviceApiEnabled() {
        return LocationState.getInstance().isStatusFound();
    }

    /**
     * Status none selects the fused provider on its own.
     */
    private boolean isGoogleApiEnabled() {
        return LocationState.getInstance().isStatusNone();
    }

    /**
     * Yandex is chosen only on status error and only with a configured key.
     */
    private boolean isYandexEnabled() {
        String yandexKey = getString(R.string.yandex_locator_key);
        return LocationState.getInstance().isStatusError() && !TextUtils.isEmpty(yandexKey);
    }

    /**
     * Creates missing clients lazily, then rebuilds the listener and callback before asking both
     * platform and fused sources; onYandexError and requestFusedUpdates restart through it.
     */
    private void requestLocation() {
        if (fusedLocationClient == null)
            initFusedClient();
        if (locationManager == null)
            initLocationManager();

        if (!hasLocationPermissionsGranted())
            return;

        initLocationListener();
        initLocationCallback();

        requestLegacyUpdates();
        requestFusedUpdates();
    }

    protected LocationRequest createLocationRequest() {
        return LocationRequest.create()
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(FASTEST_INTERVAL)
                .setPriority(getLocationPriority());
    }

    private void startYandexLocator() {
        // Runs on the I/O scheduler and returns on the main thread, where the shared flags and
        // receivers are used.
        Single<Location> yandexLocation = YandexLocationProvider.getLocationAsync();
        yandexSubscription = yandexLocation
                .subscribeOn(IoScheduler.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(location -> onYandexLocation(location), throwable -> onYandexError(throwable));
    }

    private void onYandexLocation(Location location) {
        // A fix with latitude or longitude exactly 0.0, such as (0.0, 37.6), is ignored and
        // locationFound stays false.
        if (!locationFound && location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
            locationFound = true;

            if (yandexSubscription != null) {
                yandexSubscription.dispose();
                yandexSubscription = null;
            }
            if (pendingListener != null) {
                pendingListener.onLocationReceived(location);
                pendingListener = null;
            }
            if (fallbackListener != null) {
                fallbackListener.onLocationReceived(location);
                fallbackListener = null;
            }

            synchronized (LocationActivity.class) {
                LocationState.getInstance().setCurrentLocation(location);
                String logInfo = String.format("Location obtained from yandex api %1$s",
                        "GPS not used");
                AppLogger.getInstance().debug(LocationActivity.class, logInfo);
            }

            if (isDeviceLocationNeeded())
                scheduleLocationFallback(location);
        }
    }

    /**
     * Marking the error turns isDeviceLocationNeeded true, and requestLocation then restarts with
     * the platform and fused sources.
     */
    private void onYandexError(Throwable e) {
        locationFound = false;
        errorOccurred = true;
        AppLogger.getInstance().logException(e);
        requestLocation();
    }

    // Delivers the given location after a short delay unless a receiver was already served.
    private void scheduleLocationFallback(Location fallbackLocation) {
        // Fires on the main thread after the delay; the platform listener and fused callback
        // cancel it through timeoutSubscription when they deliver first.
        timeoutSubscription = Completable.timer(FALLBACK_DELAY_MS, TimeUnit.MILLISECONDS)
                .subscribeOn(IoScheduler.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> onFallbackLocation(fallbackLocation),
                        throwable -> onFallbackError(throwable)
                );
    }

    private void onFallbackLocation(Location fallbackLocation) {
        // Returns when another source already delivered during the delay.
        if (locationFound)
            return;

        synchronized (LocationActivity.class) {
            locationFound = true;
            if (pendingListener != null) {
                pendingListener.onLocationReceived(fallbackLocation);
                pendingListener = null;
            }
            if (fallbackListener != null) {
                fallbackListener.onLocationReceived(fallbackLocation);
                fallbackListener = null;
            }

            String logInfo = String.format("Location obtained from google api %1$s",
                    describeGpsUsage());
            AppLogger.getInstance().debug(LocationActivity.class, logInfo);

            timeoutSubscription.dispose();
        }
    }

    private void onFallbackError(Throwable throwable) {
        AppLogger.getInstance().logException(throwable);
        timeoutSubscription.dispose();
    }

    /**
     * Lazily creates the manager and listener, then asks for updates only when permissions are
     * granted and the chosen provider is enabled; otherwise it returns quietly.
     */
    private void requestLegacyUpdates() {
        if (locationManager == null)
            initLocationManager();
        if (locationListener == null)
            initLocationListener();
        if (!hasLocationPermissionsGranted() || locationManager == null
                || locationListener == null || !locationManager.isProviderEnabled(getLocationProvider())) {
            return;
        }

        if (locationListener != null) {
            locationManager.requestLocationUpdates(getLocationProvider(), 0, 0, locationListener);
        } else {
            requestLocation();
        }
    }

    private void requestFusedUpdates() {
        if (!hasLocationPermissionsGranted() || fusedLocationClient == null)
            return;

        // A cleared delegate, as left by onPause, marks the callback stale, so requestLocation
        // builds a new one before requesting again.
        if (fusedCallback != null && !fusedCallback.isDelegateCleared())
            fusedLocationClient.requestLocationUpdates(locationRequest, fusedCallback, null);
        else
            requestLocation();
    }

    /**
     * Sources are tried in a fixed order: fused for status none, platform for status found, Yandex
     * on status error when its network locator is usable. Otherwise, in device-needed mode,
     * platform and fused start together, plus Yandex when the network locator is usable and GPS
     * location is off.
     */
    private void resumeLocationRequests() {
        if (isGoogleApiEnabled()) {
            requestFusedUpdates();
            return;
        }

        if (isDeviceApiEnabled()) {
            requestLegacyUpdates();
            return;
        }

        if (isYandexEnabled() && isNetworkLocatorAvailable()) {
            startYandexLocator();
            return;
        }

        if (!isDeviceLocationNeeded())
            return;

        requestLegacyUpdates();
        requestFusedUpdates();

        if (isNetworkLocatorAvailable() && !LocationState.getInstance().isGpsLocationEnabled())
            startYandexLocator();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case LOCATION_REQUEST_CODE:
                // A cancelled settings dialog ends the request without delivering anything.
                if (resultCode != Activity.RESULT_OK)
                    break;

                resumeLocationRequests();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager must exist before the listener and the fused client before its callback,
        // since each init step skips when its dependency is null.
        initLocationManager();
        initFusedClient();
        initLocationCallback();
        initLocationListener();
        // Created here, which is why requests must wait until onCreate has run.
        disposables = new CompositeDisposable();
    }

    @Override
    protected void onDestroy() {
        // Updates are removed before the delegate is cleared, so no fix reaches the activity while
        // it is torn down.
        if (fusedLocationClient != null) {
            if (fusedCallback != null) {
                fusedLocationClient.removeLocationUpdates(fusedCallback);
                fusedCallback.clearDelegate();
            }
            fusedLocationClient = null;
        }
        if (timeoutSubscription != null) {
            timeoutSubscription.dispose();
            timeoutSubscription = null;
        }
        if (yandexSubscription != null) {
            yandexSubscription.dispose();
            yandexSubscription = null;
        }
        if (fusedCallback != null)
            fusedCallback.clearDelegate();
        fusedCallback = null;
        // Dropping the receivers keeps late results from reaching a destroyed activity.
        pendingListener = null;
        fallbackListener = null;
        if (locationManager != null) {
            if (locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
            locationManager = null;
        }
        locationListener = null;
        // Also cancels any permission request still in flight from requestYandexLocation.
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume; unregistering a receiver that is not
        // registered throws, so the two must stay balanced.
        unregisterReceiver(gpsStateReceiver);
        if (locationManager != null) {
            if (locationListener != null)
                locationManager.removeUpdates(locationListener);
        }
        if (fusedLocationClient != null) {
            if (fusedCallback != null) {
                fusedLocationClient.removeLocationUpdates(fusedCallback);
                // Clearing the delegate makes the next requestFusedUpdates rebuild the callback
                // through requestLocation.
                fusedCallback.clearDelegate();
            }
        }
        if (yandexSubscription != null) {
            if (!yandexSubscription.isDisposed())
                yandexSubscription.dispose();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // GPS switched on while the screen is open restarts the location requests.
        gpsStateReceiver.setListener(new GpsStateChangeReceiver.GpsStateListener() {
            @Override
            public void onLocationPermissionMissing() {
            }

            @Override
            public void onStateChanged(boolean isGpsEnabled) {
                if (isGpsEnabled) resumeLocationRequests();
            }
        });
        // Listens for provider change broadcasts, registered as not exported to other apps.
        ContextCompat.registerReceiver(this, gpsStateReceiver,
                new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);

        // The result is stored in LocationState even when no receiver is waiting.
        if (LocationState.getInstance().getCurrentLocation() == null
                && !PromotionRepository.getInstance().isCompareLinkInitialized())
            resumeLocationRequests();
    }


    /**
     * A receiver is called once per request; the field holding it is nulled right after the call.
     */
    public interface LocationReceiver {
        void onLocationReceived(Location location);
    }
}
