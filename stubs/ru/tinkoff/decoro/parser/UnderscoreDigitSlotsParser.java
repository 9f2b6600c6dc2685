/*
 * Stand-in for Decoro (ru.tinkoff.decoro:decoro, not served here), not the library: a small working
 * replacement that formats typed digits into a mask of digit slots and fixed characters.
 */
package ru.tinkoff.decoro.parser;

import ru.tinkoff.decoro.slots.Slot;

/** Reads a mask where each underscore is a digit slot and any other character is fixed. */
public class UnderscoreDigitSlotsParser {
    public Slot[] parseSlots(String mask) {
        Slot[] slots = new Slot[mask.length()];
        for (int i = 0; i < slots.length; i++) {
            char c = mask.charAt(i);
            slots[i] = c == '_' ? Slot.digit() : Slot.fixed(c);
        }
        return slots;
    }
}
