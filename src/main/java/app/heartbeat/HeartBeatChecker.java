/*
 * Declares a check that maps a string to a heartbeat code; each code carries a fixed int, from 0
 * for NONE to 3 for COMBINED.
 */
package app.heartbeat;

public interface HeartBeatChecker {

    public enum HeartBeatCode {

        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);

        private final int value;

        HeartBeatCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    public abstract HeartBeatCode getHeartBeatInfo(String str);
}
