/*
 * Runs the VPN. Static calls cache the config files, ask for VPN consent and then start the
 * service with a connect or disconnect action. onStartCommand queues each action on a single
 * worker thread, so connects and disconnects run one at a time and in order. connect goes through
 * named Connecting phases, builds the TUN from a JSON config, gets the device key, starts the
 * native core and a one-second speed timer. Any failure publishes Disconnected with its error type
 * and stops the service. The state is a static lastEvent that is written at once, while the
 * LiveData copy is posted to the main looper.
 */
package tech.branolix.relyvpn_kit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import org.json.JSONObject
import java.io.File
import java.util.Timer
import java.util.concurrent.Executors
import kotlin.concurrent.fixedRateTimer

/** The VPN service: a TUN interface handed to the native proxy core. */
class RelyVpnService : VpnService() {
    companion object {
        private const val TAG = "RelyVpnService"
        const val VPN_REQUEST_CODE = 24
        private const val ACTION_CONNECT = "tech.branolix.relyvpn_kit.action.CONNECT"
        private const val ACTION_DISCONNECT = "tech.branolix.relyvpn_kit.action.DISCONNECT"
        private const val CONFIG_FILE = "relyvpn_config.bin"
        private const val TUN_CONFIG_FILE = "relyvpn_tun_config.json"

        /** Why the native core failed to load, or null when it is loaded. */
        var nativeLibLoadError: Throwable? = try {
            // This runs once, when the companion is first used. The Throwable is kept rather than
            // thrown, so the class still loads and connect can report NativeLibNotLoaded.
            System.loadLibrary("relyvpn_core")
            null
        } catch (e: Throwable) {
            e
        }

        /**
         * LiveData.value may only be set on the main thread, which is why publish posts it there;
         * observers see each event after lastEvent already holds it.
         */
        private val stateLiveData = MutableLiveData<VpnStateEvent>()
        val vpnStateWithReasonLiveData: LiveData<VpnStateEvent> get() = stateLiveData
        /**
         * connect and disconnect check state through this field, not the LiveData, so they see a
         * publish at once, before its post has run.
         */
        @Volatile private var lastEvent = VpnStateEvent(VpnState.Disconnected)
        val currentState: VpnState get() = lastEvent.state
        /**
         * Set when connect begins and cleared by fail and disconnect, so it is non-null while
         * Connecting and Connected.
         */
        @Volatile var instance: RelyVpnService? = null
            private set
        /**
         * disconnect copies the session totals here before clearing coreRunning, because
         * totalRxBytes and totalTxBytes read 0 once the core is stopped.
         */
        @Volatile var lastSessionRxBytes = 0L
            private set
        @Volatile var lastSessionTxBytes = 0L
            private set
        /**
         * Set only when the consent screen is opened; one answer clears it, so a later result with
         * code 24 is ignored.
         */
        private var consentPending = false
        /** Connect and disconnect run here, one after the other. */
        private val worker = Executors.newSingleThreadExecutor()

        /**
         * Synchronizing pairs each lastEvent write with its post, so the LiveData gets events in
         * the same order as lastEvent.
         */
        @Synchronized
        private fun publish(event: VpnStateEvent) {
            lastEvent = event
            Handler(Looper.getMainLooper()).post { stateLiveData.value = event }
        }

        /** Posts the current state again. */
        fun queryState() = publish(lastEvent.copy(setupProgress = null))

        /**
         * Both files are written before consent is asked for, so connect, which may run only after
         * the user answers, reads this config; later cached starts reuse the same files.
         */
        fun prepareAndStartVpn(activity: Activity, configData: ByteArray, tunConfig: String) {
            File(activity.filesDir, CONFIG_FILE).writeBytes(configData)
            File(activity.filesDir, TUN_CONFIG_FILE).writeText(tunConfig)
            prepareAndStart(activity)
        }

        /** Starts from the config cached by the last startVpn; false when none is cached. */
        fun prepareAndStartFromCachedConfig(activity: Activity): Boolean {
            // Only the binary config file is checked here.
            if (!File(activity.filesDir, CONFIG_FILE).exists()) return false
            prepareAndStart(activity)
            return true
        }

        private fun prepareAndStart(activity: Activity) {
            // VpnService.prepare gives null once the user has consented, and otherwise the Intent
            // of the system consent screen.
            val consent = prepare(activity)
            if (consent == null) {
                startWith(activity, ACTION_CONNECT)
            } else {
                consentPending = true
                activity.startActivityForResult(consent, VPN_REQUEST_CODE)
            }
        }

        fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int) {
            // Results with another request code, or with no consent screen opened by
            // prepareAndStart, are ignored.
            if (requestCode != VPN_REQUEST_CODE || !consentPending) return
            consentPending = false
            if (resultCode == Activity.RESULT_OK) {
                startWith(activity, ACTION_CONNECT)
            } else {
                NativeLog.w(TAG, "VPN consent refused")
                // No service was started on this path, so publishing Disconnected is all that is
                // needed.
                publish(VpnStateEvent(VpnState.Disconnected, VpnErrorType.PermissionDenied, "VPN consent refused"))
            }
        }

        fun sendStopCommand(context: Context) = startWith(context, ACTION_DISCONNECT)

        /**
         * Both actions travel as startService intents; the service is created if needed and
         * onStartCommand queues the action.
         */
        private fun startWith(context: Context, action: String) {
            context.startService(Intent(context, RelyVpnService::class.java).setAction(action))
        }
    }

    private var tun: ParcelFileDescriptor? = null
    @Volatile private var coreRunning = false
    private var speedTimer: Timer? = null

    /**
     * Reads the native counters only while the core runs and gives 0 otherwise.
     */
    val totalRxBytes: Long get() = if (coreRunning) nativeRxBytes() else 0L
    val totalTxBytes: Long get() = if (coreRunning) nativeTxBytes() else 0L
    @Volatile var currentSpeed = 0L
        private set
    @Volatile var uploadSpeed = 0L
        private set
    val exitProxyReport: String? get() = if (coreRunning) nativeExitProxyReport() else null

    /**
     * Does nothing when the core is not running.
     */
    fun setClusterEnabled(enabled: Boolean) {
        if (coreRunning) nativeSetClusterEnabled(enabled)
    }

    /**
     * VpnService.protect keeps the socket's traffic out of this VPN.
     */
    fun protectSocket(fd: Int): Boolean = protect(fd)

    /**
     * Intents with any other action, or with none, are ignored; START_NOT_STICKY means the system
     * does not restart the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> worker.execute { connect() }
            ACTION_DISCONNECT -> worker.execute { disconnect() }
        }
        return START_NOT_STICKY
    }

    private fun connect() {
        // A connect while Connecting, Connected or Disconnecting is dropped. On the single worker
        // thread, a queued connect sees the state left by the task before it.
        if (currentState != VpnState.Disconnected) return
        instance = this
        // The start time for transportConnectMs in the Connected event.
        val started = SystemClock.elapsedRealtime()
        publish(VpnStateEvent(VpnState.Connecting, setupProgress = "loading_config"))
        val configData = File(filesDir, CONFIG_FILE).readBytes()
        val tunConfig = File(filesDir, TUN_CONFIG_FILE).readText()
        // A core that failed to load ends the connect here, before any TUN is built.
        nativeLibLoadError?.let {
            return fail(VpnErrorType.NativeLibNotLoaded, it.message ?: it.javaClass.simpleName)
        }
        publish(VpnStateEvent(VpnState.Connecting, setupProgress = "establishing_tun"))
        // Both an exception and a null from establish end as TunEstablishFailed; establish gives
        // null when the app is not prepared for VPN.
        val tunFd = try {
            buildTun(tunConfig)
        } catch (e: Exception) {
            return fail(VpnErrorType.TunEstablishFailed, e.message ?: e.javaClass.simpleName)
        } ?: return fail(VpnErrorType.TunEstablishFailed, "establish returned null")
        tun = tunFd
        publish(VpnStateEvent(VpnState.Connecting, setupProgress = "device_key"))
        // null means the core is started without a hardware key.
        val deviceKey = deviceKey()
        publish(VpnStateEvent(VpnState.Connecting, setupProgress = "starting_core"))
        // nativeStart returns null on success or an error text. On error, the TUN is closed first
        // so the interface does not stay up.
        nativeStart(tunFd.fd, configData, deviceKey)?.let {
            closeTun()
            return fail(VpnErrorType.CoreStartFailed, it)
        }
        // Set before the timer starts, so its ticks read the real counters.
        coreRunning = true
        var lastRx = 0L
        var lastTx = 0L
        // A daemon timer ticks every 1000 ms, starting after 1000 ms, and each tick stores the
        // bytes since the previous tick. With totals at 0 and then 300, currentSpeed becomes 300;
        // if the next tick sees no new traffic, it becomes 0.
        speedTimer = fixedRateTimer("relyvpn-speed", true, 1000L, 1000L) {
            val rx = totalRxBytes
            val tx = totalTxBytes
            currentSpeed = rx - lastRx
            uploadSpeed = tx - lastTx
            lastRx = rx
            lastTx = tx
        }
        publish(
            VpnStateEvent(
                VpnState.Connected,
                httpProxyPort = nativeHttpPort(),
                socksProxyPort = nativeSocksPort(),
                transportConnectMs = SystemClock.elapsedRealtime() - started,
            )
        )
    }

    /** tunConfig is JSON: address ("a.b.c.d/prefix"), dns, mtu, routes and excludedPackages. */
    private fun buildTun(tunConfig: String): ParcelFileDescriptor? {
        // An empty tunConfig uses every default.
        val c = if (tunConfig.isEmpty()) JSONObject() else JSONObject(tunConfig)
        val builder = Builder().setSession("RelyVPN").setMtu(c.optInt("mtu", 1500))
        val (address, prefix) = c.optString("address", "10.7.0.2/32").split("/")
        builder.addAddress(address, prefix.toInt())
        c.optJSONArray("dns")?.let { for (i in 0 until it.length()) builder.addDnsServer(it.getString(i)) }
        val routes = c.optJSONArray("routes")
        if (routes == null) builder.addRoute("0.0.0.0", 0)
        else for (i in 0 until routes.length()) {
            val (net, bits) = routes.getString(i).split("/")
            builder.addRoute(net, bits.toInt())
        }
        c.optJSONArray("excludedPackages")?.let {
            for (i in 0 until it.length()) {
                // A package that is not installed is logged and skipped, and the TUN is still
                // built.
                try {
                    builder.addDisallowedApplication(it.getString(i))
                } catch (e: PackageManager.NameNotFoundException) {
                    NativeLog.w(TAG, "not installed, not excluded: ${it.getString(i)}")
                }
            }
        }
        return builder.establish()
    }

    /** The hardware key, retried unless pinned; a second failure pins the device to software. */
    private fun deviceKey(): String? {
        // A pinned device skips the keystore entirely.
        if (LeafDeviceKey.isPinnedToSoftware(this)) return null
        LeafDeviceKey.ensureHardwareKeySpkiBase64()?.let { return it }
        NativeLog.w(TAG, "hardware device key failed again, pinned to software key")
        // The pin is stored in preferences, so later connects return null at once.
        LeafDeviceKey.pinToSoftware(this)
        return null
    }

    /**
     * fail does not close the TUN; callers that opened one close it first.
     */
    private fun fail(type: VpnErrorType, detail: String) {
        NativeLog.e(TAG, "connect failed: $type $detail")
        instance = null
        publish(VpnStateEvent(VpnState.Disconnected, type, detail))
        stopSelf()
    }

    private fun disconnect() {
        // When already Disconnected, the service is only stopped.
        if (currentState == VpnState.Disconnected) return stopSelf()
        publish(VpnStateEvent(VpnState.Disconnecting))
        speedTimer?.cancel()
        // The totals must be read before coreRunning is cleared, or they would be 0.
        lastSessionRxBytes = totalRxBytes
        lastSessionTxBytes = totalTxBytes
        // Cleared before nativeStop, so the getters stop calling into the core.
        coreRunning = false
        nativeStop()
        // The TUN is closed only after the core has stopped.
        closeTun()
        currentSpeed = 0L
        uploadSpeed = 0L
        instance = null
        publish(VpnStateEvent(VpnState.Disconnected))
        stopSelf()
    }

    private fun closeTun() {
        tun?.close()
        tun = null
    }

    /**
     * Returns null when the core has started, and otherwise an error text.
     */
    private external fun nativeStart(tunFd: Int, configData: ByteArray, deviceKey: String?): String?
    private external fun nativeStop()
    private external fun nativeRxBytes(): Long
    private external fun nativeTxBytes(): Long
    private external fun nativeHttpPort(): Int
    private external fun nativeSocksPort(): Int
    private external fun nativeSetClusterEnabled(enabled: Boolean)
    private external fun nativeExitProxyReport(): String?
}
