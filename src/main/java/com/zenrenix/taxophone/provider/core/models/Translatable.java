/*
 * Holds a name, a combined-orders client description and a client agreement offer text, each read
 * from JSON together with a list of per-language Translation entries. Each getter resolves the
 * current language code through LanguageManager and returns the first matching translation whose
 * text is non-empty. If no such translation exists, the getter returns the base value. An empty
 * language code skips the lookup entirely.
 */
package com.zenrenix.taxophone.provider.core.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import app.language.LanguageManager;

import java.util.List;
import java.util.Locale;

@Keep
public class Translatable {
    @SerializedName("name")
    protected String name = "";

    @SerializedName("translations")
    protected List<Translation> translations;

    @SerializedName("combined_orders_client_description")
    private String combinedOrdersClientDescription;
    @SerializedName("combined_orders_client_description_translations")
    protected List<Translation> combinedDescriptionTranslations;

    @SerializedName("client_agreement_offer_text")
    protected String offerText = "";

    @SerializedName("client_agreement_offer_text_translations")
    protected List<Translation> offerTranslations;

    /**
     * Never returns null. It returns the explicitly chosen code unless that code is null, empty or
     * "system". Otherwise it returns the current locale's language. If neither gives a value, it
     * returns an empty string, which every getter treats as "use the base value".
     */
    protected static String getSelectedLanguageCode() {
        String languageCode = LanguageManager.getInstance().getSelectedLanguageCode();
        if (languageCode != null && !languageCode.isEmpty() && !languageCode.equals("system")) {
            return languageCode;
        }
        // No explicit choice ("system"): fall back to the language of the current locale
        Locale currentLocale = LanguageManager.getInstance().getCurrentLocale();
        if (currentLocale != null) {
            // Locale.getLanguage yields an empty string, not null, for a locale without a
            // language, so the isEmpty check is enough.
            String locale = currentLocale.getLanguage();
            if (!locale.isEmpty())
                return locale;
        }
        return "";
    }

    /**
     * The base description has no initializer, so this returns null when the JSON lacks the key
     * and no translation matches.
     */
    public String getCombinedOrdersClientDescription() {
        String languageCode;
        if (combinedDescriptionTranslations != null) {
            languageCode = getSelectedLanguageCode();
            // Relies on getSelectedLanguageCode never returning null, unlike getName and
            // getOfferText, which check anyway.
            if (!languageCode.isEmpty())
                for (Translation translation : combinedDescriptionTranslations) {
                    // Matching is exact and case-sensitive, so a translation coded "en" is not
                    // picked for a selected "en-US" or "EN".
                    if (translation.languageCode != null && translation.languageCode.equals(languageCode)) {
                        String name = translation.name;
                        // Entries with empty text are skipped, so a later entry with the same code
                        // can still win: for the selected "de" and entries [{de, ""}, {de,
                        // "Komfort"}], the result is "Komfort".
                        if (name != null && !name.isEmpty()) {
                            return name;
                        }
                    }
                }
        }
        return combinedOrdersClientDescription;
    }

    public String getName() {
        String languageCode;
        if (translations != null) {
            languageCode = getSelectedLanguageCode();
            if (languageCode != null && !languageCode.isEmpty())
                for (Translation translation : translations) {
                    if (translation.languageCode != null && translation.languageCode.equals(languageCode)) {
                        String name = translation.name;
                        if (name != null && !name.isEmpty()) {
                            return name;
                        }
                    }
                }
        }
        // Falls back to the untranslated name, which stays "" when the JSON has no "name" key.
        return name;
    }

    public String getOfferText() {
        if (offerTranslations != null) {
            String selectedLanguageCode = getSelectedLanguageCode();
            if (selectedLanguageCode != null && !selectedLanguageCode.isEmpty()) {
                for (Translation next : offerTranslations) {
                    if (next.languageCode != null && next.languageCode.equals(selectedLanguageCode)) {
                        String n = next.name;
                        if (n != null && !n.isEmpty()) {
                            return n;
                        }
                    }
                }
            }
        }
        // Falls back to the untranslated offer text, which is "" when the JSON has no
        // "client_agreement_offer_text" key.
        return offerText;
    }
}
