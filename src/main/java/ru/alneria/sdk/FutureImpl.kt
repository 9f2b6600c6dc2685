/*
 * FutureImpl is a future completed from outside through setValue or setError, and it owns a native
 * pointer that is released through dispose. Status moves from RUNNING to READY, ERROR or CANCELED,
 * and all state is guarded by the instance monitor. Listeners registered while RUNNING are queued,
 * and each is scheduled on its own executor when completion arrives. Listeners registered
 * afterwards are scheduled at once. Every delivered callback runs inside synchronized(this) and
 * first rechecks for CANCELED, so a close that comes before a task executes suppresses it.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

class FutureImpl<T>(private val nativePtr: Long) : Future<T> {

    /**
     * Значение фьючи.
     */
    private var _value: T? = null
    private var error: Exception? = null
    /**
     * Entries are never removed; after completion the list is no longer read, because later
     * registrations go straight to their executor.
     */
    private val listeners = ArrayList<FutureListener<T>>()
    private var status = Status.RUNNING

    @Synchronized
    override fun onComplete(
        executor: Executor,
        resultCallback: (T) -> Unit,
        errorCallback: (Exception) -> Unit
    ) {
        when (status) {
            // Fired later by setValue or setError.
            Status.RUNNING -> listeners.add(FutureListener(executor, resultCallback, errorCallback))

            Status.READY -> executor.execute {
                synchronized(this) {
                    if (status == Status.CANCELED) {
                        return@execute
                    }
                    // Reads _value inside the task, so close nulling it first is caught by the
                    // CANCELED check.
                    @Suppress("UNCHECKED_CAST")
                    resultCallback(_value as T)
                }
            }

            Status.ERROR -> executor.execute {
                synchronized(this) {
                    if (status == Status.CANCELED) {
                        return@execute
                    }
                    errorCallback(error!!)
                }
            }

            // Registrations on a closed future are ignored, and their callbacks never run.
            Status.CANCELED -> Unit
        }
    }

    @Synchronized
    fun setError(error: Exception) {
        // A result that arrives after close is dropped silently; close already disposed the native
        // pointer if the future was still running.
        if (status == Status.CANCELED) {
            return
        }
        // The assert is checked only when JVM assertions are enabled.
        assert(status == Status.RUNNING) { "Trying to set error on fulfilled future" }
        // The native resource is released as soon as the outcome is known, before any listener is
        // scheduled.
        disposeNative()
        this.error = error
        this.status = Status.ERROR
        listeners.forEach {
            it.executor.execute {
                // The callback runs while holding the monitor, so it cannot interleave with close
                // or another completion on this instance.
                synchronized(this) {
                    if (status == Status.CANCELED) {
                        return@execute
                    }
                    it.errorCallback(this.error!!)
                }
            }
        }
    }

    @Synchronized
    fun setValue(value: T) {
        if (status == Status.CANCELED) {
            return
        }
        assert(status == Status.RUNNING) { "Trying to set value on fulfilled future" }
        disposeNative()
        this._value = value
        this.status = Status.READY
        listeners.forEach {
            it.executor.execute {
                synchronized(this) {
                    if (status == Status.CANCELED) {
                        return@execute
                    }
                    @Suppress("UNCHECKED_CAST")
                    it.resultCallback(this._value as T)
                }
            }
        }
    }

    @Synchronized
    override fun close() {
        // Only a running future still holds its native pointer, because completion has already
        // disposed it otherwise.
        if (status == Status.RUNNING) {
            disposeNative()
        }
        // Clearing the fields drops references to the result, and the CANCELED status makes
        // pending tasks return without calling back.
        error = null
        _value = null
        status = Status.CANCELED
    }

    private fun disposeNative() {
        dispose(nativePtr)
    }

    companion object {
        @JvmStatic
        external fun dispose(ptr: Long)
    }

    /**
     * Wraps the message in a NativeException and completes through setError, under the same rules.
     */
    @Synchronized
    private fun setNativeException(message: String) {
        setError(NativeException(message))
    }

    enum class Status {
        RUNNING,
        READY,
        ERROR,
        CANCELED,
    }
}
