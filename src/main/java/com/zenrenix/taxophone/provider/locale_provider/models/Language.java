/*
 * Immutable pair of a locale code and its type. equals and hashCode both use the pair, so a
 * language can serve as a set element or map key, and LanguageComparator orders languages by type,
 * then by code.
 */
package com.zenrenix.taxophone.provider.locale_provider.models;

import androidx.annotation.NonNull;

/**
 * A language the app can show: a locale code and whether it is the system's language, the
 * company's default one or another one. Equal when code and type are equal.
 */
public class Language {

    /**
     * The declaration order matters, because LanguageComparator compares these by ordinal: SYSTEM
     * sorts before DEFAULT, which sorts before USUAL.
     */
    public enum LanguageType {
        SYSTEM,
        DEFAULT,
        USUAL
    }

    private final String localeCode;

    private final LanguageType type;

    public Language(String localeCode, LanguageType type) {
        this.localeCode = localeCode;
        this.type = type;
    }

    public String getLocaleCode() {
        return localeCode;
    }

    public LanguageType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Language)) return false;
        Language other = (Language) o;
        // Null-safe on the code: two languages with null codes and the same type are equal.
        return type == other.type && (localeCode == null ? other.localeCode == null : localeCode.equals(other.localeCode));
    }

    @Override
    public int hashCode() {
        // A null field counts as 0, which keeps the hash consistent with equals.
        return (localeCode != null ? localeCode.hashCode() : 0) * 31 + (type != null ? type.hashCode() : 0);
    }

    @NonNull
    @Override
    public String toString() {
        return localeCode + " (" + type + ")";
    }
}
