/*
 * Pairs a span name with a long id; only app.trace code can create one.
 */
package app.trace;

public final class SpanContext {

  final String name;
  final long id;

  SpanContext(String name, long id) {
    this.name = name;
    this.id = id;
  }
}
