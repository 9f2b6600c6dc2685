package ru.alneria.sdk.platform;

import java.util.List;

/**
 * Реализация хранения локалей предложенной платформой исполнения
 */
public interface PlatformLocaleManager {
    /**
     * Задает локали исполнения кода
     */
    void overrideLocales(List<Locale> locales);

    /**
     * Возвращает текущие локали исполнения кода
     */
    List<Locale> locales();

    /**
     * Возвращает системные локали
     */
    List<Locale> systemLocales();

    /**
     * This notifier covers changes to locales(). The next one covers systemLocales().
     */
    void setLocalesChangeNotifier(LocaleChangeNotifier localeChangeNotifier);

    void setSystemLocalesChangeNotifier(LocaleChangeNotifier localeChangeNotifier);
}
