/*
 * Writes byteCount input bytes from start onward, each as 8 bits, and inserts the header bits
 * where the loop reaches them.
 */
package app.codec;

import com.google.zxing.common.BitArray;

/**
 * A run of raw bytes of the input, written after a binary-shift header: a 5-bit length up to 31
 * bytes, a second header before byte 31 for runs of 32 to 62, an 11-bit length above 62.
 */
final class MatchToken extends Token {
    private final int start;
    private final int byteCount;

    MatchToken(Token parent, int start, int byteCount) {
        super(parent);
        this.start = start;
        this.byteCount = byteCount;
    }

    @Override
    void writeTo(BitArray output, byte[] data) {
        for (int i = 0; i < byteCount; i++) {
            // For 40 bytes, at i = 0 it writes 31, then min(40, 31) = 31 in 5 bits, then copies 31
            // bytes. At i = 31 it writes 31 and 40 - 31 = 9 before the last 9 bytes.
            if (i == 0 || (i == 31 && byteCount <= 62)) {
                output.appendBits(31, 5);
                if (byteCount > 62) {
                    output.appendBits(byteCount - 31, 16);
                } else if (i == 0) {
                    output.appendBits(Math.min(byteCount, 31), 5);
                } else {
                    output.appendBits(byteCount - 31, 5);
                }
            }
            output.appendBits(data[start + i], 8);
        }
    }
}
