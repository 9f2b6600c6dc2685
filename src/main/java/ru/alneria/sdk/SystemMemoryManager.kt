/*
 * Native-backed handle with a single native call that reduces memory usage.
 */
package ru.alneria.sdk

public class SystemMemoryManager internal constructor(id: Long): NativeObject(id) {

    /**
     * Уменьшает потребление памяти
     */
    public external fun reduceMemoryUsage()

    public companion object {
    }
}
