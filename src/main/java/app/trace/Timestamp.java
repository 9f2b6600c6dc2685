/*
 * Wraps one long nanos value; only app.trace code can construct it.
 */
package app.trace;

public final class Timestamp {

  final long nanos;

  Timestamp(long nanos) {
    this.nanos = nanos;
  }
}
