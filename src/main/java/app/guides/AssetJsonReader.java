/*
 * Reads a JSON object from a bundled asset and returns string values from its "data" object. The
 * asset name is built from the options request value and the selected key. getDataValue loads the
 * file again on every call through loadOptionsJson, which builds the name and passes it to
 * readAssetJson. readAssetJson asks the cache manager whether the asset exists before opening it.
 * A missing asset, a parse failure or an absent key all end as an empty string for the caller.
 */
package app.guides;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;

import app.cache.CacheManager;
import app.log.AppLogger;
import app.garlavex.GarlaVexManager;

import java.io.IOException;
import java.io.InputStream;

public abstract class AssetJsonReader {

    /**
     * The name has the form "<options request>-<selected key>.json", so request "opts" with key
     * "k1" gives "opts-k1.json".
     */
    private static String buildOptionsFileName() {
        return TaxophoneApiParamsKeeper.getOptionsRequest() + "-"
                + GarlaVexManager.getInstance().getSelectedVtmKey() + ".json";
    }

    public static String getDataValue(String key) {
        JsonObject cfg = loadOptionsJson();
        if (cfg == null || TextUtils.isEmpty(key)) return "";
        try {
            // An absent "data" object or key gives a NullPointerException, and a non-primitive
            // value makes getAsString throw; each of these is caught and mapped to "".
            return cfg.getAsJsonObject("data").get(key).getAsString();
        } catch (NullPointerException | JsonParseException | IllegalStateException
                | UnsupportedOperationException | ClassCastException e) {
            return "";
        }
    }

    private static JsonObject readAssetJson(String fileName) {
        if (TextUtils.isEmpty(fileName)) return null;
        if (!CacheManager.getInstance()
                .isAssetPresent(fileName, TaxophoneApplication.instance().getAssets())) {
            return null;
        }
        try {
            InputStream is = TaxophoneApplication.instance().getAssets().open(fileName);
            // The whole asset is read into one buffer sized by available() and then decoded as
            // UTF-8.
            int size = is.available();
            byte[] b = new byte[size];
            is.read(b);
            is.close();
            String json = new String(b, "UTF-8");
            // getAsJsonObject throws IllegalStateException when the top level is not an object;
            // the catch logs it and returns null.
            return new JsonParser().parse(json).getAsJsonObject();
        } catch (IOException | IllegalStateException | JsonParseException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }
    }

    private static JsonObject loadOptionsJson() {
        return readAssetJson(buildOptionsFileName());
    }
}
