/*
 * Builds process-information values for this app, either from explicit arguments or from the
 * ActivityManager's list of running processes that share the app's uid. Each value is assembled
 * through the same chain of calls, starting at f0_2.e_2.d_2.a_2.c_2.a() and ending in a().
 * getCurrentProcessInfo first searches the running list and falls back to a value built from the
 * current process name and pid.
 */
package app.process

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import o6.f0_2

/**
 * Обеспечивает сведения по процессам приложения включая их идентификатор, имя и важность.
 */
object ProcessInfoProvider {
    /**
     * This delegates with isCurrentProcess left false.
     */
    fun createProcessInfo(processName: String, pid: Int, importance: Int): f0_2.e_2.d_2.a_2.c_2 =
        buildProcessInfo(processName, pid, importance)

    /**
     * Omitted arguments default to pid 0, importance 0 and not current.
     */
    fun buildProcessInfo(
        processName: String,
        pid: Int = 0,
        importance: Int = 0,
        isCurrentProcess: Boolean = false
    ): f0_2.e_2.d_2.a_2.c_2 =
        f0_2.e_2.d_2.a_2.c_2.a()
            .e(processName)
            .d(pid)
            .c(importance)
            .b(isCurrentProcess)
            .a()

    fun getRunningProcessesForUid(context: Context): List<f0_2.e_2.d_2.a_2.c_2> {
        val uid = context.applicationInfo.uid
        val currentProcessName = context.applicationInfo.processName
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager

        // A missing ActivityManager or a null process list gives an empty list. An entry is marked
        // current when its name equals the application's process name.
        return activityManager?.runningAppProcesses.orEmpty()
            .filterNotNull()
            .filter { it.uid == uid }
            .map { info ->
                f0_2.e_2.d_2.a_2.c_2.a()
                    .e(info.processName)
                    .d(info.pid)
                    .c(info.importance)
                    .b(info.processName == currentProcessName)
                    .a()
            }
    }

    fun getCurrentProcessInfo(context: Context): f0_2.e_2.d_2.a_2.c_2 {
        val pid = Process.myPid()
        // c() returns the pid of the process details
        val runningProcess = getRunningProcessesForUid(context)
            .firstOrNull { it.c() == pid }

        // The fallback carries importance 0 and is not marked current.
        return runningProcess ?: buildProcessInfo(currentProcessName(), pid)
    }

    private fun currentProcessName(): String {
        return when {
            // From Tiramisu the name comes from Process, and from P it comes from Application.
            // Older versions get an empty string, and orEmpty turns a null name into one too.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> Process.myProcessName()
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> Application.getProcessName()
            else -> ""
        }.orEmpty()
    }
}
