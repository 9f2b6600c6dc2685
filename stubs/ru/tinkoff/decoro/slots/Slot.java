/*
 * Stand-in for Decoro (ru.tinkoff.decoro:decoro, not served here), not the library: a small working
 * replacement that formats typed digits into a mask of digit slots and fixed characters.
 */
package ru.tinkoff.decoro.slots;

/** One place of a mask: a digit to be typed, or a fixed character. */
public final class Slot {
    private final Character fixed;

    private Slot(Character fixed) {
        this.fixed = fixed;
    }

    public static Slot digit() {
        return new Slot(null);
    }

    public static Slot fixed(char value) {
        return new Slot(value);
    }

    /** The fixed character, or null for a digit slot. */
    public Character getFixed() {
        return fixed;
    }
}
