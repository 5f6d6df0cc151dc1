// Stand-in for Flutter's MethodChannel: calls from Dart reach the handler set here, and the
// plugin's invokeMethod reaches the host's Dart side through the messenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) = messenger.onInvoke(name, method, arguments)

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
