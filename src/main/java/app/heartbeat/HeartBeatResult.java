/*
 * Pairs a user agent with its list of used dates; create returns the HeartBeatResultValue
 * implementation.
 */
package app.heartbeat;

import java.util.List;

public abstract class HeartBeatResult {

    public static HeartBeatResult create(String str, List list) {
        return new HeartBeatResultValue(str, list);
    }

    public abstract List getUsedDates();

    public abstract String getUserAgent();
}
