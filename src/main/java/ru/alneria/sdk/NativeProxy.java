/*
 * Wraps a native handle and frees it on the native side when the garbage collector finalizes the
 * wrapper.
 */
package ru.alneria.sdk;

/**
 * Основа для всех обёрток нативного кода.
 */
public class NativeProxy {

    private final native void releaseNative(long nativeId);

    /**
     * Set once, so finalize frees the same handle that was given to the constructor.
     */
    private final long nativeId;

    public NativeProxy(long nativeId) {
        this.nativeId = nativeId;
    }

    @Override
    protected final void finalize() {
        releaseNative(this.nativeId);
    }
}
