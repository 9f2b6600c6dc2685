package app.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zenrenix.taxophone.provider.locale_provider.models.Language;

import api.ApiClient;

import app.log.AppLogger;
import app.startup.SessionDataLoader;

import app.reactive.b_2;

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

    public static b_2 sendLanguageOptions(Language language) {
        String token = SessionDataLoader.getInstance().getStoredToken();
        JsonObject data = buildLanguageOptions(language);

        // The lambda captures the token and body when this method is called, so a token refreshed
        // before subscription is not used.
        return b_2.q(() -> sendOptions(token, data));
    }

    /**
     * Every failure, errors included, is logged and swallowed, so the returned b_2 completes even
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
