/*
 * Chooses the locale string sent to Yandex from the app's selected language, falling back to
 * "en_US". It returns null when address search is set not to send a preferred language. The given
 * Locale is only checked for null; the language itself comes from LanguageManager.
 */
package app.geocoding;

import android.content.Context;

import com.zenrenix.taxophone.TaxophoneApplication;

import app.language.LanguageManager;

import app.search2.AddressSearchManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class YandexLocaleMapper
{
	/**
	 * Read-only table from two-letter language code to Yandex locale string.
	 */
	private static final Map yandexLocales =  Collections.unmodifiableMap(new HashMap()
	{
		{
			put("ru", "ru_RU");
			put("uk", "uk_UA");
			put("be", "be_BY");
			put("tr", "tr_TR");
			put("en", "en_US");
		}
	});

	public static String getYandexLocale(Locale currentLocale)
	{
		if (!AddressSearchManager.getInstance().isSendPreferredLanguage())
			return null;

		String defaultLocaleResult = (String) yandexLocales.get("en");

		if (currentLocale == null)
			return defaultLocaleResult;

		Context context = TaxophoneApplication.instance();
		String languageCode = LanguageManager.getInstance().getSelectedCode(context);
		// Codes not in the table fall back to "en_US". For example, "uk" gives "uk_UA" and "de"
		// gives "en_US".
		String mappedLocale = (String) yandexLocales.get(languageCode);

		return mappedLocale != null ? mappedLocale : defaultLocaleResult;
	}
}
