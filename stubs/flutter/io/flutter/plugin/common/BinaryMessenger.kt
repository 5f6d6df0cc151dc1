// Stand-in for the Flutter engine's BinaryMessenger: plain objects pass between the plugin and the
// host's Dart side, with no codec. The host registers handlers with MethodChannel and receives the
// plugin's calls to Dart through onInvoke.
package io.flutter.plugin.common

open class BinaryMessenger(val onInvoke: (channel: String, method: String, arguments: Any?) -> Unit) {
    val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler?>()

    /** What Dart's invokeMethod does: hands the call to the handler set on that channel. */
    fun callFromDart(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel]
        if (handler == null) result.notImplemented() else handler.onMethodCall(call, result)
    }
}
