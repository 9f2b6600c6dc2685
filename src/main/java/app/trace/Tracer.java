/*
 * Base tracer whose hooks ignore their arguments and return the shared ROOT_SPAN and
 * ZERO_TIMESTAMP constants.
 */
package app.trace;

/** Tracing hooks; this base implementation does nothing. */
public class Tracer {

  /**
   * Sentinel with an empty name and Long.MIN_VALUE id, returned by startSpan in this base class.
   */
  static final SpanContext ROOT_SPAN = new SpanContext("", Long.MIN_VALUE);

  static final Timestamp ZERO_TIMESTAMP = new Timestamp(Long.MIN_VALUE);

  protected Tracer(final SpanContext root) {
    // Reference comparison: only the ROOT_SPAN object itself passes, and a separate SpanContext
    // with the same name and id throws.
    if (root != ROOT_SPAN) throw new AssertionError("nope");
  }

  protected SpanContext startSpan(final String name, final long parentId) {
    return ROOT_SPAN;
  }

  protected void endSpan(final SpanContext span) {
  }

  protected void addAnnotation(final String message, final SpanContext context) {
  }

  protected void recordTimestamp(final Timestamp timestamp) {
  }

  protected Timestamp now() {
    return ZERO_TIMESTAMP;
  }

  protected void recordMessage(final String message) {
  }

  protected void flush() {
  }
}
