/*
 * Builds the list of languages a user can pick, works out which locale is in effect, and applies
 * it. The choice is stored under the SelectedLanguageCode preference, either as a locale code or
 * as the marker "system". getSelectedLocaleCode turns that into a concrete code, falling back to
 * the device language and then to the defaultLocale resource. getLocalizedContext builds a context
 * in that locale, and selectLanguage saves a choice, applies it, and returns a Completable that
 * reports it to the server.
 */
package app.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.log.AppLogger;
import app.prefs.PreferencesStore;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.locale_provider.models.Language;
import com.zenrenix.taxophone.provider.locale_provider.models.LanguageComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import io.reactivex.Completable;
public class LocaleManager {

    /**
     * A fixed list of lowercase codes. contains() compares them case-sensitively, so "EN" is not
     * supported. The list is wrapped as unmodifiable, so callers cannot change it.
     */
    public static final List supportedLocales = Collections.unmodifiableList(Arrays.asList(
            "ar", "az", "de", "en", "fr",
            "hy", "kk", "ky", "lt", "ru",
            "sr", "tg", "tr", "tt", "uk",
            "uz", "ka", "et", "lv", "cs",
            "pl", "nb", "es", "bs", "ab",
            "ro", "zh", "me"
    ));

    private String getDefaultLocale() {
        return TaxophoneApplication.instance().getApplicationContext().getString(R.string.defaultLocale);
    }

    /**
     * Returns null for a null or empty code; otherwise the type is DEFAULT or USUAL, never SYSTEM.
     */
    private Language createLanguage(String localeCode) {
        if (TextUtils.isEmpty(localeCode)) {
            return null;
        }

        Language.LanguageType type = getLanguageType(localeCode);
        return new Language(localeCode, type);
    }

    /**
     * Only an exact match with the defaultLocale resource gives DEFAULT.
     */
    private Language.LanguageType getLanguageType(String localeCode) {
        if (localeCode.equals(getDefaultLocale())) {
            return Language.LanguageType.DEFAULT;
        } else {
            return Language.LanguageType.USUAL;
        }
    }

    /**
     * The SYSTEM entry carries the device's current language code, so its code can equal a USUAL
     * entry's; for example, "en" can appear twice in the list.
     */
    private Language createSystemLanguage() {
        String systemLanguageCode = getSystemLanguageCode();
        return new Language(systemLanguageCode, Language.LanguageType.SYSTEM);
    }

    private String getSystemLanguageCode() {
        return SystemLocale.getSystemLanguage();
    }

    /**
     * Builds a new mutable list on each call: one entry per supported code plus one SYSTEM entry,
     * 29 in all, ordered by LanguageComparator.
     */
    public List getLanguages() {
        List languages = new ArrayList();

        for (String localeCode : (List<String>) supportedLocales) {
            languages.add(createLanguage(localeCode));
        }

        languages.add(createSystemLanguage());

        Collections.sort(languages, new LanguageComparator());

        return languages;
    }

    public String getSelectedLocaleCode(Context context) {
        String selectedLocaleCode = PreferenceManager.getDefaultSharedPreferences(context).getString("SelectedLanguageCode", "");

        // If nothing is stored, the default "" is treated like "system". Example: with "system"
        // stored and device language "ja", "ja" is not supported, so the defaultLocale resource is
        // returned. A stored concrete code such as "fr" is returned unchanged.
        if (selectedLocaleCode != null &&
            ("system".equals(selectedLocaleCode) || selectedLocaleCode.equals(""))) {
            selectedLocaleCode = getSystemLanguageCode();

            if (!supportedLocales.contains(selectedLocaleCode)) {
                selectedLocaleCode = context.getString(R.string.defaultLocale);
            }
        }

        return selectedLocaleCode;
    }

    /**
     * Any empty or "system" value yields a SYSTEM language for the current device language, so the
     * result is never null.
     */
    public Language getSelectedLanguage() {
        String selectedLocaleCode = PreferencesStore.getString("SelectedLanguageCode");

        if (!TextUtils.isEmpty(selectedLocaleCode) && !"system".equals(selectedLocaleCode)) {
            return createLanguage(selectedLocaleCode);
        } else {
            return createSystemLanguage();
        }
    }

    public boolean isSupported(String localeCode) {
        if (!TextUtils.isEmpty(localeCode)) {
            return supportedLocales.contains(localeCode);
        }

        return false;
    }

    /**
     * A SYSTEM entry matches only another SYSTEM entry, even when the codes agree. With SYSTEM
     * selected on an "en" device, the USUAL "en" entry is not the same language. Otherwise the
     * codes are compared exactly.
     */
    public boolean isSameLanguage(Language language) {
        Language selectedLanguage = getSelectedLanguage();

        if (selectedLanguage != null) {
            if (selectedLanguage.getType().equals(Language.LanguageType.SYSTEM) ||
                    language.getType().equals(Language.LanguageType.SYSTEM)) {
                return selectedLanguage.getType().equals(Language.LanguageType.SYSTEM) &&
                        language.getType().equals(Language.LanguageType.SYSTEM);
            }

            return selectedLanguage.getLocaleCode().equals(language.getLocaleCode());
        }

        return false;
    }

    private Context applyLocaleContext(Context context, String localeCode) {
        return createLocalizedContext(context, localeCode);
    }

    /**
     * Makes the locale the process-wide default. It then changes a copy of the configuration, so
     * the passed context keeps its own, and returns a new context that uses the locale.
     */
    private static Context createLocalizedContext(Context context, String localeCode) {
        Locale localeObject;

        // Serbian is shown in Latin script
        if (localeCode.equalsIgnoreCase("sr")) {
            localeObject = new Locale.Builder().setLanguage("sr").setScript("Latn").build();
        } else {
            localeObject = new Locale(localeCode);
        }

        Locale.setDefault(localeObject);

        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(localeObject);

        return context.createConfigurationContext(configuration);
    }

    public Context getLocalizedContext(Context baseContext) {
        String effectiveLocaleCode = getSelectedLocaleCode(baseContext);
        return applyLocaleContext(baseContext, effectiveLocaleCode);
    }

    public Completable selectLanguage(Language language) {
        String localeCode = language.getLocaleCode();
        // Saving "system" for a SYSTEM entry lets later reads follow the device language instead
        // of freezing its current code.
        String codeToSave = language.getType().equals(Language.LanguageType.SYSTEM) ? "system" : localeCode;

        PreferencesStore.putString("SelectedLanguageCode", codeToSave);

        Context currentContext = TaxophoneApplication.instance();
        // The returned context is discarded; the lasting effect is the Locale.setDefault call
        // inside createLocalizedContext.
        getLocalizedContext(currentContext);

        // The returned Completable is not subscribed here, so the request is sent only once the caller
        // subscribes.
        return LocaleRequests.sendLanguageOptions(language)
                .doOnError(error -> logError(error))
                .doOnComplete(() -> logLocaleSent());
    }

    private void logLocaleSent() {
        AppLogger.getInstance().debug(getClass(), "Send locale options success");
    }

    private static void logError(Throwable error) {
        AppLogger.getInstance().logException(error);
    }
}
