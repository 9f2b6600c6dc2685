/*
 * Holds one immutable step of a bit-cost search over a byte array: a token chain, a mode, the
 * length of an open byte run and the bits spent. Each operation returns a new state, so many
 * candidates can share prefixes. reachesWithin prunes candidates, and encode writes the chosen
 * chain.
 */
package app.codec;

import com.google.zxing.common.BitArray;

import java.util.Deque;
import java.util.LinkedList;

final class ParseState {
    static final ParseState INITIAL = new ParseState(Token.ROOT, 0, 0, 0);
    private final Token token;
    private final int mode;
    private final int length;
    private final int cost;

    private ParseState(Token token, int mode, int length, int cost) {
        this.token = token;
        this.mode = mode;
        this.length = length;
        this.cost = cost;
    }

    ParseState advance(int pos) {
        Token token = this.token;
        int mode = this.mode;
        int cost = this.cost;
        // Modes 4 and 2 are first left through the switch code in column 0 before a byte is
        // counted; that entry's high 16 bits give its bit length and its low 16 bits its value.
        if (mode == 4 || mode == 2) {
            int initCost = CostTables.modeSwitchCodes[mode][0];
            int bits = initCost >> 16;
            token = token.appendLiteral(initCost & '\uffff', bits);
            cost += bits;
            mode = 0;
        }
        int length = this.length;
        // A run byte costs 8 bits, but 18 at lengths 0 and 31 and 9 at length 62; e.g. three bytes
        // from an empty run cost 18+8+8=34. A run that reaches 2078 bytes is closed at once.
        int costDelta = length == 0 || length == 31 ? 18 : length == 62 ? 9 : 8;
        ParseState next = new ParseState(token, mode, length + 1, cost + costDelta);
        return next.length == 2078 ? next.rewindTo(pos + 1) : next;
    }

    ParseState rewindTo(int pos) {
        int len = this.length;
        if (len == 0) {
            return this;
        }
        Token token = this.token.appendMatch(pos - len, len);
        return new ParseState(token, this.mode, 0, this.cost);
    }

    int getLength() {
        return this.length;
    }

    int getCost() {
        return this.cost;
    }

    int getMode() {
        return this.mode;
    }

    /**
     * Ten extra bits apply when other has an open run and this has none or a longer one; e.g. cost
     * 30, a 5-bit switch entry and no run against other at cost 45 with a run gives 30+5+10=45, so
     * true.
     */
    boolean reachesWithin(ParseState other) {
        int extraCost = this.cost + (CostTables.modeSwitchCodes[this.mode][other.mode] >> 16);
        if (other.length > 0 && (this.length == 0 || this.length > other.length)) {
            extraCost += 10;
        }
        return extraCost <= other.cost;
    }

    ParseState withMatch(int mode, int index) {
        int cost = this.cost;
        Token token = this.token;
        if (mode != this.mode) {
            int modeCost = CostTables.modeSwitchCodes[this.mode][mode];
            int bits = modeCost >> 16;
            token = token.appendLiteral(modeCost & '\uffff', bits);
            cost += bits;
        }
        int bitsNeeded = mode == 2 ? 4 : 5;
        token = token.appendLiteral(index, bitsNeeded);
        return new ParseState(token, mode, 0, cost + bitsNeeded);
    }

    ParseState withRepeat(int index, int distance) {
        int numBits = this.mode == 2 ? 4 : 5;
        Token token = this.token.appendLiteral(CostTables.shiftCodes[this.mode][index], numBits).appendLiteral(distance, 5);
        return new ParseState(token, this.mode, 0, this.cost + numBits + 5);
    }

    BitArray encode(byte[] data) {
        Deque<Token> tokens = new LinkedList<>();
        // Closes a trailing run, then walks parents from the end and uses addFirst so tokens are
        // written oldest first.
        for (Token t = rewindTo(data.length).token; t != null; t = t.getParent()) {
            tokens.addFirst(t);
        }
        BitArray output = new BitArray();
        for (Token token : tokens) {
            token.writeTo(output, data);
        }
        return output;
    }

    @Override
    public String toString() {
        return String.format("%s bits=%d bytes=%d", CostTables.modeNames[this.mode], this.cost, this.length);
    }
}
