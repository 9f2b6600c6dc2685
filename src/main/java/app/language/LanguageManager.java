/*
 * Coordinates the app's language choice. It lists languages from a shared locale repository minus
 * those named in an excluded-languages setting, and applies or persists a chosen language through
 * that repository on the io scheduler. It resolves the current locale from the saved code, with
 * the system locale as fallback. Background subscriptions are collected in one composite so
 * dispose cancels them together, and the instance is a lazily created singleton obtained through
 * getInstance.
 */
package app.language;

import android.content.Context;
import android.text.TextUtils;

import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.locale_provider.models.Language;

import app.locale.ExcludedLanguages;
import app.locale.LocaleManager;
import app.locale.LocaleRequests;
import app.locale.SystemLocale;
import app.log.AppLogger;
import app.prefs.PreferencesStore;
import io.reactivex.Completable;
import io.reactivex.Single;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import app.rx.schedulers.IoScheduler;
public class LanguageManager {

    private static LanguageManager instance;
    /**
     * Shared by every instance and by the static persistLanguage, so all language reads and writes
     * go through the same repository.
     */
    private static final LocaleManager languageRepository = new LocaleManager();

    private final CompositeDisposable disposables = new CompositeDisposable();
    
    public static LanguageManager getInstance() {
        if (instance == null) {
            synchronized (LanguageManager.class) {
                if (instance == null) {
                    instance = new LanguageManager();
                }
            }
        }
        return instance;
    }

    /**
     * Once disposed, the RxJava composite also disposes anything added later, so later
     * refreshLanguages or applyLanguage work is cancelled at once.
     */
    public void dispose() {
        disposables.dispose();
    }

    /**
     * Parses the comma-separated setting into lowercase USUAL entries, skipping blanks; for
     * example "EN,,de" gives en and de, and an empty setting gives an empty list.
     */
    List<Language> getExcludedLanguages() {
        List<Language> usualLanguages = new ArrayList<>();
        String usualLanguagesString = ExcludedLanguages.getExcludedLanguages();
        if (!TextUtils.isEmpty(usualLanguagesString)) {
            String [] usualLanguagesArray = usualLanguagesString.split("\\,");
            for (String item: usualLanguagesArray) {
                if (!TextUtils.isEmpty(item)) {
                    usualLanguages.add(new Language(item.toLowerCase(), Language.LanguageType.USUAL));
                }
            }
        }

        return usualLanguages;
    }

    public String getSelectedCode(Context context) {
        return languageRepository.getSelectedLocaleCode(context);
    }

    /**
     * The exclusion filter runs on the repository's list when this method is called, not when the
     * Single is subscribed; the callable just hands that same list on.
     */
    public Single<List<Language>> loadLanguages() {
        List<Language> languages = languageRepository.getLanguages();
        languages.removeAll(getExcludedLanguages());
        return Single.fromCallable(() -> copyList(languages));
    }

    /**
     * Applies only the first DEFAULT entry; if none is present nothing happens.
     */
    private void applyDefaultLanguage(List<Language> languages) {
        for (Language language : languages) {
            if (language.getType() == Language.LanguageType.DEFAULT) {
                applyLanguage(language);
                return;
            }
        }
    }

    /**
     * Both loading and applying run on the io scheduler, and the subscription is kept so dispose
     * can cancel it.
     */
    public void refreshLanguages() {
        Disposable disposable = loadLanguages()
                .subscribeOn(IoScheduler.io())
                .observeOn(IoScheduler.io())
                .subscribe(this::applyDefaultLanguage);

        disposables.add(disposable);
    }

    public boolean isSameLanguage(Language language) {
        return languageRepository.isSameLanguage(language);
    }

    public boolean isSupported(String languageCode) {
        return languageRepository.isSupported(languageCode);
    }

    /**
     * Checks the raw system language code against the repository's static supported set, ignoring
     * the selected language.
     */
    public boolean isSystemLanguageUnsupported() {
        String systemLanguageCode = SystemLocale.getSystemLanguage();

        return !LocaleManager.supportedLocales.contains(systemLanguageCode);
    }

    /**
     * Deferred: nothing is persisted until the Completable is subscribed, and the persist then
     * blocks the subscribing thread until the repository finishes.
     */
    public Completable selectLanguage(Language language) {
        return Completable.fromAction(() -> persistLanguage(language));
    }

    public Context wrapContext(Context context) {
        return languageRepository.getLocalizedContext(context);
    }

    public String getSelectedLanguageCode() {
        return PreferencesStore.getString("SelectedLanguageCode");
    }

    private static void persistLanguage(Language language) {
        languageRepository.selectLanguage(language).blockingAwait();
    }

    private static List<Language> copyList(List<Language> list) {
        return list;
    }

    public boolean isSelectedLanguageExcluded(Context context) {
        String languageCode = getSelectedCode(context);
        // Matching relies on Language equality against entries built the same way in
        // getExcludedLanguages.
        Language language = new Language(languageCode, Language.LanguageType.USUAL);
        return getExcludedLanguages().contains(language);
    }

    public Completable changeLanguage(Language language) {
        return LocaleRequests.sendLanguageOptions(language);
    }

    /**
     * Fire-and-forget: completion is ignored through doNothing, and any error is only logged.
     */
    public void applyLanguage(Language language) {
        Completable completable = languageRepository
                .selectLanguage(language)
                .subscribeOn(IoScheduler.io())
                .observeOn(IoScheduler.io());


        disposables.add(completable.subscribe(LanguageManager::doNothing, AppLogger.getInstance()::logException));
    }

    private static void doNothing() {}

    public Locale getSystemLocale() {
        return TaxophoneApplication.instance().getResources().getConfiguration().locale;
    }

    /**
     * A null or empty selected code falls back to the configuration locale; otherwise the code
     * alone becomes a language-only Locale, so "de" gives Locale("de").
     */
    public Locale getCurrentLocale() {
        String selectedLanguageCode = getSelectedCode(TaxophoneApplication.instance());

        if (!TextUtils.isEmpty(selectedLanguageCode)) {
            return new Locale(selectedLanguageCode);
        }

        return getSystemLocale();
    }
}
