package app.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zenrenix.taxophone.provider.locale_provider.models.Language;

import api.ApiClient;

import app.log.AppLogger;
import app.startup.SessionDataLoader;

import io.reactivex.Completable;
public abstract class LocaleRequests {

    private static JsonObject buildLanguageOptions(Language language) {
        JsonObject options = new JsonObject();
        options.add("language", new JsonPrimitive(language.getLocaleCode()));
        JsonObject data = new JsonObject();
        data.add("options", options);
        return data;
    }

    private static void sendOptions(String token, JsonObject data) {
        sendOptionsRequest(token, data);
    }

    public static Completable sendLanguageOptions(Language language) {
        String token = SessionDataLoader.getInstance().getAppId();
        JsonObject data = buildLanguageOptions(language);

        // The lambda captures the token and body when this method is called, so a token refreshed
        // before subscription is not used.
        return Completable.fromAction(() -> sendOptions(token, data));
    }

    /**
     * Every failure, errors included, is logged and swallowed, so the returned Completable completes even
     * if the server call fails; the error handler in selectLanguage therefore never sees it.
     */
    private static void sendOptionsRequest(String token, JsonObject data) {
        try {
            ApiClient.getInstance().setOptions(token, data);
        } catch (Throwable t) {
            AppLogger.getInstance().logException(t);
        }
    }
}
