/*
 * Receives a single unnamed value; both methods return the context for chaining.
 */
package app.encoding;

import java.io.IOException;

public interface ValueEncoderContext {
  ValueEncoderContext add(boolean value) throws IOException;

  ValueEncoderContext addString(String value) throws IOException;
}
