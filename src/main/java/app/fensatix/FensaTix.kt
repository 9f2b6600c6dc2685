/*
 * Records objects whose code has thrown, once enable() has switched reporting on, and hands the
 * throwable on for crash handling. report adds the object to a weak set, which isReported checks.
 * When the SDK's automatic event logging is on, report also passes the throwable to
 * ExceptionAnalyzer and saves it as CrashShield instrument data, then passes it to postCrash.
 */
package app.fensatix

import android.os.Handler
import android.os.Looper
import java.util.Collections
import java.util.WeakHashMap
import com.facebook.internal.instrument.InstrumentData
import com.facebook.internal.instrument.ExceptionAnalyzer
import com.facebook.FacebookSdk

object FensaTix {

    /**
     * Starts false and is set only by enable(); until then report returns at once and records
     * nothing.
     */
    private var enabled: Boolean = false

    // Objects whose code has already thrown; held weakly so they can still be collected.
    private val reportedObjects = Collections.newSetFromMap<Any>(WeakHashMap())

    @JvmStatic
    fun isEnabled() = false

    @JvmStatic
    fun enable() {
        enabled = true
    }

    @JvmStatic
    fun report(throwable: Throwable?, reported: Any) {
        if (!enabled) return

        // The object is added before the SDK calls, so isReported sees it even if those calls
        // throw.
        reportedObjects += reported
        if (FacebookSdk.getAutoLogAppEventsEnabled()) {
            ExceptionAnalyzer.execute(throwable)
            InstrumentData.Builder.build(throwable, InstrumentData.Type.CrashShield).save()
        }

        postCrash(throwable)
    }

    // Rethrows the throwable on the main thread when isEnabled() allows it.
    @JvmStatic
    fun postCrash(throwable: Throwable?) {
        if (isEnabled()) {
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    if (isReported(this)) return
                    try {
                        if (isReported(this)) return
                        try {
                            throw RuntimeException(throwable)
                        } catch (t: Throwable) {
                            report(t, this)
                        }
                    } catch (t: Throwable) {
                        report(t, this)
                    }
                }
            })
        }
    }

    @JvmStatic
    fun isReported(obj: Any): Boolean = reportedObjects.contains(obj)
}
