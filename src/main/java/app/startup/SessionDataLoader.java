package app.startup;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import app.auth.AuthProvider;
import app.cancel.CancelReasonsRepositoryHolder;
import app.city.LocationState;
import app.client.ClientInfoRepository;
import app.company.TaxiCompanyRepository;
import app.config2.CustomizationManager;
import app.crew.CrewTypeManager;
import app.departure.DepartureTimeManager;
import app.geo.GeoUtils;
import app.history.OrdersHistoryManagerHolder;
import app.language.LanguageManager;
import app.log.AppLogger;
import app.map.MapSettings;
import app.order.OrderController;
import app.photos.SelectedPhotosHolder;
import app.prefs.PreferencesStore;
import app.promotion.PromotionRepository;
import app.security.AppPreferences;
import app.security.AuthRequirements;
import app.security.DeviceIdProvider;
import app.store.SettingsStore;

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

import app.reactive.t_2;

import news.NewsRepository;

import pg.a_2;
import pg.b_2;

import push.PushMessageHandler;

import requirements.RequirementsRepository;

import settings2.JaldaToRepository;

public class SessionDataLoader {

    private static SessionDataLoader instance;

    private final a_2 disposables;
    private final DeviceIdProvider preferencesStorage;
    private final mh.a_2 loadedSubject;
    private final mh.a_2 savedAddressesSubject;
    private final mh.a_2 favouritesSubject;
    private final mh.a_2 statusSubject;
    private final mh.a_2 locationsSubject;
    private final kh.a_2 vtmSubject;
    private final AtomicInteger requestCounter;
    private final UUID instanceId;

    private b_2 loadDisposable;
    private boolean dataReady;
    private Boolean syncResult;
    private boolean offlineMode;
    private boolean syncInProgress;
    private boolean locationsLoaded;

    public SessionDataLoader() {
        disposables = new a_2();
        loadedSubject = mh.a_2.n0();
        savedAddressesSubject = mh.a_2.n0();
        favouritesSubject = mh.a_2.n0();
        statusSubject = mh.a_2.o0(Boolean.FALSE);
        locationsSubject = mh.a_2.o0(Boolean.FALSE);
        vtmSubject = kh.a_2.A0();
        requestCounter = new AtomicInteger();
        instanceId = UUID.randomUUID();
        syncInProgress = false;
        locationsLoaded = false;

        AuthProvider.getInstance().init();
        preferencesStorage = new DeviceIdProvider();
    }

    public static SessionDataLoader getInstance() {
        if (instance == null) {
            instance = new SessionDataLoader();
        }
        return instance;
    }

    public void startLoading() {
        loadDisposable = mg.b_2
            .q(SessionDataLoader::clearImageCache)
            .u(lh.a_2.b())
            .D(lh.a_2.b())
            .B(
                this::disposeLoad,
                error -> AppLogger.getInstance().logException(error)
            );
    }

    public void resetForLogin() {
        OrderController.getInstance().saveOrderTemplate();
        PaymentManager.getInstance().resetBonusOnly();
        PromotionRepository.getInstance().reset();
        SelectedPhotosHolder.getInstance().clearPhotos();
        resetSession();
    }

    public void resetForNewUser() {
        OrderController.getInstance().resetOrderNotes();
        OrderController.getInstance().sendOrderOnce();
        OrderController.getInstance().removeActiveOrder();
        PaymentManager.getInstance().resetChanges();
        SelectedPhotosHolder.getInstance().clearPhotos();
        PromotionRepository.getInstance().reset();
        resetSession();
    }

    public void resetForLogout() {
        ClientInfoRepository.getInstance().markUpdatePending();
        CustomizationManager.getInstance().reset();
        PaymentManager.getInstance().clearCardList();
        CrewTypeManager.getInstance().setRefreshNeeded(false);
        OrderController.getInstance().destroyTemplate();
        AuthProvider.getInstance().clearSession();
        resetSession();
        clearSessionOnLogout();
    }

    private void disposeLoad() {
        loadDisposable.f();
    }

    public void clearStoredToken() {
        AppPreferences.clearWord();
    }

    public void clearStoredSettings() {
        AppPreferences.clearUserPin();
    }

    public void clearSessionLocks() {
        AppPreferences.clearUseFingerPrint();
    }

    public void clearStoredFlags() {
        AppPreferences.clearAppId();
    }

    public boolean isLocationTracking() {
        return AppPreferences.isWordEnabled();
    }

    public String getStoredToken() {
        return AppPreferences.getAppId();
    }

    public String getDeviceId() {
        return preferencesStorage.readDeviceId(TaxophoneApplication.instance());
    }

    public mh.a_2 getRequestStatusSubject() {
        return statusSubject;
    }

    public kh.a_2 getSelectedVtmSubject() {
        return vtmSubject;
    }

    public mh.a_2 getLocationsSubject() {
        return locationsSubject;
    }

    public void clearSessionLocksAgain() {
        AppPreferences.clearUseFingerPrint();
    }

    public String getSessionId() {
        return AppPreferences.getUserPin();
    }

    public String getInstanceIdString() {
        return instanceId.toString();
    }

    public ApiVersion getApiVersion() {
        String[] parts = TaxophoneApplication.instance()
            .getString(R.string.api_version)
            .split("\\.");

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

    public mh.a_2 getFavouritesSubject() {
        return favouritesSubject;
    }

    public mh.a_2 getSavedAddressesSubject() {
        return savedAddressesSubject;
    }

    public mh.a_2 getLoadedSubject() {
        return loadedSubject;
    }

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

    public int getMinAndroidVersion() {
        return CustomizationManager.getInstance().getInt("min_android_version");
    }

    private long getUpdateDelay() {
        ClientInfo clientInfo = getActiveClientInfo();
        return clientInfo != null && TextUtils.isEmpty(clientInfo.getPaymentGateOwnerId())
            ? 1000L
            : 1L;
    }

    public boolean isAppVersionSupported(Context context) {
        int minAppVersion = getMinAndroidVersion();

        int currentAppVersion;
        try {
            currentAppVersion = PreferencesStore.getAppVersionCode(context);
        } catch (PackageManager.NameNotFoundException error) {
            AppLogger.getInstance().logException(error);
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

    public boolean isSoundEnabled() {
        return AppPreferences.isUseFingerPrint();
    }

    public boolean isOfflineModeOn() {
        return offlineMode;
    }

    public boolean isOfflineModeEnabled() {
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

    public boolean isFirstLaunch() {
        return AppPreferences.isNeedToRestart();
    }

    public void setDataReady(boolean dataReady) {
        this.dataReady = dataReady;
    }

    public Boolean getSyncResult() {
        return syncResult;
    }

    public synchronized String nextRequestId() {
        return String.valueOf(requestCounter.addAndGet(1));
    }

    public void setSyncResult(Boolean syncResult) {
        this.syncResult = syncResult;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    public void setGpsEnabled(boolean enabled) {
        AppPreferences.setWordEnabled(enabled);
    }

    public void setDarkMode(DarkMode darkMode) {
        AppPreferences.setDarkMode(darkMode.ordinal());
    }

    public void setNotificationsEnabled(boolean enabled) {
        AppPreferences.setNeedToRestart(enabled);
    }

    public void setVibrationEnabled(boolean enabled) {
        AppPreferences.setUseFingerPrint(enabled);
    }

    public void setPaymentGateOwnerId(String paymentGateOwnerId) {
        if (paymentGateOwnerId != null && !paymentGateOwnerId.isEmpty()) {
            AppPreferences.setAppId(paymentGateOwnerId);
        }
    }

    public void setPinCode(String plainCode) {
        if (plainCode == null || plainCode.isEmpty()) {
            throw new IllegalArgumentException("PIN cannot be empty");
        }

        AppPreferences.setUserPin(Util.md5Base64(plainCode));
    }

    private mg.b_2 syncRequirements(
        VtmInfo vtmInfo
    ) {
        mh.a_2 completable = mh.a_2.n0();
        RequirementsRepository repository = RequirementsRepository.getInstance();

        if (RequirementsRepository.needsRefresh(repository.getDefaultRequirements(), vtmInfo)) {
            AppLogger.getInstance().debug(SessionDataLoader.class, "shouldUpdateListRequirements == true");
            disposables.a(
                repository.loadRequirements()
                    .D(lh.a_2.b())
                    .B(
                        completable::onComplete,
                        SessionDataLoader::logRequirementsError
                    )
            );
        } else {
            repository.setCacheType(CacheableData.CacheDataType.CACHE_CHECKED);
            completable.onComplete();
        }

        return com.zenrenix.taxophone.R();
    }

    private mg.b_2 syncTaxiCompany(
        VtmInfo vtmInfo
    ) {
        mh.a_2 completable = mh.a_2.n0();
        TaxiCompanyRepository repository = TaxiCompanyRepository.getInstance();

        if (TaxiCompanyRepository.isOutdated(repository.getCompanyInfo(vtmInfo), vtmInfo)) {
            AppLogger.getInstance().debug(TaxiCompanyActivity.class, "shouldUpdateTaxiCompany == true");

            disposables.a(
                repository.loadCompany(vtmInfo.getKey())
                    .D(lh.a_2.b())
                    .B(
                        company -> onTaxiCompanyCached(completable, company),
                        SessionDataLoader::logSyncError
                    )
            );

            clearImageCache();
        } else {
            repository.updateCacheType(
                CacheableData.CacheDataType.CACHE_CHECKED,
                vtmInfo
            );

            completable.onComplete();
        }

        return com.zenrenix.taxophone.R();
    }

    private mg.b_2 syncUserSettings(
        VtmInfo vtmInfo
    ) {
        mh.a_2 completable = mh.a_2.n0();

        if (AuthProvider.getInstance().isAuthorized()) {
            disposables.a(
                AuthProvider.getInstance().checkAuth().D(lh.a_2.b())
                    .l(allowed -> completeIfFalse(completable, allowed))
                    .f(allowed -> syncFavourites(completable, vtmInfo, allowed))
                    .v(
                        allowed -> onDarkModeSynced(allowed),
                        error -> onLoadError(completable, error)
                    )
            );
        } else {
            disposables.a(
                syncCrewTypes(vtmInfo).B(
                    SessionDataLoader::onStatusDone,
                    AppLogger.getInstance()::logException
                )
            );

            setLocationsLoaded(true);
            setSyncInProgress(true);
            completable.onComplete();
        }

        return com.zenrenix.taxophone.R();
    }

    private mg.b_2 syncCustomization(
        VtmInfo vtmInfo
    ) {
        mh.a_2 completable = mh.a_2.n0();
        CustomizationManager manager = CustomizationManager.getInstance();

        if (CustomizationManager.isOutdated(manager.getCustomization(), vtmInfo)) {
            AppLogger.getInstance().debug(SessionDataLoader.class, "shouldUpdateCustomization == true");

            disposables.a(
                manager.load()
                    .D(lh.a_2.b())
                    .B(
                        completable::onComplete,
                        SessionDataLoader::logCustomizationError
                    )
            );

            clearImageCache();
        } else {
            manager.setCacheType(CacheableData.CacheDataType.CACHE_CHECKED);
            completable.onComplete();
        }

        return com.zenrenix.taxophone.R();
    }

    private mg.b_2 syncLanguage() {
        mh.a_2 completable = mh.a_2.n0();

        if (!AuthProvider.getInstance().isAuthorized()) {
            completable.onComplete();
            return com.zenrenix.taxophone.R();
        }

        String languageCode = LanguageManager.getInstance().getSelectedCode(TaxophoneApplication.instance());

        if (LanguageManager.getInstance().isAvailable(languageCode)) {
            Language selectedLanguage = new Language(languageCode, Language.LanguageType.SYSTEM);

            disposables.a(
                LanguageManager.getInstance().changeLanguage(selectedLanguage)
                    .D(lh.a_2.b())
                    .B(
                        completable::onComplete,
                        AppLogger.getInstance()::logException
                    )
            );
        }

        return com.zenrenix.taxophone.R();
    }

    private mg.b_2 syncCrewTypes(
        VtmInfo vtmInfo
    ) {
        mh.a_2 completable = mh.a_2.n0();
        CrewTypeManager manager = CrewTypeManager.getInstance();

        if (CrewTypeManager.needsRefresh(manager.getCrewTypes(), vtmInfo)) {
            AppLogger.getInstance().debug(SessionDataLoader.class, "shouldUpdateListCrewTypes == true");

            disposables.a(
                manager.loadCrewTypes()
                    .m()
                    .D(lh.a_2.b())
                    .B(
                        completable::onComplete,
                        SessionDataLoader::logCrewTypesError
                    )
            );
        } else {
            manager.setCacheType(CacheableData.CacheDataType.CACHE_CHECKED);
            completable.onComplete();
        }

        return com.zenrenix.taxophone.R();
    }

    private t_2 loadCities() {
        if (AuthProvider.getInstance().isAuthorized()
            && PushMessageHandler.getInstance().getNotificationState() != null
            && !PushMessageHandler.getInstance().getNotificationState().isEmpty()) {
            return PushMessageHandler.getInstance().createLoadObservable(true);
        }

        return t_2.q(Boolean.TRUE);
    }

    private t_2 loadCitiesIfReady() {
        if (AuthProvider.getInstance().isAuthorized()
            && !PushMessageHandler.getInstance().isAllowed()
            && PushMessageHandler.getInstance().getNotificationState() != null
            && !PushMessageHandler.getInstance().getNotificationState().isEmpty()) {
            return PushMessageHandler.getInstance().createLoadObservable(true);
        }

        return t_2.q(Boolean.TRUE);
    }

    // First entity, family super-user or personal non-family account
    private ClientInfo getActiveClientInfo() {
        List<ClientInfo> clients = ClientInfoRepository.getInstance().getClientsSnapshot();

        if (clients == null || clients.isEmpty()) {
            return null;
        }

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

    private t_2 loadClientInfo() {
        ClientInfo clientInfo = getActiveClientInfo();

        if (clientInfo == null || !TextUtils.isEmpty(clientInfo.getPaymentGateOwnerId())) {
            return t_2.q(Boolean.TRUE);
        }

        return ClientInfoRepository.getInstance().createClient(
            null,
            null,
            null,
            null,
            getStoredToken(),
            null
        );
    }

    private mg.b_2 syncClientFavourites() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        if (clientInfo != null) {
            return PromotionRepository.getInstance()
                .requestPromoCodes(clientInfo.getId())
                .p();
        }

        return mg.b_2.h();
    }

    private mg.b_2 mergeFavourites(
        List savedAddresses
    ) {
        ClientInfoRepository repository = ClientInfoRepository.getInstance();
        ClientInfo currentClient = repository.getCurrentClient();

        if (currentClient == null) {
            return mg.b_2.h();
        }

        if (currentClient.getFavourites() != null
            && !currentClient.getFavourites().isEmpty()
            && (savedAddresses == null || savedAddresses.isEmpty())) {
            List accounts = repository.getCurrentAccounts();

            return accounts != null && !accounts.isEmpty()
                ? SavedAddressesProvider.getInstance().deleteAddresses(accounts)
                : mg.b_2.h();
        }

        if (savedAddresses != null && !savedAddresses.isEmpty()
            && (currentClient.getFavourites() == null || currentClient.getFavourites().isEmpty())) {
            return ClientInfoRepository.getInstance().createClient(
                null,
                null,
                null,
                null,
                null,
                repository.filterUnique(savedAddresses)
            ).p();
        }

        if (!SavedAddressesProvider.getInstance().isSameAddressList(
            savedAddresses,
            currentClient.getFavourites()
        )) {
            return mg.b_2.h();
        }

        List accounts = repository.getCurrentAccounts();

        return accounts != null && !accounts.isEmpty()
            ? SavedAddressesProvider.getInstance().deleteAddresses(accounts)
            : mg.b_2.h();
    }

    private void syncFavourites(
        mh.a_2 completable,
        VtmInfo vtmInfo,
        Boolean allowed
    ) {
        mg.b_2 mergeFlow = ClientInfoRepository.getInstance()
            .fetchClientList()
            .p();

        mg.b_2 orderFlow = OrderController.getInstance().getOrderListFlow();
        mg.b_2 allFlows = mg.b_2.t(mergeFlow, orderFlow);
        mh.a_2 checkSubject = mh.a_2.n0();
        mh.a_2 loadClientSubject = mh.a_2.n0();
        mh.a_2 syncSubject = mh.a_2.n0();

        disposables.a(
            allFlows.B(
                completable::onComplete,
                SessionDataLoader::logTaxiCompanyError
            )
        );

        disposables.a(
            mergeFlow
                .e(loadClientInfo().p())
                .j(getUpdateDelay(), TimeUnit.MILLISECONDS)
                .e(ClientInfoRepository.getInstance().fetchClientInfos().p())
                .D(lh.a_2.b())
                .m(() -> {
                    checkPaymentGateOwner();
                })
                .e(syncCrewTypes(vtmInfo))
                .e(PaymentManager.getInstance().getFamilyTipsObservable(true).p())
                .e(PaymentManager.getInstance().getFamilyCardsObservable(true).R())
                .e(OrderController.getInstance().getPreliminaryCostFlow().p())
                .g(SavedAddressesProvider.getInstance().loadFilteredHistory())
                .n(this::mergeFavourites)
                .e(syncClientFavourites())
                .e(JaldaToRepository.getInstance().loadOrders().p())
                .l(() -> onLoadComplete(loadClientSubject, checkSubject))
                .B(
                    SessionDataLoader::onSessionCleared,
                    SessionDataLoader::onSessionError
                )
        );

        disposables.a(
            orderFlow
                .D(lh.a_2.b())
                .l(syncSubject::onComplete)
                .m(() -> markSavedAddressesLoaded())
                .B(
                    SessionDataLoader::onAddressesCleared,
                    SessionDataLoader::onAddressesError
                )
        );
    }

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
            setPaymentGateOwnerId(paymentGateOwnerId);
            verifyPaymentGate();
        } else {
            loadPaymentStatus();
        }
    }

    private void verifyPaymentGate() {
        String userId = AuthProvider.getInstance().getCurrentUserId();

        disposables.a(
            PushMessageHandler.getInstance()
                .requestFlagAsync(userId, true)
                .m(this::loadCitiesForUser)
                .u(lh.a_2.b())
                .D(lh.a_2.b())
                .B(
                    SessionDataLoader::onPaymentChecked,
                    SessionDataLoader::onPaymentError
                )
        );
    }

    private mg.v_2 loadCitiesForUser(Boolean allowed) {
        return loadCities();
    }

    private void loadPaymentStatus() {
        disposables.a(
            loadCitiesIfReady()
                .u(lh.a_2.b())
                .D(lh.a_2.b())
                .B(
                    SessionDataLoader::onCityLoaded,
                    SessionDataLoader::logCityError
                )
        );
    }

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

    public void loadAllData(VtmInfo vtmInfo) {
        CityInfo cityInfo = GeoUtils.getInstance().getCurrentCity();

        if (cityInfo != null) {
            AnalyticsTracker.getInstance().logCustomEvent(cityInfo.getName(), vtmInfo.getTitle());
        }

        mg.b_2 syncFlow = mg.b_2.t(
            syncRequirements(vtmInfo),
            syncCustomization(vtmInfo),
            syncTaxiCompany(vtmInfo),
            syncUserSettings(vtmInfo),
            syncLanguage(),
            new CacheableTileProvider(getMapProviderName(), 512, 512).verifyCustomSource()
        );

        disposables.a(
            syncFlow.B(
                this::notifyLoadFinished,
                loadedSubject::onError
            )
        );

        disposables.a(
            DepartureTimeManager.getInstance().observeDepartureDateChanges()
                .D(lh.a_2.b())
                .u(og.a_2.a())
                .B(
                    this::onDateSynced,
                    this::onLoadFailed
                )
        );

        disposables.a(
            NewsRepository.getInstance()
                .loadNews()
                .D(lh.a_2.b())
                .B(
                    SessionDataLoader::onFavouritesLoaded,
                    AppLogger.getInstance()::logException
                )
        );
    }

    private void resetSession() {
        CrewTypeManager.getInstance().clearCache();
        RequirementsRepository.getInstance().reset();
        PaymentManager.getInstance().resetAll();
        SettingsStore.getInstance().clearSettings();
        OrderController.getInstance().clearOrderState();
        LocationState.getInstance().resetLocationTime();
        LocationState.getInstance().setCurrentLocation(null);
        CancelReasonsRepositoryHolder.getInstance().reset();
        OrdersHistoryManagerHolder.getInstance().resetCache();
        PromotionRepository.getInstance().setEnabled(false);
        JaldaToRepository.getInstance().resetState();
        disposeIfActive();
        offlineMode = false;
    }

    private void disposeIfActive() {
        b_2 disposable = loadDisposable;
        if (disposable != null && !disposable.i()) {
            loadDisposable.f();
        }
    }

    private static void clearImageCache() {
        com.bumptech.glide.Glide.d(TaxophoneApplication.instance()).b();
    }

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
        savedAddressesSubject.b(Boolean.TRUE);
    }

    private void notifyLoadFinished() {
        loadedSubject.b(Boolean.TRUE);
    }

    private void onLoadComplete(
        mh.a_2 loadClientSubject,
        mh.a_2 syncSubject
    ) {
        refreshReferralCode();
        setSyncInProgress(true);
        loadClientSubject.onComplete();
        PaymentManager.getInstance().resetChanges();
        setLocationsLoaded(true);
        syncSubject.onComplete();
        favouritesSubject.b(Boolean.TRUE);
        CrewTypeManager.getInstance().reset();
        ClientInfoRepository.getInstance().updatePaymentOwner();
        PaymentManager.getInstance().reSaveAuctionOptions();
    }

    private void setSyncInProgress(boolean syncInProgress) {
        this.syncInProgress = syncInProgress;
        statusSubject.b(syncInProgress);
    }

    private void setLocationsLoaded(boolean locationsLoaded) {
        this.locationsLoaded = locationsLoaded;
        locationsSubject.b(locationsLoaded);
    }

    private void clearSessionOnLogout() {
        LanguageManager.getInstance().dispose();
        NewsRepository.getInstance().clearCache();
        ClientInfoRepository.getInstance().dispose();
        AuthProvider.getInstance().logout();
        OrderController.getInstance().clearPrefs();
        clearSubscriptions();
        offlineMode = false;
    }

    private void clearSubscriptions() {
        disposables.e();
    }

    private void onDateSynced(Date date) {
        vtmSubject.b(Boolean.TRUE);
    }

    private void onLoadFailed(Throwable error) {
        vtmSubject.b(Boolean.FALSE);
    }

    private static void onStatusDone() {

    }

    private static void logRequirementsError(Throwable error) {
        AppLogger.getInstance().logException(error);
    }

    private static void onTaxiCompanyCached(mh.a_2 completable, TaxiCompanyTimestamped taxi) {
        completable.onComplete();
    }

    private static void logTaxiCompanyError(Throwable error) {
        AppLogger.getInstance().logException(error);
    }

    private static void onFavouritesLoaded(List news) {

    }

    private static void logCityError(Throwable error) {
        AppLogger.getInstance().logException(error);
    }

    private static void onCityLoaded(Boolean allowed) {

    }

    private static void logSyncError(Throwable error) {
        AppLogger.getInstance().logException(error);
    }

    private static void onSessionCleared() {

    }

    private static void onSessionError(Throwable error) {

    }

    private static void onAddressesCleared() {

    }

    private static void onAddressesError(Throwable error) {

    }

    private static void onPaymentChecked(Boolean allowed) {

    }

    private static void onPaymentError(Throwable error) {

    }

    private static void onDarkModeSynced(Boolean allowed) {

    }

    private static boolean completeIfFalse(mh.a_2 completable, Boolean allowed) {
        if (!allowed) {
            completable.onComplete();
        }

        return allowed;
    }

    private static void onLoadError(mh.a_2 completable, Throwable error) {
        completable.onError(error);
        AppLogger.getInstance().logException(error);
    }

    private static void logCustomizationError(Throwable error) {
        AppLogger.getInstance().logException(error);
    }

    private static void logCrewTypesError(Throwable error) {
        AppLogger.getInstance().logException(error);
    }
}
