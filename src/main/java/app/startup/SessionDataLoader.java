/*
 * Starts, reloads and tears down a taxi-ordering session through one lazily created shared
 * instance. loadAllData runs several sync steps in parallel: requirements, customization, taxi
 * company, user settings, language and map tile source. It reports TRUE or the first error on
 * loadedSubject. The user-settings step, when a token exists, drives an ordered chain of client,
 * payment, crew type, address, promo and order loads. Each step turns a BehaviorSubject into a
 * Completable that it finishes when its load ends or the cache is current. Progress flags live in
 * plain fields mirrored into BehaviorSubjects. The reset methods return shared repositories to a
 * blank state, and logout also clears every tracked subscription.
 */
package app.startup;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import auth.AuthProvider;
import ordercancel.CancelReasonsRepository;
import app.city.LocationState;
import app.client.ClientInfoRepository;
import app.company.TaxiCompanyRepository;
import app.config2.CustomizationManager;
import crewtypes.CrewTypeManager;
import app.departure.DepartureTimeManager;
import app.garlavex.GarlaVexManager;
import app.language.LanguageManager;
import app.log.AppLogger;
import app.map.MapSettings;
import app.order.OrderController;
import app.orders.OrdersHistoryManager;
import app.photos.SelectedPhotosHolder;
import app.prefs.PreferencesStore;
import app.promotion.PromotionRepository;
import app.security.AppPreferences;
import app.security.AuthRequirements;
import app.security.DeviceIdProvider;
import app.crews.SettingsStore;

import appstate.PaymentManager;

import analytics.AnalyticsTracker;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.application_provider.models.ApiVersion;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.locale_provider.models.Language;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.utils.Util;
import com.zenrenix.taxophone.view.activities.TaxiCompanyActivity;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.processors.BehaviorProcessor;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import news.NewsRepository;


import push.PushMessageHandler;

import requirements.RequirementsRepository;

import settings2.JaldaToRepository;

/**
 * Each boolean flag is paired with a BehaviorSubject, so screens that subscribe late still get the
 * latest value.
 */
public class SessionDataLoader {

    /**
     * getInstance assigns this without locking, so the first call is expected to come from a
     * single thread; two threads arriving together could each build an instance.
     */
    private static SessionDataLoader instance;

    /**
     * Holds every subscription started by the sync steps and by syncFavourites, so
     * clearSessionOnLogout can cancel them all in one call.
     */
    private final CompositeDisposable disposables;
    private final DeviceIdProvider preferencesStorage;
    /**
     * Gets TRUE when every step merged in loadAllData completes, or that flow's first error.
     */
    private final BehaviorSubject loadedSubject;
    /**
     * Gets TRUE when the orders load in syncFavourites completes successfully.
     */
    private final BehaviorSubject savedAddressesSubject;
    /**
     * Gets TRUE from onLoadComplete, which runs in doFinally of the client chain, so it fires
     * whether that chain succeeded or failed.
     */
    private final BehaviorSubject favouritesSubject;
    /**
     * Starts as FALSE, so subscribers get a value before any sync has run.
     */
    private final BehaviorSubject statusSubject;
    /**
     * Starts as FALSE, like statusSubject.
     */
    private final BehaviorSubject locationsSubject;
    /**
     * Gets TRUE when the departure date load in loadAllData succeeds and FALSE when it fails.
     */
    private final BehaviorProcessor vtmSubject;
    /**
     * Source of nextRequestId; the first id handed out is "1".
     */
    private final AtomicInteger requestCounter;
    /**
     * Random for each instance, so a new singleton, for example after the process restarts,
     * reports a different value.
     */
    private final UUID instanceId;

    /**
     * Handle of the disk cache clearing started by startLoading; disposeLoad and disposeIfActive
     * release it.
     */
    private Disposable loadDisposable;
    private boolean dataReady;
    /**
     * Boxed, so it stays null until setSyncResult is called.
     */
    private Boolean syncResult;
    /**
     * Held only in memory; resetSession and clearSessionOnLogout set it back to false.
     */
    private boolean offlineMode;
    private boolean nightModeEnabled;
    /**
     * Changed only through setSyncInProgress, so statusSubject always holds the same value.
     */
    private boolean syncInProgress;
    /**
     * Changed only through setLocationsLoaded, so locationsSubject always holds the same value.
     */
    private boolean locationsLoaded;

    public SessionDataLoader() {
        disposables = new CompositeDisposable();
        loadedSubject = BehaviorSubject.create();
        savedAddressesSubject = BehaviorSubject.create();
        favouritesSubject = BehaviorSubject.create();
        statusSubject = BehaviorSubject.createDefault(Boolean.FALSE);
        locationsSubject = BehaviorSubject.createDefault(Boolean.FALSE);
        vtmSubject = BehaviorProcessor.create();
        requestCounter = new AtomicInteger();
        instanceId = UUID.randomUUID();
        syncInProgress = false;
        locationsLoaded = false;

        // Runs on every construction, so the first getInstance call also marks AuthProvider
        // initialized.
        AuthProvider.getInstance().markInitialized();
        preferencesStorage = new DeviceIdProvider();
    }

    public static SessionDataLoader getInstance() {
        if (instance == null) {
            instance = new SessionDataLoader();
        }
        return instance;
    }

    /**
     * Clears Glide's disk cache on an io thread, which that call needs, and disposes its own
     * handle on success; failures are only logged.
     */
    public void startLoading() {
        loadDisposable = Completable
            .fromAction(SessionDataLoader::clearImageCache)
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .subscribe(
                this::disposeLoad,
                error -> AppLogger.getInstance().logException(error)
            );
    }

    /**
     * Saves the order template instead of dropping it, clears selected bonuses, promotions and
     * photos, then runs the shared resetSession.
     */
    public void resetForLogin() {
        OrderController.getInstance().saveOrderTemplate();
        PaymentManager.getInstance().resetSelectedBonuses();
        PromotionRepository.getInstance().reset();
        SelectedPhotosHolder.getInstance().clearPhotos();
        resetSession();
    }

    /**
     * Unlike resetForLogin, this removes the order template and the active order instead of saving
     * them, and resets payment changes rather than bonuses.
     */
    public void resetForNewUser() {
        OrderController.getInstance().resetForPreOrder();
        OrderController.getInstance().clearOrderTemplate();
        OrderController.getInstance().removeActiveOrder();
        PaymentManager.getInstance().resetChanges();
        SelectedPhotosHolder.getInstance().clearPhotos();
        PromotionRepository.getInstance().reset();
        resetSession();
    }

    /**
     * The widest reset: besides resetSession it clears cards, customization and temporary auth and
     * marks client info for update.
     */
    public void resetForLogout() {
        ClientInfoRepository.getInstance().markUpdatePending();
        CustomizationManager.getInstance().reset();
        PaymentManager.getInstance().clearCardList();
        CrewTypeManager.getInstance().setRefreshNeeded(false);
        OrderController.getInstance().destroyOrderTemplate();
        AuthProvider.getInstance().clearTempAuth();
        resetSession();
        // Runs after resetSession, so the startLoading handle is released before the subscription
        // container is cleared.
        clearSessionOnLogout();
    }

    private void disposeLoad() {
        loadDisposable.dispose();
    }

    public void clearWord() {
        AppPreferences.clearWord();
    }

    public void clearUserPin() {
        AppPreferences.clearUserPin();
    }

    /**
     * Clears only the fingerprint flag; the PIN and the word have their own clear methods.
     */
    public void clearSessionLocks() {
        AppPreferences.clearUseFingerPrint();
    }

    public void clearAppId() {
        AppPreferences.clearAppId();
    }

    public boolean isWordEnabled() {
        return AppPreferences.isWordEnabled();
    }

    public String getAppId() {
        return AppPreferences.getAppId();
    }

    /**
     * Reads the id through DeviceIdProvider using the application context, not a screen context.
     */
    public String getDeviceId() {
        return preferencesStorage.readDeviceId(TaxophoneApplication.instance());
    }

    public BehaviorSubject getRequestStatusSubject() {
        return statusSubject;
    }

    public BehaviorProcessor getSelectedVtmSubject() {
        return vtmSubject;
    }

    public BehaviorSubject getLocationsSubject() {
        return locationsSubject;
    }

    public void clearSessionLocksAgain() {
        AppPreferences.clearUseFingerPrint();
    }

    public String getUserPin() {
        return AppPreferences.getUserPin();
    }

    public String getInstanceIdString() {
        return instanceId.toString();
    }

    /**
     * Parses the api_version resource as major.minor; for example a value "3.7" splits into "3"
     * and "7" and gives ApiVersion(3, 7).
     */
    public ApiVersion getApiVersion() {
        String[] parts = TaxophoneApplication.instance()
            .getString(R.string.api_version)
            .split("\\.");

        // A value with no dot or with two dots gives 1 or 3 parts and goes straight to the unknown
        // version.
        if (parts.length == 2) {
            try {
                int major = Integer.parseInt(parts[0]);
                int minor = Integer.parseInt(parts[1]);
                return new ApiVersion(major, minor);
            } catch (Throwable error) {
                AppLogger.getInstance().logException(error);
            }
        }

        return ApiVersion.getUnknown();
    }

    public BehaviorSubject getFavouritesSubject() {
        return favouritesSubject;
    }

    public BehaviorSubject getSavedAddressesSubject() {
        return savedAddressesSubject;
    }

    public BehaviorSubject getLoadedSubject() {
        return loadedSubject;
    }

    /**
     * Maps the ordinal written by setDarkMode back to an enum constant. Reordering DarkMode
     * constants would change the meaning of stored values. Any ordinal other than DARK or WHITE
     * gives SYSTEM.
     */
    public DarkMode getDarkMode() {
        int storedMode = AppPreferences.getDarkMode();

        if (storedMode == DarkMode.DARK.ordinal()) {
            return DarkMode.DARK;
        }

        if (storedMode == DarkMode.WHITE.ordinal()) {
            return DarkMode.WHITE;
        }

        return DarkMode.SYSTEM;
    }

    /**
     * isAppVersionSupported compares this value with the app's version code.
     */
    public int getMinAndroidVersion() {
        return CustomizationManager.getInstance().getInt("min_android_version");
    }

    /**
     * Used as the pause after loadClientInfo in the syncFavourites chain. It is 1000 ms when the
     * active client has no payment gate owner id, the case in which loadClientInfo creates a
     * client. Otherwise it is 1 ms, including when there is no active client.
     */
    private long getUpdateDelay() {
        ClientInfo clientInfo = getActiveClientInfo();
        return clientInfo != null && TextUtils.isEmpty(clientInfo.getPaymentGateOwnerId())
            ? 1000L
            : 1L;
    }

    /**
     * Compares the installed version code with the customized minimum; for example a minimum of
     * 120 and a code of 118 gives false.
     */
    public boolean isAppVersionSupported(Context context) {
        int minAppVersion = getMinAndroidVersion();

        int currentAppVersion;
        try {
            currentAppVersion = PreferencesStore.getAppVersionCode(context);
        } catch (PackageManager.NameNotFoundException error) {
            AppLogger.getInstance().logException(error);
            // When the package lookup fails the version counts as equal to the minimum, so the
            // check passes.
            currentAppVersion = minAppVersion;
        }

        return currentAppVersion >= minAppVersion;
    }

    public boolean isLightMode() {
        return getDarkMode() == DarkMode.WHITE;
    }

    public boolean isDarkModeOn() {
        return getDarkMode() == DarkMode.DARK;
    }

    public boolean isUseFingerPrint() {
        return AppPreferences.isUseFingerPrint();
    }

    public boolean isOfflineModeOn() {
        return offlineMode;
    }

    public boolean isCodeOrBiometricRequired() {
        return AuthRequirements.isCodeOrBiometricRequired();
    }

    public boolean isLocationsLoaded() {
        return locationsLoaded;
    }

    public boolean isSyncInProgress() {
        return syncInProgress;
    }

    public boolean isDataReady() {
        return dataReady;
    }

    public boolean isNeedToRestart() {
        return AppPreferences.isNeedToRestart();
    }

    public void setDataReady(boolean dataReady) {
        this.dataReady = dataReady;
    }

    public Boolean getSyncResult() {
        return syncResult;
    }

    /**
     * Each call returns the next count as a string, "1", "2" and so on, from this instance's
     * creation; past Integer.MAX_VALUE the count wraps to negative values.
     */
    public synchronized String nextRequestId() {
        return String.valueOf(requestCounter.addAndGet(1));
    }

    public void setSyncResult(Boolean syncResult) {
        this.syncResult = syncResult;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    public void setWordEnabled(boolean enabled) {
        AppPreferences.setWordEnabled(enabled);
    }

    /**
     * Stores the enum ordinal, which getDarkMode maps back.
     */
    public void setDarkMode(DarkMode darkMode) {
        AppPreferences.setDarkMode(darkMode.ordinal());
    }

    /** Whether the night theme is on now (screens report it when the system ui mode changes). */
    public void setNightModeEnabled(boolean enabled) {
        nightModeEnabled = enabled;
    }

    public void setNeedToRestart(boolean enabled) {
        AppPreferences.setNeedToRestart(enabled);
    }

    public void setUseFingerPrint(boolean enabled) {
        AppPreferences.setUseFingerPrint(enabled);
    }

    /**
     * Null or empty ids are ignored, so this never clears a stored id; clearAppId does that.
     */
    public void setAppId(String paymentGateOwnerId) {
        if (paymentGateOwnerId != null && !paymentGateOwnerId.isEmpty()) {
            AppPreferences.setAppId(paymentGateOwnerId);
        }
    }

    /**
     * Throws IllegalArgumentException for null or empty input and stores only the Util.md5Base64
     * digest, so getUserPin returns the digest rather than the code that was entered.
     */
    public void setPinCode(String plainCode) {
        if (plainCode == null || plainCode.isEmpty()) {
            throw new IllegalArgumentException("PIN cannot be empty");
        }

        AppPreferences.setUserPin(Util.md5Base64(plainCode));
    }

    /**
     * Each sync step uses the same pattern. A fresh BehaviorSubject is completed or failed by the
     * load callback, and ignoreElements turns it into the Completable that loadAllData merges.
     * When the cache is still current, the repository is marked CACHE_CHECKED and the subject
     * completes at once. The load is subscribed here, when the method is called, not when the
     * returned Completable is subscribed.
     */
    private Completable syncRequirements(
        VtmInfo vtmInfo
    ) {
        // A new subject for each call, so a later loadAllData starts from an unfinished state.
        BehaviorSubject completable = BehaviorSubject.create();
        RequirementsRepository repository = RequirementsRepository.getInstance();

        if (RequirementsRepository.needsRefresh(repository.getDefaultRequirements(), vtmInfo)) {
            AppLogger.getInstance().debug(SessionDataLoader.class, "shouldUpdateListRequirements == true");
            // Load errors go through onLoadError, which fails this step and with it the merged
            // flow in loadAllData.
            disposables.add(
                repository.loadRequirements()
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                        completable::onComplete,
                        error -> onLoadError(completable, error)
                    )
            );
        } else {
            repository.setCacheType(CacheableData.CacheDataType.CACHE_CHECKED);
            completable.onComplete();
        }

        // A BehaviorSubject replays its terminal event, so subscribing after it completed still
        // sees completion.
        return completable.ignoreElements();
    }

    /**
     * Reloads the company for vtmInfo.getKey() when the stored entry for this vtm is outdated; any
     * emitted company completes the step.
     */
    private Completable syncTaxiCompany(
        VtmInfo vtmInfo
    ) {
        BehaviorSubject completable = BehaviorSubject.create();
        TaxiCompanyRepository repository = TaxiCompanyRepository.getInstance();

        if (TaxiCompanyRepository.isOutdated(repository.getCompanyInfo(vtmInfo), vtmInfo)) {
            AppLogger.getInstance().debug(TaxiCompanyActivity.class, "shouldUpdateTaxiCompany == true");

            disposables.add(
                ((Single<TaxiCompanyTimestamped>) repository.loadCompany(vtmInfo.getKey()))
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                        company -> onTaxiCompanyCached(completable, company),
                        error -> onLoadError(completable, error)
                    )
            );

            // Clears the image disk cache when fresh company data is requested, alongside the
            // request rather than after it finishes.
            clearImageCache();
        } else {
            repository.updateCacheType(
                CacheableData.CacheDataType.CACHE_CHECKED,
                vtmInfo
            );

            completable.onComplete();
        }

        return completable.ignoreElements();
    }

    /**
     * With a token, a login check runs. A false result completes this step at once, and
     * syncFavourites then runs in either case. Its paired client-list and orders fetch also
     * completes the subject, which has no effect if the subject is already complete. Without a
     * token, only crew types are refreshed, both progress flags become TRUE, and the step
     * completes at once.
     */
    private Completable syncUserSettings(
        VtmInfo vtmInfo
    ) {
        BehaviorSubject completable = BehaviorSubject.create();

        if (AuthProvider.getInstance().hasToken()) {
            disposables.add(
                ((Single<Boolean>) AuthProvider.getInstance().checkLogin()).subscribeOn(Schedulers.io())
                    .doOnSuccess(allowed -> completeIfFalse(completable, allowed))
                    .doAfterSuccess(allowed -> syncFavourites(completable, vtmInfo, allowed))
                    .subscribe(
                        allowed -> onDarkModeSynced(allowed),
                        error -> onLoadError(completable, error)
                    )
            );
        } else {
            // The crew type refresh runs on its own here; its errors are logged and do not hold up
            // this step.
            disposables.add(
                syncCrewTypes(vtmInfo).subscribe(
                    SessionDataLoader::onStatusDone,
                    AppLogger.getInstance()::logException
                )
            );

            // Both flags become TRUE at once, so anything waiting on statusSubject or
            // locationsSubject continues for a session without a token.
            setLocationsLoaded(true);
            setSyncInProgress(true);
            completable.onComplete();
        }

        return completable.ignoreElements();
    }

    private Completable syncCustomization(
        VtmInfo vtmInfo
    ) {
        BehaviorSubject completable = BehaviorSubject.create();
        CustomizationManager manager = CustomizationManager.getInstance();

        // Same cache pattern as syncRequirements; a reload also clears the image disk cache.
        if (CustomizationManager.isOutdated(manager.getCustomization(), vtmInfo)) {
            AppLogger.getInstance().debug(SessionDataLoader.class, "shouldUpdateCustomization == true");

            disposables.add(
                manager.load()
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                        completable::onComplete,
                        error -> onLoadError(completable, error)
                    )
            );

            clearImageCache();
        } else {
            manager.setCacheType(CacheableData.CacheDataType.CACHE_CHECKED);
            completable.onComplete();
        }

        return completable.ignoreElements();
    }

    /**
     * Without a token this completes at once. Otherwise it applies the device's selected language
     * code as a SYSTEM language if LanguageManager supports it. An unsupported code just completes
     * the step. changeLanguage errors are logged rather than passed on.
     */
    private Completable syncLanguage() {
        BehaviorSubject completable = BehaviorSubject.create();

        if (!AuthProvider.getInstance().hasToken()) {
            completable.onComplete();
            return completable.ignoreElements();
        }

        String languageCode = LanguageManager.getInstance().getSelectedCode(TaxophoneApplication.instance());

        if (LanguageManager.getInstance().isSupported(languageCode)) {
            Language selectedLanguage = new Language(languageCode, Language.LanguageType.SYSTEM);

            disposables.add(
                LanguageManager.getInstance().changeLanguage(selectedLanguage)
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                        completable::onComplete,
                        AppLogger.getInstance()::logException
                    )
            );
        } else {
            completable.onComplete();
        }

        return completable.ignoreElements();
    }

    /**
     * Called without a token straight from syncUserSettings, and with a token inside the
     * syncFavourites chain; load errors are only logged through logCrewTypesError.
     */
    private Completable syncCrewTypes(
        VtmInfo vtmInfo
    ) {
        BehaviorSubject completable = BehaviorSubject.create();
        CrewTypeManager manager = CrewTypeManager.getInstance();

        if (CrewTypeManager.needsRefresh(manager.getCrewTypes(), vtmInfo)) {
            AppLogger.getInstance().debug(SessionDataLoader.class, "shouldUpdateListCrewTypes == true");

            disposables.add(
                manager.loadCrewTypes()
                    .ignoreElement()
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                        completable::onComplete,
                        SessionDataLoader::logCrewTypesError
                    )
            );
        } else {
            manager.setCacheType(CacheableData.CacheDataType.CACHE_CHECKED);
            completable.onComplete();
        }

        return completable.ignoreElements();
    }

    /**
     * Calls registration only when both an auth token and a non-empty push token exist; otherwise
     * returns TRUE without a request, so callers see success either way.
     */
    private Single<Boolean> registerPushDevice() {
        if (AuthProvider.getInstance().hasToken()
            && PushMessageHandler.getInstance().getPushToken() != null
            && !PushMessageHandler.getInstance().getPushToken().isEmpty()) {
            return PushMessageHandler.getInstance().registerDeviceAsync(true);
        }

        return Single.just(Boolean.TRUE);
    }

    /**
     * Same as registerPushDevice, but also skips the call when the handler reports the push token
     * already processed.
     */
    private Single<Boolean> registerPushDeviceIfNotProcessed() {
        if (AuthProvider.getInstance().hasToken()
            && !PushMessageHandler.getInstance().isPushTokenProcessed()
            && PushMessageHandler.getInstance().getPushToken() != null
            && !PushMessageHandler.getInstance().getPushToken().isEmpty()) {
            return PushMessageHandler.getInstance().registerDeviceAsync(true);
        }

        return Single.just(Boolean.TRUE);
    }

    // First entity, family super-user or personal non-family account
    private ClientInfo getActiveClientInfo() {
        List<ClientInfo> clients = ClientInfoRepository.getInstance().getClientsSnapshot();

        if (clients == null || clients.isEmpty()) {
            return null;
        }

        // Returns the first match in list order and skips null entries; a null or empty snapshot,
        // or no match, gives null.
        for (ClientInfo clientInfo : clients) {
            if (clientInfo != null && (
                clientInfo.isEntityClientType()
                    || clientInfo.isFamilyAccountForSuperUser()
                    || (clientInfo.isPersonalAccount() && !clientInfo.isFamilyAccountForSimpleUser())
            )) {
                return clientInfo;
            }
        }

        return null;
    }

    /**
     * Creates a client that carries only the stored app id when the active client has no payment
     * gate owner id. With no active client, or with an id already set, it returns TRUE without a
     * request.
     */
    private Single loadClientInfo() {
        ClientInfo clientInfo = getActiveClientInfo();

        if (clientInfo == null || !TextUtils.isEmpty(clientInfo.getPaymentGateOwnerId())) {
            return Single.just(Boolean.TRUE);
        }

        return ClientInfoRepository.getInstance().createClient(
            null,
            null,
            null,
            null,
            getAppId(),
            null
        );
    }

    /**
     * Requests promo codes for the current client's id; with no current client it completes at
     * once.
     */
    private Completable syncClientFavourites() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        if (clientInfo != null) {
            return PromotionRepository.getInstance()
                .requestPromoCodes(clientInfo.getId())
                .ignoreElement();
        }

        return Completable.complete();
    }

    /**
     * Reconciles saved address history with the current client's favourites. If the client has
     * favourites and there is no history, history is rebuilt from current accounts. If there is
     * history and no favourites, a client is created with favourites converted from history. For
     * example, 3 favourites and 0 saved addresses takes the first branch. Differing non-empty
     * lists are left alone, and matching lists rebuild history from accounts again. With no
     * current client it completes at once.
     */
    private Completable mergeFavourites(
        List savedAddresses
    ) {
        ClientInfoRepository repository = ClientInfoRepository.getInstance();
        ClientInfo currentClient = repository.getCurrentClient();

        if (currentClient == null) {
            return Completable.complete();
        }

        if (currentClient.getFavourites() != null
            && !currentClient.getFavourites().isEmpty()
            && (savedAddresses == null || savedAddresses.isEmpty())) {
            List accounts = repository.getCurrentAccounts();

            // A null or empty account list makes the replacement a no-op.
            return accounts != null && !accounts.isEmpty()
                ? SavedAddressesProvider.getInstance().replaceHistory(accounts)
                : Completable.complete();
        }

        if (savedAddresses != null && !savedAddresses.isEmpty()
            && (currentClient.getFavourites() == null || currentClient.getFavourites().isEmpty())) {
            return ClientInfoRepository.getInstance().createClient(
                null,
                null,
                null,
                null,
                null,
                repository.convertHistoryToFavourites(savedAddresses)
            ).ignoreElement();
        }

        if (!SavedAddressesProvider.getInstance().isSameAddressList(
            savedAddresses,
            currentClient.getFavourites()
        )) {
            return Completable.complete();
        }

        List accounts = repository.getCurrentAccounts();

        return accounts != null && !accounts.isEmpty()
            ? SavedAddressesProvider.getInstance().replaceHistory(accounts)
            : Completable.complete();
    }

    /**
     * Starts three subscriptions from two shared flows, the client list fetch and the orders load.
     * Both together complete the caller's subject, the client list alone drives the long ordered
     * chain, and the orders load alone marks saved addresses loaded. Each flow is therefore
     * subscribed twice. The allowed argument is not read.
     */
    private void syncFavourites(
        BehaviorSubject completable,
        VtmInfo vtmInfo,
        Boolean allowed
    ) {
        Completable mergeFlow = ClientInfoRepository.getInstance()
            .fetchClientList()
            .ignoreElement();

        Completable orderFlow = OrderController.getInstance().loadOrders();
        Completable allFlows = Completable.mergeArray(mergeFlow, orderFlow);
        // These local subjects are completed by onLoadComplete and by the orders subscription;
        // they are neither stored nor returned.
        BehaviorSubject checkSubject = BehaviorSubject.create();
        BehaviorSubject loadClientSubject = BehaviorSubject.create();
        BehaviorSubject syncSubject = BehaviorSubject.create();

        // Errors of this pair are only logged and never reach the caller's subject.
        disposables.add(
            allFlows.subscribe(
                completable::onComplete,
                SessionDataLoader::logTaxiCompanyError
            )
        );

        // Steps run strictly in order: client list, client creation if needed plus getUpdateDelay,
        // client infos, the payment gate check, then crew types, cards, family cards, preliminary
        // cost, the history merge, promo codes and JaldaTo orders. defer makes loadClientInfo and
        // syncClientFavourites read client state only when their turn comes. syncCrewTypes is
        // called while the chain is built, so its load starts at once and andThen only waits for
        // its subject.
        disposables.add(
            mergeFlow
                .andThen(Completable.defer(() -> loadClientInfo().ignoreElement().delay(getUpdateDelay(), TimeUnit.MILLISECONDS)))
                .andThen(ClientInfoRepository.getInstance().fetchClientInfos().ignoreElement())
                .subscribeOn(Schedulers.io())
                .doOnComplete(() -> {
                    // Runs after client infos are fetched, so getActiveClientInfo sees the latest
                    // payment gate owner id.
                    checkPaymentGateOwner();
                })
                .andThen(syncCrewTypes(vtmInfo))
                .andThen(PaymentManager.getInstance().loadCards(true).ignoreElement())
                .andThen(PaymentManager.getInstance().getFamilyCardsObservable(true).ignoreElements())
                .andThen(OrderController.getInstance().getPreliminaryCostDefault().ignoreElement())
                .andThen((Single<List>) SavedAddressesProvider.getInstance().loadFilteredHistory())
                .flatMapCompletable(this::mergeFavourites)
                .andThen(Completable.defer(this::syncClientFavourites))
                .andThen(JaldaToRepository.getInstance().loadOrders().ignoreElement())
                .doFinally(() -> onLoadComplete(loadClientSubject, checkSubject))
                .subscribe(
                    SessionDataLoader::onSessionCleared,
                    SessionDataLoader::onSessionError
                )
        );

        // doFinally completes syncSubject even on failure, while only a successful load marks
        // saved addresses loaded.
        disposables.add(
            orderFlow
                .subscribeOn(Schedulers.io())
                .doFinally(syncSubject::onComplete)
                .doOnComplete(() -> markSavedAddressesLoaded())
                .subscribe(
                    SessionDataLoader::onAddressesCleared,
                    SessionDataLoader::onAddressesError
                )
        );
    }

    /**
     * With no active client this does nothing. If the client's payment gate owner id differs from
     * the stored app id, ignoring case, it stores the new id and re-registers push. For example,
     * stored "abc" and owner "ABC" count as equal. Otherwise, including an empty id, it only makes
     * sure the device is registered once.
     */
    private void checkPaymentGateOwner() {
        ClientInfo clientInfo = getActiveClientInfo();
        String currentAppId = AppPreferences.peekAppId();

        if (clientInfo == null) {
            return;
        }

        String paymentGateOwnerId = clientInfo.getPaymentGateOwnerId();

        if (paymentGateOwnerId != null
            && !paymentGateOwnerId.isEmpty()
            && !paymentGateOwnerId.equalsIgnoreCase(currentAppId)) {
            setAppId(paymentGateOwnerId);
            reregisterPushDevice();
        } else {
            ensurePushDeviceRegistered();
        }
    }

    /**
     * Unregisters the device for the current user id, then registers again; the two calls always
     * run in that order because of flatMap.
     */
    private void reregisterPushDevice() {
        String userId = AuthProvider.getInstance().getCurrentUserId();

        disposables.add(
            ((Single<Boolean>) PushMessageHandler.getInstance()
                .unregisterDeviceAsync(userId, true))
                .flatMap(this::registerPushDeviceAfterUnregister)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    SessionDataLoader::onPushDeviceReregistered,
                    SessionDataLoader::onPushDeviceReregisterError
                )
        );
    }

    /**
     * The unregister result is ignored; this only lets flatMap call registerPushDevice.
     */
    private Single<Boolean> registerPushDeviceAfterUnregister(Boolean allowed) {
        return registerPushDevice();
    }

    private void ensurePushDeviceRegistered() {
        disposables.add(
            registerPushDeviceIfNotProcessed()
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    SessionDataLoader::onPushDeviceRegistered,
                    SessionDataLoader::logPushDeviceRegisterError
                )
        );
    }

    /**
     * Any provider not listed, including null, falls back to "gis", the same name as DOUBLE_GIS.
     */
    private String getMapProviderName() {
        MapSettings.MapProvider provider = MapSettings.getInstance().getMapProvider();

        if (provider == MapSettings.MapProvider.DOUBLE_GIS) {
            return "gis";
        }

        if (provider == MapSettings.MapProvider.OSM) {
            return "osm";
        }

        if (provider == MapSettings.MapProvider.CUSTOM) {
            return "custom";
        }

        return "gis";
    }

    /**
     * Logs the selected city with the vtm title when a city is found. It then merges the sync
     * steps, watches the departure date for vtmSubject and loads news; these three run
     * independently of each other.
     */
    public void loadAllData(VtmInfo vtmInfo) {
        CityInfo cityInfo = GarlaVexManager.getInstance().findSelectedCity();

        if (cityInfo != null) {
            AnalyticsTracker.getInstance().logCustomEvent(cityInfo.getName(), vtmInfo.getTitle());
        }

        // mergeArray subscribes to all steps together and finishes on the last completion or the
        // first error. Most step methods already started their loads when called here.
        Completable syncFlow = Completable.mergeArray(
            syncRequirements(vtmInfo),
            syncCustomization(vtmInfo),
            syncTaxiCompany(vtmInfo),
            syncUserSettings(vtmInfo),
            syncLanguage(),
            new CacheableTileProvider(getMapProviderName(), 512, 512).verifyCustomSource()
        );

        // An error ends loadedSubject for the life of this instance, since a BehaviorSubject
        // ignores onNext after onError.
        disposables.add(
            syncFlow.subscribe(
                this::notifyLoadFinished,
                loadedSubject::onError
            )
        );

        // Results move to the main thread and become TRUE or FALSE on vtmSubject.
        disposables.add(
            ((Single<Date>) DepartureTimeManager.getInstance().observeDepartureDateChanges())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    this::onDateSynced,
                    this::onLoadFailed
                )
        );

        // The news list is discarded by onFavouritesLoaded; only errors are logged.
        disposables.add(
            NewsRepository.getInstance()
                .loadNews()
                .subscribeOn(Schedulers.io())
                .subscribe(
                    SessionDataLoader::onFavouritesLoaded,
                    AppLogger.getInstance()::logException
                )
        );
    }

    /**
     * Shared by all three reset paths: it clears cached session data across repositories, disposes
     * the startLoading work and leaves offline mode. It does not cancel subscriptions held in
     * disposables; clearSessionOnLogout does that.
     */
    public void resetSession() {
        CrewTypeManager.getInstance().clearCache();
        RequirementsRepository.getInstance().reset();
        PaymentManager.getInstance().resetAll();
        SettingsStore.getInstance().reset();
        OrderController.getInstance().clearOrderData();
        LocationState.getInstance().resetLocationTime();
        LocationState.getInstance().setCurrentLocation(null);
        CancelReasonsRepository.getInstance().reset();
        OrdersHistoryManager.getInstance().resetCache();
        PromotionRepository.getInstance().setEnabled(false);
        JaldaToRepository.getInstance().resetState();
        disposeIfActive();
        offlineMode = false;
    }

    private void disposeIfActive() {
        Disposable disposable = loadDisposable;
        if (disposable != null && !disposable.isDisposed()) {
            loadDisposable.dispose();
        }
    }

    /**
     * Glide requires clearDiskCache to be called off the main thread.
     */
    private static void clearImageCache() {
        com.bumptech.glide.Glide.get(TaxophoneApplication.instance()).clearDiskCache();
    }

    /**
     * Clears the invalid promo only when the client has no ref code from users while
     * PromotionRepository holds a non-empty raw referral; every other combination is left alone.
     */
    private void refreshReferralCode() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        if (clientInfo == null) {
            return;
        }

        String newRef = PromotionRepository.getInstance().getReferralRaw();
        String oldRef = clientInfo.getRefCodeFromUsers();

        if ((oldRef == null || oldRef.isEmpty()) && (newRef != null && !newRef.isEmpty())) {
            PromotionRepository.getInstance().clearInvalidPromo();
        }
    }

    private void markSavedAddressesLoaded() {
        savedAddressesSubject.onNext(Boolean.TRUE);
    }

    private void notifyLoadFinished() {
        loadedSubject.onNext(Boolean.TRUE);
    }

    /**
     * Runs from doFinally of the client chain, so it fires on success, error or disposal. The
     * second parameter receives syncFavourites' checkSubject. It sets both progress flags TRUE,
     * completes both subjects, emits TRUE on favouritesSubject and resets crew type and payment
     * change state.
     */
    private void onLoadComplete(
        BehaviorSubject loadClientSubject,
        BehaviorSubject syncSubject
    ) {
        refreshReferralCode();
        setSyncInProgress(true);
        loadClientSubject.onComplete();
        PaymentManager.getInstance().resetChanges();
        setLocationsLoaded(true);
        syncSubject.onComplete();
        favouritesSubject.onNext(Boolean.TRUE);
        CrewTypeManager.getInstance().reset();
        ClientInfoRepository.getInstance().updatePaymentOwner();
        PaymentManager.getInstance().reSaveAuctionOptions();
    }

    private void setSyncInProgress(boolean syncInProgress) {
        this.syncInProgress = syncInProgress;
        statusSubject.onNext(syncInProgress);
    }

    private void setLocationsLoaded(boolean locationsLoaded) {
        this.locationsLoaded = locationsLoaded;
        locationsSubject.onNext(locationsLoaded);
    }

    /**
     * Besides disposing repository streams and clearing stored auth content and order storage,
     * this cancels every sync still running through clearSubscriptions.
     */
    private void clearSessionOnLogout() {
        LanguageManager.getInstance().dispose();
        NewsRepository.getInstance().cancelPending();
        ClientInfoRepository.getInstance().dispose();
        AuthProvider.getInstance().clearContentUri();
        OrderController.getInstance().clearOrderStorage();
        clearSubscriptions();
        offlineMode = false;
    }

    private void clearSubscriptions() {
        // clear rather than dispose, so the container still accepts subscriptions on the next
        // loadAllData.
        disposables.clear();
    }

    /**
     * The date itself is not used; success alone sends TRUE.
     */
    private void onDateSynced(Date date) {
        vtmSubject.onNext(Boolean.TRUE);
    }

    private void onLoadFailed(Throwable error) {
        vtmSubject.onNext(Boolean.FALSE);
    }

    /**
     * Success handler for the crew type refresh done without a token; nothing more happens.
     */
    private static void onStatusDone() {

    }

    private static void logRequirementsError(Throwable error) {
        AppLogger.getInstance().logException(error);
    }

    /**
     * The company value is not used; its arrival alone completes the step.
     */
    private static void onTaxiCompanyCached(BehaviorSubject completable, TaxiCompanyTimestamped taxi) {
        completable.onComplete();
    }

    private static void logTaxiCompanyError(Throwable error) {
        AppLogger.getInstance().logException(error);
    }

    /**
     * Receives the news list from loadAllData and discards it.
     */
    private static void onFavouritesLoaded(List news) {

    }

    private static void logPushDeviceRegisterError(Throwable error) {
        AppLogger.getInstance().logException(error);
    }

    private static void onPushDeviceRegistered(Boolean allowed) {

    }

    private static void logSyncError(Throwable error) {
        AppLogger.getInstance().logException(error);
    }

    private static void onSessionCleared() {

    }

    /**
     * Errors of the client chain stop here without logging; onLoadComplete still runs through
     * doFinally.
     */
    private static void onSessionError(Throwable error) {

    }

    private static void onAddressesCleared() {

    }

    private static void onAddressesError(Throwable error) {

    }

    private static void onPushDeviceReregistered(Boolean allowed) {

    }

    private static void onPushDeviceReregisterError(Throwable error) {

    }

    /**
     * Success handler of checkLogin; the result has already been used by the doOnSuccess and
     * doAfterSuccess steps before it.
     */
    private static void onDarkModeSynced(Boolean allowed) {

    }

    /**
     * Completes the subject only when allowed is FALSE; a null allowed throws on unboxing.
     * doOnSuccess ignores the returned value.
     */
    private static boolean completeIfFalse(BehaviorSubject completable, Boolean allowed) {
        if (!allowed) {
            completable.onComplete();
        }

        return allowed;
    }

    /**
     * Fails the step's subject first, which reaches the merged flow in loadAllData, then logs the
     * error.
     */
    private static void onLoadError(BehaviorSubject completable, Throwable error) {
        completable.onError(error);
        AppLogger.getInstance().logException(error);
    }

    private static void logCustomizationError(Throwable error) {
        AppLogger.getInstance().logException(error);
    }

    /**
     * Error handler of the crew type load; it only logs, so the step's subject is left unfinished.
     */
    private static void logCrewTypesError(Throwable error) {
        AppLogger.getInstance().logException(error);
    }
}
