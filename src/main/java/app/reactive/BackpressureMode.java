/*
 * Names five backpressure strategies as plain constants with no behavior.
 */
package app.reactive;

public enum BackpressureMode {
    MISSING, ERROR, BUFFER, DROP, LATEST
}
