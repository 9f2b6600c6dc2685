/*
 * The one tracer is built when the class loads, and stopScope, which is package-private, ends its
 * root span.
 */
package app.trace;

/**
 * Static entry to the tracer: a closed Scope ends the current span.
 */
public final class Tracing {

  private static final Tracer TRACER = new Tracer(Tracer.ROOT_SPAN);

  private Tracing() {}

  static void stopScope() {
    TRACER.endSpan(Tracer.ROOT_SPAN);
  }
}
