/*
 * A token whose output is fixed at construction: writeTo appends the low bitCount bits of value
 * and never reads the input bytes.
 */
package app.codec;

import com.google.zxing.common.BitArray;

/**
 * A code of a fixed number of bits.
 */
final class LiteralToken extends Token {
    private final int value;
    private final int bitCount;

    LiteralToken(Token parent, int value, int bitCount) {
        super(parent);
        this.value = value;
        this.bitCount = bitCount;
    }

    @Override
    void writeTo(BitArray output, byte[] data) {
        output.appendBits(value, bitCount);
    }
}
