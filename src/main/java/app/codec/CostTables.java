/*
 * Lookup tables for the encoder, with the row as the current mode and the column as the target
 * mode. The private constructor means the class only holds data.
 */
package app.codec;

/**
 * Mode switch codes of the Aztec character modes UPPER, LOWER, DIGIT, MIXED and PUNCT (0 to 4).
 * Each switch entry packs the bit count in the high 16 bits and the code in the low 16 bits.
 */
final class CostTables {

    /**
     * Index i is mode i in both tables, so UPPER is row and column 0 and PUNCT is 4. The diagonal
     * of modeSwitchCodes is 0 because no switch is needed. An entry such as (10 << 16) + (29 << 5)
     * + 30 holds 10 bits: 29 in the upper five and 30 in the lower five.
     */
    static final String[] modeNames = {"UPPER", "LOWER", "DIGIT", "MIXED", "PUNCT"};

    /** Latch from the row mode to the column mode. */
    static final int[][] modeSwitchCodes = {
            {0, (5 << 16) + 28, (5 << 16) + 30, (5 << 16) + 29, (10 << 16) + (29 << 5) + 30},
            {(9 << 16) + (30 << 4) + 14, 0, (5 << 16) + 30, (5 << 16) + 29, (10 << 16) + (29 << 5) + 30},
            {(4 << 16) + 14, (9 << 16) + (14 << 5) + 28, 0, (9 << 16) + (14 << 5) + 29,
                    (14 << 16) + (14 << 10) + (29 << 5) + 30},
            {(5 << 16) + 29, (5 << 16) + 28, (10 << 16) + (29 << 5) + 30, 0, (5 << 16) + 30},
            {(5 << 16) + 31, (10 << 16) + (31 << 5) + 28, (10 << 16) + (31 << 5) + 30,
                    (10 << 16) + (31 << 5) + 29, 0},
    };

    /** One-character shift from the row mode to the column mode; -1 where none exists. */
    static final int[][] shiftCodes = {
            {-1, -1, -1, -1, 0},
            {28, -1, -1, -1, 0},
            {15, -1, -1, -1, 0},
            {-1, -1, -1, -1, 0},
            {-1, -1, -1, -1, -1},
    };

    private CostTables() {
    }
}
