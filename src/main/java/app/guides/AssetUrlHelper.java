/*
 * Builds and splits asset URLs of the form "<base>?asset=<name>", where the name comes from the
 * options JSON value for a config key, mapped through the cache manager's file name lookup.
 */
package app.guides;

import android.text.TextUtils;

import app.cache.CacheManager;

public abstract class AssetUrlHelper {

    static String resolveAssetUrl(String baseUrl, String configKey) {
        String dataValue = AssetJsonReader.getDataValue(configKey);
        String assetName = CacheManager.getInstance().getFileName(dataValue);
        return appendAssetName(baseUrl, assetName);
    }

    public static String extractAssetName(String url) {
        if (TextUtils.isEmpty(url)) return "";
        int marker = url.lastIndexOf("?asset=");
        if (marker == -1) return "";
        // 7 is the length of "?asset="; with lastIndexOf the final marker wins, so "x?asset=a.png"
        // yields "a.png".
        return url.substring(marker + 7);
    }

    private static String appendAssetName(String baseUrl, String assetName) {
        if (TextUtils.isEmpty(baseUrl)) return "";
        // An empty base URL always yields "", while a missing asset name returns the base URL
        // unchanged.
        if (TextUtils.isEmpty(assetName)) return baseUrl;
        return baseUrl + "?asset=" + assetName;
    }
}
