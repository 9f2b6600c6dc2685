/*
 * Immutable, parent-linked chain of output tokens: appending creates a child and leaves this token
 * unchanged, so states share prefixes, and ROOT ends the chains with a null parent.
 */
package app.codec;

import com.google.zxing.common.BitArray;

abstract class Token {

    static final Token ROOT = new LiteralToken(null, 0, 0);

    private final Token parent;

    Token(Token parent) {
        this.parent = parent;
    }

    final Token appendLiteral(int value, int bitCount) {
        return new LiteralToken(this, value, bitCount);
    }

    final Token appendMatch(int start, int byteCount) {
        return new MatchToken(this, start, byteCount);
    }

    final Token getParent() {
        return this.parent;
    }

    abstract void writeTo(BitArray output, byte[] data);
}
