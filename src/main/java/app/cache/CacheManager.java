/*
 * Answers cache and expiry questions for the discount and guide screens, reading settings from
 * GuideConfig and the persisted show time and flags from DiscountScreenStorage. URLs are reduced
 * to file names, which are combined with the API options request and the selected VTM key to form
 * cache keys. Asset names are checked against the app's root asset folder. Caching stays active
 * until markGuidesShown is called, and markUpdatedNow restarts the discount cycle that isExpired
 * measures.
 */
package app.cache;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;

import app.guides.AssetUrlHelper;
import app.guides.DiscountScreenStorage;
import app.guides.GuideConfig;
import app.garlavex.GarlaVexManager;

import app.guidescreens.CacheEntry;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CacheManager {
    private static CacheManager instance;

    public static CacheManager getInstance() {
        if (instance == null) {
            synchronized (CacheManager.class) {
                if (instance == null) {
                    instance = new CacheManager();
                }
            }
        }
        return instance;
    }

    /**
     * Caching is active until markGuidesShown() marks the guides as shown.
     */
    public boolean isEnabled() {
        return !DiscountScreenStorage.areGuidesShown();
    }

    /**
     * Takes the text after the last slash and before the last question mark: for a/b/img.png?v=2
     * it returns img.png, and with no question mark it runs to the end of the string.
     */
    public String getFileName(String url) {
        return url.substring(url.lastIndexOf("/") + 1,
                url.lastIndexOf("?") != -1 ? url.lastIndexOf("?") : url.length());
    }

    public String getAssetUrl(String assetName) {
        if (TextUtils.isEmpty(assetName)) {
            return "";
        }
        return "file:///android_asset/" + assetName;
    }

    public String getCacheKey(String url) {
        // An empty or null url yields an empty key rather than one built from an empty file name.
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        return TaxophoneApiParamsKeeper.getOptionsRequest() + "-" +
               GarlaVexManager.getInstance().getSelectedVtmKey() + "-" +
               getFileName(url);
    }

    public String getCurrentFileName() {
        return getFileName(GuideConfig.getDiscountImageUrl());
    }

    public CacheEntry getEntryAt(int index) {
        List<CacheEntry> entries = GuideConfig.getGuideScreens();
        // An out-of-range index, including a negative one, returns null instead of throwing.
        return (index >= 0 && index < entries.size()) ? entries.get(index) : null;
    }

    public List<CacheEntry> getAllEntries() {
        return GuideConfig.getGuideScreens();
    }

    public String getResourceName(String url) {
        return AssetUrlHelper.extractAssetName(url);
    }

    public boolean isAssetPresent(String assetName, AssetManager assetManager) {
        try {
            // Only the root asset folder is listed, so assets in subfolders are not found; an
            // IOException counts as absent.
            String[] assetList = assetManager.list("");
            return assetList != null && Arrays.asList(assetList).contains(assetName);
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isExpired(Date now) {
        // A configured cycle below one day is raised to one: with stored show time T and a cycle
        // of 0, expiry falls at T plus 86,400,000 ms.
        long cycleDays = Math.max(GuideConfig.getDiscountDaysCycle(), 1L);
        long lastUpdate = DiscountScreenStorage.getShowTime();
        Date expirationDate = new Date(lastUpdate + TimeUnit.DAYS.toMillis(cycleDays));
        boolean expired = expirationDate.before(now);
        // When the discount is disabled this returns false however old the stored show time is.
        return GuideConfig.isDiscountEnabled() && expired;
    }

    public boolean hasGuideScreens() {
        return GuideConfig.isGuideScreensEnabled() && GuideConfig.getGuideScreens().size() > 0;
    }

    /**
     * Stores the discount file name.
     */
    public void setFileName(String fileName) {
        DiscountScreenStorage.setFileName(fileName);
    }

    public void markUpdatedNow() {
        DiscountScreenStorage.setShowTime(new Date().getTime());
    }

    public void markGuidesShown() {
        DiscountScreenStorage.markGuidesShown();
    }

}
