/*
 * Orders languages for display by type ordinal first, then by locale code.
 */
package com.zenrenix.taxophone.provider.locale_provider.models;

import java.util.Comparator;

/**
 * The system language first, then the default one, then the others by locale code.
 */
public class LanguageComparator implements Comparator<Language> {

    @Override
    public int compare(Language first, Language second) {
        int byType = first.getType().compareTo(second.getType());
        // String.valueOf turns a null code into "null", so it sorts among the codes instead of
        // throwing.
        return byType != 0 ? byType : String.valueOf(first.getLocaleCode()).compareTo(String.valueOf(second.getLocaleCode()));
    }
}
