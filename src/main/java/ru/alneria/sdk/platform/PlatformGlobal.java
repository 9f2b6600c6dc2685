/*
 * Native calls that build a Locale from a name, render a Locale in POSIX form, and obtain HTTP
 * cache and locale managers, either from an SDK context or by wrapping a PlatformLocaleManager.
 */
package ru.alneria.sdk.platform;

import ru.alneria.sdk.Context;

/** @hide */
public final class PlatformGlobal {
    public static final native Locale $makeLocale(String localeName);

    public static final native String $toLocalePosix(Locale $this$toLocalePosix);

    public static final native HttpCacheManager getHttpCacheManager(Context sdkContext);

    public static final native LocaleManager getLocaleManager(Context sdkContext);

    public static final native LocaleManager $toLocaleManager(PlatformLocaleManager platformLocaleManager);
}
