/*
 * Uploads stored ANR reports and then starts AnrDetector. Only the first call to start gets
 * through. It sends reports only when automatic app event logging is enabled, but starts the
 * detector either way. sendReports loads the report files, keeps the valid ones, sorts them with
 * their compareTo and sends at most five under "anr_reports". onReportsSent clears them after a
 * response that signals success.
 */
package analytics.anr

import app.fensatix.FensaTix
import com.facebook.FacebookSdk
import com.facebook.GraphResponse
import com.facebook.internal.instrument.InstrumentData
import com.facebook.internal.Utility
import com.facebook.internal.instrument.InstrumentUtility
import org.json.JSONArray
import org.json.JSONException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Sends stored ANR reports
 * and starts the ANR detector
 *
 * @see AnrDetector
 */
object AnrReporter {

    private val started = AtomicBoolean(false)

    @JvmStatic
    @Synchronized
    fun start() {
        if (FensaTix.isReported(this::class.java)) return
        try {
            // The flag is set before any work, so every later call returns at once, even if this
            // call threw.
            if (started.getAndSet(true)) return
            if (FacebookSdk.getAutoLogAppEventsEnabled()) {
                sendReports()
            }
            AnrDetector.start()
        } catch (throwable: Throwable) {
            FensaTix.report(throwable, this::class.java)
        }
    }

    @JvmStatic
    fun sendReports() {
        if (FensaTix.isReported(this::class.java)) return
        try {
            if (Utility.isDataProcessingRestricted) return

            val reports =
                InstrumentUtility.listAnrReportFiles()
                    .map { file -> InstrumentData.Builder.load(file) }
                    .filter { it.isValid }
                    .sortedWith { r1, r2 -> compareReports(r1, r2) }

            val jsonArray = JSONArray().apply {
                (0 until reports.size.coerceAtMost(5)).forEach {
                    put(reports[it])
                }
            }

            InstrumentUtility.sendReports("anr_reports", jsonArray) { onReportsSent(reports, it) }
        } catch (throwable: Throwable) {
            FensaTix.report(throwable, this::class.java)
        }
    }

    private fun compareReports(r1: InstrumentData, r2: InstrumentData): Int {
        if (FensaTix.isReported(this::class.java)) return 0
        // A comparator failure is reported to FensaTix and yields 0, so the pair counts as equal
        // and the sort does not abort.
        return try {
            r1.compareTo(r2)
        } catch (throwable: Throwable) {
            FensaTix.report(throwable, this::class.java)
            0
        }
    }

    private fun onReportsSent(reports: List<InstrumentData>, r: GraphResponse) {
        if (FensaTix.isReported(this::class.java)) return
        try {
            try {
                // Only an error-free response whose JSON has "success" set to true clears
                // anything. A null body clears nothing. A missing or non-boolean "success" throws
                // a JSONException, which is dropped, so the reports stay stored.
                if (r.error == null && r.jsonObject?.getBoolean("success") == true) {
                    reports.forEach {
                        it.clear()
                    }
                }
            } catch (e: JSONException) {
                // Ignored
            }
        } catch (throwable: Throwable) {
            FensaTix.report(throwable, this::class.java)
        }
    }
}
