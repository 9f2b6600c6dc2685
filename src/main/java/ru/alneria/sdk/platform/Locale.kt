package ru.alneria.sdk.platform

/**
 * Locale given by language and region.
 *
 * @property language language code
 * @property region region code
 */
public data class Locale (
    val language: String,
    val region: String
) {
    /**
     * The POSIX string is built by PlatformGlobal, not in Kotlin.
     */
    public fun toLocalePosix(): String {
        return PlatformGlobal.`$toLocalePosix`(this)
    }

    public companion object {
        @JvmStatic
        public fun makeLocale(localeStr: String): Locale {
            // Parsing, including any handling of malformed input, is left entirely to
            // PlatformGlobal.
            return PlatformGlobal.`$makeLocale`(localeStr)
        }
    }
}
