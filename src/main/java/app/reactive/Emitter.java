/*
 * Single-method callback that receives one untyped value.
 */
package app.reactive;

public interface Emitter {
    void emit(Object value);
}
