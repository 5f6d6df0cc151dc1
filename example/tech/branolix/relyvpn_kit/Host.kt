// The host's part, under Robolectric: stands for the Flutter engine and the app's activity. It
// attaches the real plugin as an engine does, forwards the activity's results and new intents to
// the plugin's listeners, starts the services that the plugin asks for as the system would, and
// prints every reply and every call to Dart.
package tech.branolix.relyvpn_kit

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.net.VpnService
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService

class Host {
    val app = RuntimeEnvironment.getApplication()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val plugin = RelyVpnKitPlugin()
    val binding = ActivityPluginBinding(activity)
    /** Every call to Dart and every reply, in order, as printed. */
    val seen = mutableListOf<String>()
    private val messenger = BinaryMessenger { _, method, args -> show("dart <- $method ${text(args)}") }
    private val engine = FlutterPlugin.FlutterPluginBinding(app, messenger)
    private var service: ServiceController<RelyVpnService>? = null
    private var startId = 0

    init {
        ShadowLog.stream = System.out
        KeyStoreStandIn.install()
        // Until the user allows it, the system asks for VPN consent.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONFIRM"))
    }

    fun attach() {
        plugin.onAttachedToEngine(engine)
        plugin.onAttachedToActivity(binding)
        settle()
    }

    fun detach() {
        plugin.onDetachedFromActivity()
        plugin.onDetachedFromEngine(engine)
        settle()
    }

    fun configChange() {
        plugin.onDetachedFromActivityForConfigChanges()
        plugin.onReattachedToActivityForConfigChanges(binding)
        settle()
    }

    /** Dart's invokeMethod; returns the reply, or null while a system screen waits for an answer. */
    fun call(method: String, args: Any? = null): String? {
        var reply: String? = null
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) = show("reply $method: ${text(result)}".also { reply = it })
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                show("reply $method: error $errorCode $errorMessage".also { reply = it })
            override fun notImplemented() = show("reply $method: notImplemented".also { reply = it })
        }
        messenger.callFromDart("tech.branolix.relyvpn_kit/method", MethodCall(method, args), result)
        settle()
        return reply
    }

    /** The user's answer on the system screen the plugin opened last: allow, refuse, cancel or a Uri. */
    fun answer(what: String) {
        val screen = shadowOf(activity).nextStartedActivityForResult ?: return show("no screen open")
        if (what == "allow" && screen.intent.action == "android.net.vpn.CONFIRM") ShadowVpnService.setPrepareResult(null)
        val ok = what != "refuse" && what != "cancel"
        val data = if (ok && what != "allow") Intent().setData(Uri.parse(what)) else null
        binding.deliverResult(screen.requestCode, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        settle()
    }

    /** The quick-settings tile's connect Intent, arriving through onNewIntent. */
    fun tile() {
        val intent = Intent(activity, activity.javaClass).putExtra(RelyVpnKitPlugin.EXTRA_CONNECT_FROM_TILE, true)
        show("tile handled: ${binding.deliverNewIntent(intent)}")
        settle()
    }

    fun screenOff() {
        activity.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        settle()
    }

    /** The device's internet networks come (true) or go (false). */
    fun network(available: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        for (cb in shadowOf(cm).networkCallbacks) for (n in cm.allNetworks) if (available) cb.onAvailable(n) else cb.onLost(n)
        settle()
    }

    /** An app's packet through the VPN's TUN interface. */
    fun packet(data: ByteArray) {
        val back = try {
            TunStandIn.exchange(data).size
        } catch (e: IllegalStateException) {
            return show("tun: ${e.message}")
        }
        show("tun: sent ${data.size} bytes, got back $back")
        settle()
    }

    /** Runs the main looper, the plugin's threads and the started services until nothing moves. */
    fun settle(quietMs: Long = 200) {
        var quietSince = System.currentTimeMillis()
        var count = -1
        val end = quietSince + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            runStartedServices()
            if (seen.size != count) {
                count = seen.size
                quietSince = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - quietSince >= quietMs) return
            Thread.sleep(10)
        }
    }

    private fun runStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val running = service?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
            if (running == null) service?.destroy()
            val controller = running ?: Robolectric.buildService(RelyVpnService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    private fun show(line: String) {
        seen.add(line)
        println(line)
    }

    private fun text(v: Any?): String = when (v) {
        is ByteArray -> "${v.size} bytes"
        is Map<*, *> -> v.entries.joinToString(", ", "{", "}") { "${it.key}=${if (it.key == "stackTrace") "..." else text(it.value)}" }
        is List<*> -> v.joinToString(", ", "[", "]") { text(it) }
        else -> v.toString()
    }
}
