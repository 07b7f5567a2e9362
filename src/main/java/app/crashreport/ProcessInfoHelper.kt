/*
 * Builds process detail records for crash reports, either from explicit values or from
 * ActivityManager's running-process list, filtered to the app's own uid. getCurrentProcess calls
 * getSameUidProcesses and picks the entry with the current pid. If none matches, it builds a
 * record from buildProcessInfo with a name from whichever OS API the running SDK level offers.
 */
package app.crashreport;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import model.CrashReport;

/**
 * Collects and converts data about running processes from {@link ActivityManager.RunningAppProcessInfo}
 * to internal process info types.
 */
object ProcessInfoHelper {
    /**
     * Builds a process info object with process name, pid, and importance
     */
    fun createProcessInfo(processName: String, pid: Int, importance: Int): CrashReport.Session.Event.Application.ProcessDetails {
        // Leaves the default flag at false, so the result is never marked as the default process.
        return buildProcessInfo(processName = processName, pid = pid,
            importance = importance)
    }

    /**
     * Builds a process info model
     */
    fun buildProcessInfo(
        processName: String,
        pid: Int = 0,
        importance: Int = 0,
        default: Boolean = false,
    ): CrashReport.Session.Event.Application.ProcessDetails {
        return CrashReport.Session.Event.Application.ProcessDetails.builder()
            .setProcessName(processName)
            .setPid(pid)
            .setImportance(importance)
            .setIsDefaultProcess(default)
            .build()
    }

    fun getSameUidProcesses(context: Context): List<CrashReport.Session.Event.Application.ProcessDetails> {
        val uid = context.applicationInfo.uid
        val defaultProcessName = context.applicationInfo.processName
        // as? yields null when the service is not an ActivityManager. Together with orEmpty, a
        // missing manager or a null process list gives an empty list instead of throwing.
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val sameUidAppProcesses = manager
            ?.runningAppProcesses
            .orEmpty()
            .filterNotNull()
            .filter { it.uid == uid }
        // A process is flagged as default only when its name exactly equals the application's
        // processName. A process whose name adds a suffix to that name does not match.
        return sameUidAppProcesses.map {
            CrashReport.Session.Event.Application.ProcessDetails.builder()
                .setProcessName(it.processName)
                .setPid(it.pid)
                .setImportance(it.importance)
                .setIsDefaultProcess(it.processName == defaultProcessName)
                .build()
        }
    }

    fun getCurrentProcess(context: Context): CrashReport.Session.Event.Application.ProcessDetails {
        val pid = Process.myPid()

        val sameUidProcesses = getSameUidProcesses(context)
        // The fallback covers a pid that is absent from the list, such as when the list is empty.
        // That record keeps importance 0 and default false.
        return sameUidProcesses.firstOrNull { it.pid == pid }
            ?: buildProcessInfo(
                processName = getCurrentProcessName(),
                pid = pid
            )
    }

    private fun getCurrentProcessName(): String {
        // API 33 and up uses Process.myProcessName. API 28 to 32 uses Application.getProcessName,
        // mapping null to an empty string. Older levels always get an empty string.
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                Process.myProcessName()
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                Application.getProcessName() ?: String()
            }
            else -> String()
        }
    }
}
