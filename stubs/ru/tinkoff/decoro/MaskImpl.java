/*
 * Stand-in for Decoro (ru.tinkoff.decoro:decoro, not served here), not the library: a small working
 * replacement that formats typed digits into a mask of digit slots and fixed characters.
 */
package ru.tinkoff.decoro;

import ru.tinkoff.decoro.slots.Slot;

public class MaskImpl implements Mask {
    private final Slot[] slots;
    private final char[] filled;

    private MaskImpl(Slot[] slots) {
        this.slots = slots;
        this.filled = new char[slots.length];
    }

    /** A mask that takes no more digits than it has slots. */
    public static MaskImpl createTerminated(Slot[] slots) {
        return new MaskImpl(slots);
    }

    /**
     * Walks the slots: a fixed slot takes nothing but skips the same character in the text (so
     * "+7999..." and "999..." fill the same way in "+7 (___"), a digit slot takes the next digit
     * of the text. Digits beyond the last slot are dropped.
     */
    @Override
    public int insertFront(CharSequence text) {
        clear();
        int next = 0;
        for (int i = 0; i < slots.length && next < text.length(); i++) {
            Character fixed = slots[i].getFixed();
            if (fixed != null) {
                if (text.charAt(next) == fixed) {
                    next++;
                }
                continue;
            }
            while (next < text.length() && !Character.isDigit(text.charAt(next))) {
                next++;
            }
            if (next < text.length()) {
                filled[i] = text.charAt(next++);
            }
        }
        return toString().length();
    }

    @Override
    public void clear() {
        java.util.Arrays.fill(filled, (char) 0);
    }

    @Override
    public String toString() {
        int last = -1;
        for (int i = 0; i < slots.length; i++) {
            if (filled[i] != 0) {
                last = i;
            }
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i <= last; i++) {
            Character fixed = slots[i].getFixed();
            if (fixed != null) {
                out.append(fixed.charValue());
            } else if (filled[i] != 0) {
                out.append(filled[i]);
            }
        }
        return out.toString();
    }
}
