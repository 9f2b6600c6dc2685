/*
 * Receives the named fields of one object, each keyed by a FieldDescriptor; every add method
 * returns the context so calls can chain, and may throw IOException.
 */
package app.encoding;

import java.io.IOException;

public interface ObjectEncoderContext {

  ObjectEncoderContext addDouble(FieldDescriptor field, double value) throws IOException;

  ObjectEncoderContext addInt(FieldDescriptor field, int value) throws IOException;

  ObjectEncoderContext addLong(FieldDescriptor field, long value) throws IOException;

  ObjectEncoderContext addBoolean(FieldDescriptor field, boolean value) throws IOException;

  ObjectEncoderContext addObject(FieldDescriptor field, Object obj)
      throws IOException;
}
