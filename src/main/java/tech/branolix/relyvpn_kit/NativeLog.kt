package tech.branolix.relyvpn_kit

import android.util.Log

/** The plugin's log, written through android.util.Log. */
object NativeLog {
    private const val TAG = "RelyVpnKit"

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun w(tag: String, msg: String, tr: Throwable? = null) {
        Log.w(tag, msg, tr)
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        Log.e(tag, msg, tr)
    }

    /** Records that the Dart side of the bridge is ready (Dart's logBridgeReady). */
    fun markBridgeReady() {
        i(TAG, "Dart bridge ready")
    }
}
