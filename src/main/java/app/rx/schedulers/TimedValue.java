/*
 * Immutable triple of a value, a long time and a TimeUnit, with equality and hashing over all
 * three fields.
 */
package app.rx.schedulers;

import java.util.concurrent.TimeUnit;

import io.reactivex.internal.functions.ObjectHelper;

public final class TimedValue {

  final Object value;
  final long time;
  final TimeUnit unit;

  public TimedValue(Object value, long time, TimeUnit unit) {
    super();
    this.value = value;
    this.time = time;
    // Throws NullPointerException here so hashCode can call unit.hashCode() without a check; value
    // may stay null.
    this.unit = ObjectHelper.requireNonNull(unit, "unit is null");
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof TimedValue) {
      TimedValue that = (TimedValue) o;
      return ObjectHelper.equals(value, that.value) &&
              time == that.time &&
              ObjectHelper.equals(unit, that.unit);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    int hash = value != null ? value.hashCode() : 0;
    // Folds the long into an int; with a null value and time 5 the hash becomes 5, then 31 * 5 +
    // unit.hashCode().
    hash = 31 * hash + (int) (time ^ (time >>> 31));
    hash = 31 * hash + unit.hashCode();
    return hash;
  }

  @Override
  public String toString() {
    return "Timed[" +
            "time=" + time +
            ", unit=" + unit +
            ", value=" + value +
            "]";
  }
}
