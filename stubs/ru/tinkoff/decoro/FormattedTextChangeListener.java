/*
 * Stand-in for Decoro (ru.tinkoff.decoro:decoro, not served here), not the library: a small working
 * replacement that formats typed digits into a mask of digit slots and fixed characters.
 */
package ru.tinkoff.decoro;

import ru.tinkoff.decoro.watchers.FormatWatcher;

/** Told around each formatting pass of a FormatWatcher. */
public interface FormattedTextChangeListener {
    /** Returning true leaves the text as it is (no formatting this time). */
    boolean beforeFormatting(String oldValue, String newValue);

    void onTextFormatted(FormatWatcher formatter, String newFormattedText);
}
