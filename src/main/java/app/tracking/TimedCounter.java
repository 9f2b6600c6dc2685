/*
 * Event count with a millisecond timestamp; create starts at zero and the current time.
 */
package app.tracking;

public class TimedCounter {

    private int count;

    private long timestamp;

    public TimedCounter(int count, long timestamp) {
        this.count = count;
        this.timestamp = timestamp;
    }

    public static TimedCounter create() {
        return new TimedCounter(0, System.currentTimeMillis());
    }

    public int getCount() {
        // Clamped, so a negative count from the constructor reads as 0.
        return Math.max(this.count, 0);
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void increment() {
        this.count++;
    }

    public boolean hasTimestamp() {
        // Zero or negative means no timestamp.
        return this.timestamp > 0L;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
