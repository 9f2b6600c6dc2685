/*
 * Polls on a single background thread for entries in ActivityManager's error-state list that are
 * marked not responding and carry this app's uid, and saves the main thread's stack trace as an
 * InstrumentData record. start schedules runCheck with no initial delay and 500 ms between the end
 * of one run and the start of the next. runCheck gets the ActivityManager from the Facebook SDK's
 * application context and passes it to reportAnrs. All three methods first return when
 * FensaTix.isReported is true for this class.
 */
package analytics.anr

import android.app.ActivityManager
import android.content.Context
import android.os.Looper
import android.os.Process
import app.fensatix.FensaTix
import com.facebook.FacebookSdk
import com.facebook.internal.instrument.InstrumentData
import com.facebook.internal.instrument.InstrumentUtility
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * ANR detector
 * Checks every 500 millis whether this process is reported as not responding
 */
object AnrDetector {

    /**
     * Read once, when the object is first used; reportAnrs drops every error entry whose uid
     * differs from it.
     */
    private val uid = Process.myUid()

    private val executor = Executors.newSingleThreadScheduledExecutor()

    private val checkTask: Runnable = Runnable { runCheck() }

    private fun runCheck() {
        if (FensaTix.isReported(this::class.java)) return
        try {
            val activityManager = FacebookSdk.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Ordinary exceptions from one check are dropped so later scheduled runs keep going.
            // Other Throwables go to FensaTix.
            reportAnrs(activityManager)
        } catch (e: Exception) {
            // Ignored
        } catch (throwable: Throwable) {
            FensaTix.report(throwable, this::class.java)
        }
    }

    /**
     * Stack trace of the last saved record, shared across scheduled runs, so a hang whose trace
     * stays the same is saved once rather than every 500 ms.
     */
    private var lastReport: String? = ""

    @JvmStatic
    fun reportAnrs(manager: ActivityManager?) {
        if (FensaTix.isReported(this::class.java)) return
        try {
            if (manager != null) {
                manager.processesInErrorState?.forEach {
                    if (it.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING && it.uid == uid) {
                        val thread = Looper.getMainLooper().thread
                        val s = InstrumentUtility.getStackTrace(thread)
                        // Both tests must pass: the trace must differ from the last one saved, and
                        // InstrumentUtility.isSDKRelatedThread must accept the main thread.
                        if (s != lastReport && InstrumentUtility.isSDKRelatedThread(thread)) {
                            lastReport = s
                            InstrumentData.Builder.build(
                                it.shortMsg,
                                s,
                            ).save()
                        }
                    }
                }
            }
        } catch (throwable: Throwable) {
            FensaTix.report(throwable, this::class.java)
        }
    }

    @JvmStatic
    fun start() {
        if (FensaTix.isReported(this::class.java)) return
        try {
            executor.scheduleWithFixedDelay(checkTask, 0, 500, TimeUnit.MILLISECONDS)
        } catch (throwable: Throwable) {
            FensaTix.report(throwable, this::class.java)
        }
    }
}
