/*
 * Single shared Closeable whose close() calls Tracing.stopScope().
 */
package app.trace;

import java.io.Closeable;

public final class Scope implements Closeable {

  static final Scope INSTANCE = new Scope();

  private Scope() {}

  @Override
  public void close() {
    Tracing.stopScope();
  }
}
