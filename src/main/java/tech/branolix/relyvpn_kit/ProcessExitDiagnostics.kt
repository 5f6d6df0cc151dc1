/*
 * Writes one log line for each exit record that the ActivityManager keeps for this app, on Android
 * 11 (R) and later. Older versions return at once, and any failure is only logged.
 */
package tech.branolix.relyvpn_kit

import android.app.ActivityManager
import android.content.Context
import android.os.Build

/** Logs why this app's earlier processes ended, as kept by the system (Android 11 and later). */
object ProcessExitDiagnostics {
    private const val TAG = "ProcessExitDiagnostics"

    fun collectOnStartup(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        try {
            val am = context.getSystemService(ActivityManager::class.java) ?: return
            // A null package means the calling app, and pid 0 with max 0 asks for every kept
            // record.
            for (info in am.getHistoricalProcessExitReasons(null, 0, 0)) {
                NativeLog.i(
                    TAG,
                    "exit reason=${info.reason}, description=${info.description}, time=${info.timestamp}",
                )
            }
        } catch (e: Throwable) {
            NativeLog.w(TAG, "reading exit reasons failed", e)
        }
    }
}
