/*
 * Keeps the app's current customization in a CustomizationHolder and answers typed lookups by key
 * from it, with a fixed default for each type while none is held. load either re-stamps the held
 * customization as cache-checked or fetches a new one over the network, saves it to storage and
 * places it in the holder as network-valid. Callers watch cache changes through the holder's
 * BehaviorSubject, which is read once when the single instance is built.
 */
package app.config2;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import java.util.ArrayList;

import api.ApiClient;
import io.reactivex.subjects.BehaviorSubject;
import customization.CustomizationHolder;
import customization.CustomizationLoader;
import app.log.AppLogger;
import io.reactivex.Completable;
import io.reactivex.Single;

// finds json in memory repo;
// updates memory cache from repo;
public class CustomizationManager {

    private static CustomizationManager sInstance;
    private final CustomizationHolder customizationStore = new CustomizationHolder();
    /**
     * Read once at construction, so getCacheStatus keeps handing out this same subject reference
     * even after reset clears the holder.
     */
    private final BehaviorSubject cacheStatus = customizationStore.getCache();

    private CustomizationManager() {
    }

    public static CustomizationManager getInstance() {
        if (sInstance == null) {
            synchronized (CustomizationManager.class) {
                if (sInstance == null) {
                    sInstance = new CustomizationManager();
                }
            }
        }

        return sInstance;
    }

    /**
     * Stamps a freshly fetched customization NETWORK_VALID, persists it, then makes it current. It
     * returns its argument so it fits the doOnSuccess step in load, which discards that return
     * value.
     */
    private Customization markNetworkValid(Customization customization) {
        customization.setCacheType(CacheableData.CacheDataType.NETWORK_VALID);

        CustomizationHolder.saveToStorage(customization);
        customizationStore.setCustomization(customization);

        return customization;
    }

    /**
     * True when nothing is held or the stored timestamp differs from the server's options
     * timestamp in either direction; e.g. stored 100 against server 120 is outdated, 120 against
     * 120 is not.
     */
    public static boolean isOutdated(Customization customization, VtmInfo serverState) {
        return customization == null || customization.getTimestamp() != serverState.getOptionsTimestamp();
    }

    public void reset() {
        customizationStore.clear();
    }

    /**
     * Every typed getter follows this pattern: with no customization held it returns a neutral
     * default (false, 0, 0.0, 0L, a new empty list or JsonObject, or null for strings); otherwise
     * it passes the key to the customization.
     */
    public boolean getBoolean(String key) {
        if (customizationStore.getCustomization() == null) {
            return false;
        }
        else {
            return customizationStore.getCustomization().getBooleanCustomization(key);
        }
    }

    public Customization getCustomization() {
        return customizationStore.getCustomization();
    }

    public BehaviorSubject getCacheStatus() {
        return cacheStatus;
    }

    public double getDouble(String key) {
        if (customizationStore.getCustomization() == null) {
            return 0.0;
        }
        else {
            return customizationStore.getCustomization().getDoubleCustomization(key);
        }
    }

    public int getInt(String key) {
        if (customizationStore.getCustomization() == null) {
            return 0;
        }
        else {
            return customizationStore.getCustomization().getIntegerCustomization(key);
        }
    }

    public long getLong(String key) {
        if (customizationStore.getCustomization() == null) {
            return 0L;
        }
        else {
            return customizationStore.getCustomization().getLongCustomization(key);
        }
    }

    public ArrayList getObjectArray(String key) {
        if (customizationStore.getCustomization() == null) {
            return new ArrayList();
        }
        else {
            return customizationStore.getCustomization().getObjectArrayCustomization(key);
        }
    }

    public JsonObject getObject(String key) {
        if (customizationStore.getCustomization() == null) {
            return new JsonObject();
        }
        else {
            return customizationStore.getCustomization().getObjectCustomization(key);
        }
    }

    public ArrayList getStringArray(String key) {
        if (customizationStore.getCustomization() == null) {
            return new ArrayList();
        }
        else {
            return customizationStore.getCustomization().getStringArrayCustomization(key);
        }
    }

    public String getString(String key) {
        if (customizationStore.getCustomization() == null) {
            return null;
        }
        else {
            return customizationStore.getCustomization().getStringCustomization(key);
        }
    }

    /**
     * When the setting is enabled nothing is fetched: the held customization, if any, is
     * re-stamped CACHE_CHECKED, saved and set again, and the Completable finishes at once, also
     * when nothing is held.
     */
    public Completable load() {
        AppLogger.getInstance().debugTagged(CustomizationManager.class, "LOADING", "I started");
        if (ApiClient.getInstance().isSettingEnabled()) {

            Customization customization = customizationStore.getCustomization();

            if (customization != null) {
                customization.setCacheType(CacheableData.CacheDataType.CACHE_CHECKED);
                CustomizationHolder.saveToStorage(customization);
                customizationStore.setCustomization(customization);
            }

            return Completable.complete();
        } else {
            // fromCallable defers the fetch until subscription; ignoreElement drops the fetched
            // value, so callers see only completion or the fetch error.
            return Single.fromCallable(CustomizationLoader::fetchCustomization)
                    .doOnSuccess(this::markNetworkValid)
                    .ignoreElement();
        }
    }

    /**
     * Changes the cache type of the held customization in memory only; unlike load and
     * markNetworkValid it does not save to storage.
     */
    public void setCacheType(CacheableData.CacheDataType type) {
        Customization customization = getCustomization();

        customization.setCacheType(type);

        customizationStore.setCustomization(customization);
    }
}
