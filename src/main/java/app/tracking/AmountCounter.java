/*
 * Running total of non-negative amounts with a millisecond timestamp; create starts at zero and
 * the current time.
 */
package app.tracking;

public class AmountCounter {

    private double total;

    private long timestamp;

    public AmountCounter(double total, long timestamp) {
        this.total = total;
        this.timestamp = timestamp;
    }

    public static AmountCounter create() {
        return new AmountCounter(0, System.currentTimeMillis());
    }

    public void add(double amount) {
        // Negatives add nothing: add(5) then add(-3) leaves 5.
        this.total += Math.max(amount, 0);
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public double getTotal() {
        return Math.max(this.total, 0);
    }

    public boolean hasTimestamp() {
        // A zero or negative timestamp counts as unset.
        return this.timestamp > 0L;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
