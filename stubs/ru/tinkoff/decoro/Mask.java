/*
 * Stand-in for Decoro (ru.tinkoff.decoro:decoro, not served here), not the library: a small working
 * replacement that formats typed digits into a mask of digit slots and fixed characters.
 */
package ru.tinkoff.decoro;

public interface Mask {
    /** Puts the text's digits into the digit slots from the start; returns the length of the result. */
    int insertFront(CharSequence text);

    void clear();

    /** The mask filled up to its last filled digit slot. */
    @Override
    String toString();
}
