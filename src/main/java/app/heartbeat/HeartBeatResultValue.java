/*
 * Holds a user agent and its used dates, both required non-null, with equality, hashing and text
 * form built from those two fields.
 */
package app.heartbeat;

import java.util.List;

final class HeartBeatResultValue extends HeartBeatResult {

    private final String userAgent;

    private final List usedDates;

    HeartBeatResultValue(String str, List list) {
        if (str == null) {
            throw new NullPointerException("Null userAgent");
        }
        this.userAgent = str;
        if (list == null) {
            throw new NullPointerException("Null usedDates");
        }
        // The list is stored as given, not copied, so later changes to the caller's list show
        // through getUsedDates.
        this.usedDates = list;
    }

    @Override
    public List getUsedDates() {
        return this.usedDates;
    }

    @Override
    public String getUserAgent() {
        return this.userAgent;
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Accepts any HeartBeatResult and compares through its getters, so other implementations
        // can be equal.
        if (!(obj instanceof HeartBeatResult)) {
            return false;
        }
        HeartBeatResult result = (HeartBeatResult) obj;
        if (this.userAgent.equals(result.getUserAgent()) && this.usedDates.equals(result.getUsedDates())) {
            return true;
        }
        return false;
    }

    public int hashCode() {
        // Multiplication binds tighter than ^: (agent hash ^ 1000003) * 1000003, then ^ list hash;
        // with both hashes 0 the product wraps to -721379959.
        return (this.userAgent.hashCode() ^ 1000003) * 1000003 ^ this.usedDates.hashCode();
    }

    public String toString() {
        return "HeartBeatResult{userAgent=" + this.userAgent + ", usedDates=" + this.usedDates + "}";
    }
}
