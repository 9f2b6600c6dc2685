/*
 * Single access point for a taxi company's data. loadCompany either returns the record already
 * held by a TaxiCompanyHolder, when ApiClient reports the setting enabled, or fetches it through
 * TaxiCompanyFetcher, marks it NETWORK_VALID and saves it both through the static
 * TaxiCompanyHolder.saveTaxiCompany and in the holder instance. The getters for phone, chat URL,
 * email and raw info look the record up in that same holder by the given VtmInfo. They return null
 * when the dispatcher or the record is missing, and otherwise pass the record to TaxiCompanyHelper
 * or read fields from it. Other calls forward to AppConfig, DispatcherConnector, the app's string
 * resources or the helper without touching the cache.
 */
package app.company;

import android.text.TextUtils;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompany;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import api.ApiClient;

import auth.AuthProvider;

import app.log.AppLogger;

import app.garlavex.GarlaVexManager;

import company.AppConfig;
import company.DispatcherConnector;
import company.TaxiCompanyFetcher;
import company.TaxiCompanyHelper;
import company.TaxiCompanyHolder;

import java.io.IOException;

import io.reactivex.subjects.BehaviorSubject;

import io.reactivex.Completable;
import io.reactivex.Single;
public class TaxiCompanyRepository {

    /**
     * Shared instance, created lazily by getInstance the first time it finds this field null.
     */
    private static TaxiCompanyRepository instance;

    private final DispatcherConnector loader;
    private final TaxiCompanyHolder cacheStore;
    /**
     * BehaviorSubject taken from the holder once at construction and handed out as is by
     * getCacheHelper.
     */
    private final BehaviorSubject cacheHelper;
    /**
     * Helper used here for chat links, contact phone, tariff info and the address-in-city check.
     */
    private final TaxiCompanyHelper linksBuilder;

    public TaxiCompanyRepository() {
        loader = new DispatcherConnector();
        cacheStore = new TaxiCompanyHolder();
        cacheHelper = cacheStore.getStore();
        linksBuilder = new TaxiCompanyHelper();
    }

    /**
     * Double-checked lazy init: the outer null test skips locking once the instance exists, and
     * the inner test under the class lock keeps two threads that both saw null from each building
     * one.
     */
    public static TaxiCompanyRepository getInstance() {
        if (instance == null) {
            synchronized (TaxiCompanyRepository.class) {
                if (instance == null) {
                    instance = new TaxiCompanyRepository();
                }
            }
        }
        return instance;
    }

    /**
     * Blocking call to DispatcherConnector; connectToDispatcherAsync wraps it so it runs only when
     * the Completable is subscribed.
     */
    private void connectToDispatcher(int clientId) throws IOException {
        loader.connectToDispatcher(clientId);
    }

    private static TaxiCompanyTimestamped fetchFromNetwork(String server) throws IOException {
        return TaxiCompanyFetcher.fetchTaxiCompany(server);
    }

    /**
     * Marks a freshly fetched record NETWORK_VALID, persists it keyed by server through the static
     * saver, and also hands it to this repository's holder instance, which loadCompany reads back
     * through getTaxiCompany; the same object is returned so this can serve as a map step.
     */
    private TaxiCompanyTimestamped storeFetched(String server, TaxiCompanyTimestamped taxiCompanyTimestamped) {
        taxiCompanyTimestamped.setCacheType(CacheableData.CacheDataType.NETWORK_VALID);
        TaxiCompanyHolder.saveTaxiCompany(taxiCompanyTimestamped, server);
        cacheStore.setTaxiCompany(taxiCompanyTimestamped);
        return taxiCompanyTimestamped;
    }

    /**
     * True when there is no record or its timestamp differs from the dispatcher's taxi-info
     * timestamp, e.g. 100 against 120 gives true and equal values give false; the company null
     * test comes first, so getTimestamp is never called on null.
     */
    public static boolean isOutdated(TaxiCompanyTimestamped company, VtmInfo dispatcher) {
        return company == null || company.getTimestamp() != dispatcher.getTaxiInfoTimestamp();
    }

    /**
     * All three must hold: a selected VTM from GarlaVexManager, an auth token, and a non-empty
     * email, where TextUtils.isEmpty treats null as empty.
     */
    public boolean isSupportEmailAvailable(String email) {
        return GarlaVexManager.getInstance().findSelectedVtm() != null
                && AuthProvider.getInstance().hasToken()
                && !TextUtils.isEmpty(email);
    }

    /**
     * Deferred: connectToDispatcher runs once per subscription, and an IOException it throws
     * reaches the subscriber as an error.
     */
    public Completable connectToDispatcherAsync(int clientId) {
        return Completable.fromAction(() -> connectToDispatcher(clientId));
    }

    public String getAboutApp() {
        return AppConfig.getAboutApp();
    }

    public ChatsLinks getChatsLinks() {
        return linksBuilder.parseChatsLinks(AppConfig.getChatsLinks());
    }

    /**
     * Returns null for a null dispatcher or when the holder has no record for it; otherwise the
     * helper picks the phone from the record, given the office phone resource as its second
     * argument.
     */
    public String getCompanyPhone(VtmInfo dispatcher) {
        if (dispatcher == null) {
            return null;
        }

        TaxiCompanyTimestamped taxiCompanyTimestamped = getCompanyInfo(dispatcher);
        if (taxiCompanyTimestamped == null) {
            return null;
        }

        return linksBuilder.getContactPhone(taxiCompanyTimestamped, getTaxiOfficePhone());
    }

    public String getTaxiOfficePhone() {
        return TaxophoneApplication.instance().getString(R.string.taxi_office_phone);
    }

    /**
     * Same null guards as getCompanyPhone; the returned string comes from the helper's
     * getTariffInfo on the record.
     */
    public String getCompanyChatUrl(VtmInfo dispatcher) {
        if (dispatcher == null) {
            return null;
        }

        TaxiCompanyTimestamped taxiCompanyTimestamped = getCompanyInfo(dispatcher);
        if (taxiCompanyTimestamped == null) {
            return null;
        }
        return linksBuilder.getTariffInfo(taxiCompanyTimestamped);
    }

    /**
     * Reads the holder directly and walks two nullable levels, the timestamped wrapper and its
     * TaxiCompany, returning null when either is missing or when currentVtm is null.
     */
    public String getCompanyEmail(VtmInfo currentVtm) {
        if (currentVtm != null) {
            TaxiCompanyTimestamped timestamped = cacheStore.findTaxiCompany(currentVtm);
            if (timestamped == null) {
                return null;
            }
            TaxiCompany taxiCompany = timestamped.getTaxiCompany();
            return taxiCompany == null ? null : taxiCompany.getEmail();
        }
        return null;
    }

    public TaxiCompanyTimestamped getCompanyInfo(VtmInfo selectedVtm) {
        return cacheStore.findTaxiCompany(selectedVtm);
    }

    public BehaviorSubject getCacheHelper() {
        return cacheHelper;
    }

    public boolean isAddressInCity(AddressBeforeCreating address, CityInfo city, MapGeoPosition position, int radius) {
        return linksBuilder.isAddressInCity(
                address,
                city,
                position,
                radius
        );
    }

    public Single<TaxiCompanyTimestamped> loadCompany(String server) {
        AppLogger.getInstance().debugTagged(TaxiCompanyRepository.class, "LOADING", "I started");
        // Cache-first only while ApiClient reports the setting enabled: a held record is
        // relabelled CACHE_CHECKED, written back to the holder and emitted at once.
        if (ApiClient.getInstance().isSettingEnabled()) {
            TaxiCompanyTimestamped taxiCompanyTimestamped = cacheStore.getTaxiCompany();
            if (taxiCompanyTimestamped != null) {
                taxiCompanyTimestamped.setCacheType(CacheableData.CacheDataType.CACHE_CHECKED);
                cacheStore.setTaxiCompany(taxiCompanyTimestamped);
                return Single.just(taxiCompanyTimestamped);
            }
        }

        // Reached when the setting is off or the holder is empty; the fetch runs only on
        // subscription, and an IOException ends the Single with an error before storeFetched, so
        // nothing is stored.
        return Single.fromCallable(() -> fetchFromNetwork(server))
                .map(taxiCompanyTimestamped -> storeFetched(server, taxiCompanyTimestamped));
    }

    public boolean isConnectClientAndDispatcherEnabled() {
        return AppConfig.isConnectClientAndDispatcherEnabled();
    }

    /**
     * Relabels the record found for selectedVtm with the given cache type and writes it back, so
     * the holder keeps the relabelled object.
     */
    public void updateCacheType(CacheableData.CacheDataType cacheDataType, VtmInfo selectedVtm) {
        TaxiCompanyTimestamped companyInfo = getCompanyInfo(selectedVtm);
        companyInfo.setCacheType(cacheDataType);
        cacheStore.setTaxiCompany(companyInfo);
    }
}
