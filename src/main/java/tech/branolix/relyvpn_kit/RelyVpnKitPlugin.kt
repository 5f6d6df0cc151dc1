/*
 * Bridges a Flutter method channel to an Android VPN service and to device features. Dart calls
 * come in through onMethodCall and go to RelyVpnService, the system file picker and saver,
 * settings screens or app listing. Events go back over the same channel from four sources: a
 * LiveData observer of VPN state, a network callback that tracks non-VPN internet networks, a
 * screen-off receiver, and static notify functions that use the companion's channel. Engine attach
 * must run first because it sets context and channel; activity attach then wires the listeners,
 * the observer and the tile-connect check. Pick and save each hold one pending Result until
 * onActivityResult, then copy bytes on a background thread and reply on the main thread.
 */
package tech.branolix.relyvpn_kit

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.OpenableColumns
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.Observer
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * One instance serves one engine and owns its channel, context, activity, pending results and
 * network set. pluginChannel in the companion is shared by all instances and is overwritten on
 * every engine attach.
 */
class RelyVpnKitPlugin : FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener, PluginRegistry.NewIntentListener {

    /**
     * Null between activity detach and attach. Every flow that launches an Intent checks it and
     * reports NO_ACTIVITY or returns false when it is absent.
     */
    private var activity: Activity? = null
    /**
     * Application context, assigned in onAttachedToEngine; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    /**
     * Set when a screen-off receiver is created and cleared on unregister, which keeps
     * registerScreenLockReceiver from creating a second one.
     */
    private var screenLockReceiver: BroadcastReceiver? = null
    /**
     * Single slot for the Dart reply of an in-flight pickFile. It is filled before the picker
     * launches and cleared on cancel, on launch failure, or when the copy thread takes the reply
     * over.
     */
    private var pendingPickResult: Result? = null
    /**
     * Stored and cleared together with pendingSaveSourcePath, so the save reply and its source
     * file always travel as a pair.
     */
    private var pendingSaveResult: Result? = null
    private var pendingSaveSourcePath: String? = null

    companion object {
        private const val TAG = "RelyVpnKitPlugin"
        private const val METHOD_CHANNEL = "tech.branolix.relyvpn_kit/method"
        /**
         * onActivityResult uses these codes to tell picker results apart from other results. They
         * must differ from each other and from RelyVpnService.VPN_REQUEST_CODE.
         */
        private const val PICK_FILE_REQUEST = 28929
        private const val SAVE_FILE_REQUEST = 28930

        /** 引擎附加后写入，供伴生对象向 Dart 推送事件；引擎分离时清空。 */
        private var pluginChannel: MethodChannel? = null

        /**
         * 在主线程向 Dart 侧推送数据传输事件。
         */
        fun notifyDataTransportEvent(kind: String, fallbackMs: Long) {
            // Each notify function reads the shared channel once and posts the call to the main
            // looper, because invokeMethod must run on the platform thread. When no engine is
            // attached, the event is dropped and not queued.
            val ch = pluginChannel ?: return
            Handler(Looper.getMainLooper()).post {
                ch.invokeMethod(
                    "onDataTransportEvent",
                    mapOf("kind" to kind, "fallbackMs" to fallbackMs),
                )
            }
        }

        /**
         * 磁贴发起连接时附带的 Intent extra。
         */
        const val EXTRA_CONNECT_FROM_TILE =
            "tech.branolix.relyvpn_kit.extra.CONNECT_FROM_TILE"

        /**
         * 在主线程向 Dart 侧推送连接流程阶段。
         */
        fun notifySetupProgress(phase: String) {
            // Sends the phase as a bare string argument, unlike the map payloads of the other two
            // notify functions.
            val ch = pluginChannel ?: return
            Handler(Looper.getMainLooper()).post {
                ch.invokeMethod("onSetupProgress", phase)
            }
        }

        /**
         * 在主线程向 Dart 侧推送 VPN 提示。
         */
        fun notifyVpnNotice(noticeType: String, detail: String) {
            // Payload keys are type and detail; with no channel the notice is lost.
            val ch = pluginChannel ?: return
            Handler(Looper.getMainLooper()).post {
                ch.invokeMethod(
                    "onVpnNotice",
                    mapOf("type" to noticeType, "detail" to detail),
                )
            }
        }
    }

    /**
     * Handler on the main looper. Network callbacks, copy threads and the app query post through
     * it, so channel calls and Result replies happen on the platform thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var channel: MethodChannel

    /** 当前可用的物理网络（可上网且非 VPN）。 */
    private val physicalNetworks = mutableSetOf<Network>()
    /**
     * Non-null only while the network callback is registered. publishPhysicalNetwork checks it at
     * run time, so posts queued before a stop do nothing.
     */
    private var physicalNetworkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Last reachability value sent to Dart; null means nothing has been sent yet. The first
     * publish therefore always sends, including false when no network was found.
     */
    private var physicalNetworkAvailable: Boolean? = null


    /**
     * Builds the onVpnStateChanged payload with optional keys: errorType and errorDetail only when
     * an error is set, proxy ports only when Connected, and transportConnectMs only when it is not
     * negative. For example, a non-Connected event with no error and transportConnectMs = -1 sends
     * only the state key.
     */
    private val vpnStateEventObserver = Observer<VpnStateEvent> { event ->
        mainHandler.post {
            val stateMap = mutableMapOf<String, Any?>(
                "state" to event.state.toString(),
            )
            if (event.errorType != VpnErrorType.None) {
                stateMap["errorType"] = event.errorType.toString()
                stateMap["errorDetail"] = event.errorDetail
            }
            if (event.state == VpnState.Connected) {
                stateMap["httpProxyPort"] = event.httpProxyPort
                stateMap["socksProxyPort"] = event.socksProxyPort
            }
            if (event.transportConnectMs >= 0) {
                stateMap["transportConnectMs"] = event.transportConnectMs
            }
            channel.invokeMethod("onVpnStateChanged", stateMap)
            // A phase carried by the event is sent as a separate onSetupProgress call after the
            // state call, so Dart sees the state first.
            val setupProgress = event.setupProgress
            if (setupProgress != null) {
                channel.invokeMethod("onSetupProgress", setupProgress)
            }
        }
    }

    // ---- FlutterPlugin ----

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        NativeLog.i(TAG, "插件附加到引擎")
        // The channel and pluginChannel must be set before anything below can emit events, because
        // publishPhysicalNetwork and the onNativeLibLoadError call both use channel.
        channel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL)
        channel.setMethodCallHandler(this)
        pluginChannel = channel
        this.context = binding.applicationContext

        // Runs after context is assigned, since it is passed the application context.
        ProcessExitDiagnostics.collectOnStartup(context)

        startPhysicalNetworkMonitor()

        // 原生库加载成功时才注册回调并预热硬件密钥
        if (RelyVpnService.nativeLibLoadError == null) {
            try {
                // Passes a Kotlin method name as a string to the native side, so the string must
                // stay equal to protectSpeedtestSocket below. Throwable is caught because a
                // missing native binding surfaces as an Error, not an Exception.
                setSpeedtestProtectSocketCallback("protectSpeedtestSocket")
                NativeLog.i(TAG, "设置测速套接字保护回调成功")
            } catch (e: Throwable) {
                NativeLog.e(TAG, "设置测速套接字保护回调失败: " + e.javaClass.simpleName, e)
            }
            // 后台线程预热硬件设备密钥；失败不阻塞连接路径
            try {
                // Runs off the main thread so key work cannot delay engine attach. A null or empty
                // key is only logged, and a failure to start the thread is caught and logged too.
                val prewarmThread = Thread {
                    // 已固定为软件密钥时跳过硬件密钥预热
                    if (LeafDeviceKey.isPinnedToSoftware(context)) {
                        NativeLog.i(TAG, "设备密钥已固定为软件密钥, 跳过硬件密钥预热")
                        return@Thread
                    }
                    val pub = LeafDeviceKey.ensureHardwareKeySpkiBase64()
                    if (pub.isNullOrEmpty()) {
                        NativeLog.w(TAG, "启动期硬件设备密钥预热未成功, 连接时将重试")
                    } else {
                        NativeLog.i(TAG, "启动期硬件设备密钥预热完成")
                    }
                }
                prewarmThread.name = "rely-device-key-prewarm"
                prewarmThread.start()
            } catch (e: Throwable) {
                NativeLog.w(TAG, "启动设备密钥预热线程失败: " + e.javaClass.simpleName, e)
            }
        }

        // 原生库加载失败时通知 Dart 层
        RelyVpnService.nativeLibLoadError?.let { error ->
            val errorMap = mapOf(
                "type" to error.javaClass.simpleName,
                "message" to (error.message ?: "no message"),
                "stackTrace" to error.stackTraceToString(),
            )
            // Sent at most once per engine attach, and only when the library failed to load. The
            // two branches exclude each other, so the socket callback is never registered in that
            // case.
            channel.invokeMethod("onNativeLibLoadError", errorMap)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        NativeLog.i(TAG, "插件从引擎分离")
        // Clearing the handler stops Dart calls reaching this instance. The network callback is
        // unregistered before pluginChannel is released.
        channel.setMethodCallHandler(null)
        stopPhysicalNetworkMonitor()
        // The identity check keeps this older instance from clearing a channel that a later engine
        // attach installed.
        if (pluginChannel === channel) {
            pluginChannel = null
        }
    }

    // ---- ActivityAware ----

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        NativeLog.i(TAG, "插件附加到活动")
        this.activity = binding.activity
        binding.addActivityResultListener(this)
        binding.addOnNewIntentListener(this)
        RelyVpnService.queryState()

        // observeForever delivers the LiveData's current value when the observer is registered, so
        // Dart gets the latest state right after attach even without a new event.
        registerObservers()
        registerScreenLockReceiver()
        // On a cold start from the tile the extra is on the launching Intent; launches while the
        // app is running arrive through onNewIntent instead.
        maybeHandleTileConnectIntent(activity?.intent)
    }

    override fun onDetachedFromActivity() {
        NativeLog.i(TAG, "插件从活动分离")
        // Removes the observer and the receiver while activity is still set, because
        // unregisterReceiver is called on that activity.
        unregisterObservers()
        unregisterScreenLockReceiver()
        activity = null
    }

    /**
     * Repeats the attach steps. The tile extra was removed when first handled, so a recreated
     * activity holding the same Intent does not connect again.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        NativeLog.i(TAG, "插件因配置变更重新附加到活动")
        activity = binding.activity
        binding.addActivityResultListener(this)
        binding.addOnNewIntentListener(this)
        RelyVpnService.queryState()

        registerObservers()
        registerScreenLockReceiver()
        maybeHandleTileConnectIntent(activity?.intent)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        NativeLog.i(TAG, "插件因配置变更从活动分离")
        // Same teardown as onDetachedFromActivity, so each reattach starts from no observer and no
        // receiver.
        unregisterObservers()
        unregisterScreenLockReceiver()
        activity = null
    }

    override fun onNewIntent(intent: Intent): Boolean {
        // Returning true tells the embedding the Intent was consumed; false lets other listeners
        // see it.
        return maybeHandleTileConnectIntent(intent)
    }

    private fun maybeHandleTileConnectIntent(intent: Intent?): Boolean {
        if (intent == null || !intent.getBooleanExtra(EXTRA_CONNECT_FROM_TILE, false)) {
            return false
        }

        // Removed before any other check so the same Intent is handled at most once, even when no
        // activity is available.
        intent.removeExtra(EXTRA_CONNECT_FROM_TILE)
        val currentActivity = activity
        if (currentActivity == null) {
            NativeLog.w(TAG, "磁贴恢复连接失败: Activity 不可用")
            return false
        }
        // Any state other than Disconnected counts as already in progress. It returns true because
        // the tap needs no further action.
        if (RelyVpnService.currentState != VpnState.Disconnected) {
            NativeLog.i(
                TAG,
                "磁贴恢复连接: 当前状态=${RelyVpnService.currentState}, 跳过重复发起"
            )
            return true
        }

        // Starts from the config cached by an earlier session; false means none was stored and the
        // tap does nothing.
        val started = RelyVpnService.prepareAndStartFromCachedConfig(currentActivity)
        if (!started) {
            NativeLog.w(TAG, "磁贴恢复连接失败: 无缓存配置")
        }
        return started
    }

    // ---- PluginRegistry.ActivityResultListener ----

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // The VPN consent code goes to RelyVpnService's own handler. It is always reported as
        // handled, even when no activity is available to forward it to.
        if (requestCode == RelyVpnService.VPN_REQUEST_CODE) {
            activity?.let {
                RelyVpnService.onActivityResult(it, requestCode, resultCode)
            }
            return true
        }
        // SAF 文件选择回调
        if (requestCode == PICK_FILE_REQUEST) {
            // Cancel and a missing data Uri both reply null to Dart, so a null result means the
            // user backed out rather than an error.
            val uri = if (resultCode == Activity.RESULT_OK) data?.data else null
            if (uri != null) {
                handlePickResult(uri)
            } else {
                pendingPickResult?.success(null)
                pendingPickResult = null
            }
            return true
        }
        // SAF 文件保存回调
        if (requestCode == SAVE_FILE_REQUEST) {
            // A cancelled save also clears the stored source path, so the next saveFile starts
            // from an empty state.
            val uri = if (resultCode == Activity.RESULT_OK) data?.data else null
            if (uri != null) {
                handleSaveResult(uri)
            } else {
                pendingSaveResult?.success(null)
                pendingSaveResult = null
                pendingSaveSourcePath = null
            }
            return true
        }
        // Unknown codes return false so other listeners can claim them.
        return false
    }

    // ---- MethodCallHandler ----

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "startVpn" -> {
                // configData is required and must not be empty; tunConfig is optional and becomes
                // an empty string when absent.
                val configData = call.argument<ByteArray>("configData")
                if (configData == null || configData.isEmpty()) {
                    result.error("INVALID_CONFIG", "缺少 configData", null)
                    return
                }
                val tunConfig = call.argument<String>("tunConfig") ?: ""

                val currentActivity = activity
                if (currentActivity == null) {
                    result.error("NO_ACTIVITY", "Activity不可用", null)
                    return
                }

                // success(true) is sent as soon as the start is requested. The connection outcome
                // arrives later through onVpnStateChanged.
                RelyVpnService.prepareAndStartVpn(currentActivity, configData, tunConfig)
                result.success(true)
            }

            "stopVpn" -> {
                // Stop is sent through the application context, so it works without an activity.
                RelyVpnService.sendStopCommand(context)
                result.success(true)
            }

            "getTotalBytes" -> {
                // 无服务实例时取上次会话的累计值
                val svc = RelyVpnService.instance
                // With no running service the last session's totals are returned, so the counters
                // stay readable after a disconnect.
                val rx = svc?.totalRxBytes ?: RelyVpnService.lastSessionRxBytes
                val tx = svc?.totalTxBytes ?: RelyVpnService.lastSessionTxBytes
                result.success(mapOf("download" to rx, "upload" to tx))
            }

            "getSpeed" -> {
                val svc = RelyVpnService.instance
                // Speeds fall back to 0, not to last values, when the service is not running.
                val rx = svc?.currentSpeed ?: 0L
                val tx = svc?.uploadSpeed ?: 0L
                result.success(mapOf("download" to rx, "upload" to tx))
            }

            "setClusterEnabled" -> {
                val enabled = call.argument<Boolean>("enabled") ?: false
                // With no service instance the flag is not applied, yet Dart still receives true.
                RelyVpnService.instance?.setClusterEnabled(enabled)
                result.success(true)
            }

            "getExitProxyReport" -> {
                // Dart receives null when no service instance exists.
                result.success(RelyVpnService.instance?.exitProxyReport)
            }

            "requestBatteryOptimization" -> {
                // true only means the system request screen was launched, not that the exemption
                // was granted.
                result.success(requestBatteryOptimization())
            }

            "openVpnSettings" -> {
                result.success(openVpnSettings())
            }

            "getAndroidDeviceGuideInfo" -> {
                result.success(getAndroidDeviceGuideInfo())
            }

            "pickFile" -> {
                startPickFile(result)
            }

            "saveFile" -> {
                val sourceFilePath = call.argument<String>("sourceFilePath")
                val suggestedName = call.argument<String>("suggestedName") ?: "file"
                val dialogTitle = call.argument<String>("dialogTitle")
                // An empty or missing path is rejected here; whether the file exists is checked in
                // startSaveFile.
                if (sourceFilePath == null || sourceFilePath.isEmpty()) {
                    result.error("INVALID_ARGS", "sourceFilePath is required", null)
                } else {
                    startSaveFile(sourceFilePath, suggestedName, dialogTitle, result)
                }
            }

            "getInstalledApps" -> {
                // 包管理/输入法查询放到子线程，结果经主线程 post 回填
                Thread { queryInstalledApps(result) }.start()
            }

            "logBridgeReady" -> {
                NativeLog.markBridgeReady()
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    // ---- 内部方法 ----

    private fun registerObservers() {
        NativeLog.i(TAG, "注册 LiveData 观察者")
        // observeForever has no lifecycle owner, so the observer stays active until
        // unregisterObservers. Each register must be matched by the removal on detach.
        RelyVpnService.vpnStateWithReasonLiveData.observeForever(vpnStateEventObserver)
    }

    private fun unregisterObservers() {
        NativeLog.i(TAG, "取消注册 LiveData 观察者")
        RelyVpnService.vpnStateWithReasonLiveData.removeObserver(vpnStateEventObserver)
    }


    private fun registerScreenLockReceiver() {
        // This guard stops a repeated attach from creating a second receiver while one is still
        // held.
        if (screenLockReceiver == null) {
            screenLockReceiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent?) {
                    if (intent?.action == Intent.ACTION_SCREEN_OFF) {
                        // A receiver registered on a context without a handler runs onReceive on
                        // the main thread, so invokeMethod is called directly here.
                        channel.invokeMethod("onScreenOff", true)
                    }
                }
            }
            val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
            // Registered on the activity rather than the application context, so the broadcast is
            // received only while an activity is attached.
            activity?.registerReceiver(screenLockReceiver, filter)
        }
    }

    private fun unregisterScreenLockReceiver() {
        screenLockReceiver?.let {
            try {
                // Errors, such as a receiver not registered on this activity, are swallowed, and
                // the field is cleared either way.
                activity?.unregisterReceiver(it)
            } catch (e: Exception) {
                // 忽略
            }
            screenLockReceiver = null
        }
    }

    /**
     * 供原生层回调：VPN 已连接时对测速套接字调用 protect，其余情况直接返回 true。
     */
    fun protectSpeedtestSocket(fd: Int): Boolean {
        val svc = RelyVpnService.instance
        if (svc == null || RelyVpnService.currentState != VpnState.Connected) {
            return true
        }
        return try {
            svc.protectSocket(fd)
        } catch (e: Throwable) {
            NativeLog.w(TAG, "protectSpeedtestSocket(fd=$fd) 异常, 退回不 protect", e)
            true
        }
    }

    /** 向原生层注册测速套接字保护回调的方法名。 */
    private external fun setSpeedtestProtectSocketCallback(methodName: String)

    /**
     * 监听可上网且非 VPN 的物理网络，维护可用集合并在可用性变化时通知 Dart。
     */
    private fun startPhysicalNetworkMonitor() {
        // Without a ConnectivityManager the monitor stays off and no reachability is ever
        // published.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        // Callbacks arrive on a ConnectivityManager thread, so the set is accessed under its lock
        // and publishing goes through the main handler. Because the collection is a set, a
        // repeated onAvailable for the same network is harmless.
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                synchronized(physicalNetworks) { physicalNetworks.add(network) }
                publishPhysicalNetwork()
            }

            override fun onLost(network: Network) {
                synchronized(physicalNetworks) { physicalNetworks.remove(network) }
                publishPhysicalNetwork()
            }
        }
        // 仅关注可上网且非 VPN 的网络
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        try {
            // On failure physicalNetworkCallback stays null, so every publish exits early and Dart
            // never receives reachability.
            cm.registerNetworkCallback(request, cb)
        } catch (e: Throwable) {
            NativeLog.w(TAG, "物理网络监听注册失败, 主进程按有网处理: ${e.message}")
            return
        }
        // Set only after a successful registration. Callbacks that fire before this still publish
        // correctly: this method runs on the main thread, so their posted checks run after the
        // assignment.
        physicalNetworkCallback = cb

        // 补采注册时已存在的物理网络并上报
        val existing = cm.allNetworks.filter { network ->
            val caps = cm.getNetworkCapabilities(network) ?: return@filter false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        }
        synchronized(physicalNetworks) { physicalNetworks.addAll(existing) }
        publishPhysicalNetwork()
    }

    private fun stopPhysicalNetworkMonitor() {
        val cb = physicalNetworkCallback ?: return
        // Cleared first so any publish already queued on the main handler sees null and exits.
        physicalNetworkCallback = null
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            cm?.unregisterNetworkCallback(cb)
        } catch (e: Throwable) {
            NativeLog.w(TAG, "物理网络监听反注册失败: ${e.message}")
        }
        synchronized(physicalNetworks) { physicalNetworks.clear() }
        // Reset so that a later start sends its first value even when it equals the last one sent.
        physicalNetworkAvailable = null
    }

    private fun publishPhysicalNetwork() {
        // 网络回调在后台线程, channel 调用必须切主线程
        mainHandler.post {
            // Posts queued after a stop, or after a failed registration, end here.
            if (physicalNetworkCallback == null) return@post
            val available: Boolean
            synchronized(physicalNetworks) { available = physicalNetworks.isNotEmpty() }
            // Only changes are sent. Losing one of two networks keeps available true and sends
            // nothing; losing the last one sends false once.
            if (physicalNetworkAvailable != available) {
                physicalNetworkAvailable = available
                NativeLog.i(TAG, "物理网络" + (if (available) "可用" else "不可用"))
                channel.invokeMethod("onReachabilityChanged", available)
            }
        }
    }

    /**
     * 启动 SAF 文件选择 Intent（不限 MIME），结果经 [handlePickResult] 复制到缓存后回传。
     */
    private fun startPickFile(result: Result) {
        val currentActivity = activity
        if (currentActivity == null) {
            result.error("NO_ACTIVITY", "Activity is not available", null)
            return
        }
        if (pendingPickResult != null) {
            // 单工位：避免连续触发覆盖在飞的 result
            result.error("ALREADY_PICKING", "Another pickFile is in progress", null)
            return
        }
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
        }
        // Stored before launch because the reply can only come later through onActivityResult. A
        // launch failure clears it so later picks are not blocked.
        pendingPickResult = result
        try {
            currentActivity.startActivityForResult(intent, PICK_FILE_REQUEST)
        } catch (e: Throwable) {
            pendingPickResult = null
            NativeLog.w(TAG, "startPickFile 启动 SAF 失败: ${e.message}")
            result.error("DIALOG_FAILED", "startActivityForResult failed: ${e.message}", null)
        }
    }

    /**
     * 启动 SAF 文件保存 Intent，结果经 [handleSaveResult] 把 sourceFilePath 写到用户选定的 URI。
     */
    private fun startSaveFile(
        sourceFilePath: String,
        suggestedName: String,
        dialogTitle: String?,
        result: Result,
    ) {
        val currentActivity = activity
        if (currentActivity == null) {
            result.error("NO_ACTIVITY", "Activity is not available", null)
            return
        }
        // 校验源文件存在
        val srcFile = File(sourceFilePath)
        // Checked before the dialog opens so the user is not asked for a location when there is
        // nothing to copy. The file can still vanish before the write, which then replies
        // WRITE_FAILED.
        if (!srcFile.exists()) {
            result.error("SRC_NOT_FOUND", "sourceFilePath does not exist: $sourceFilePath", null)
            return
        }
        if (pendingSaveResult != null) {
            result.error("ALREADY_SAVING", "Another saveFile is in progress", null)
            return
        }
        // 不限 MIME 类型
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(Intent.EXTRA_TITLE, suggestedName)
            // suggestedName fills the standard EXTRA_TITLE as the proposed document name;
            // dialogTitle goes under a separate key and only when it is not empty.
            if (!dialogTitle.isNullOrEmpty()) {
                putExtra("android.content.extra.TITLE", dialogTitle)
            }
        }
        // The result and the source path are stored as a pair; handleSaveResult reads both and
        // clears both.
        pendingSaveResult = result
        pendingSaveSourcePath = sourceFilePath
        try {
            currentActivity.startActivityForResult(intent, SAVE_FILE_REQUEST)
        } catch (e: Throwable) {
            pendingSaveResult = null
            pendingSaveSourcePath = null
            NativeLog.w(TAG, "startSaveFile 启动 SAF 失败: ${e.message}")
            result.error("DIALOG_FAILED", "startActivityForResult failed: ${e.message}", null)
        }
    }

    /**
     * SAF 选择结果后台复制：从 URI 读出字节写入 cacheDir，回主线程 reply 缓存路径。
     * 在后台线程执行避免阻塞 onActivityResult；失败仅返回 error。
     */
    private fun handlePickResult(uri: Uri) {
        // Takes the pending reply and frees the slot before copying, so a new pickFile may start
        // while this copy is still running.
        val pending = pendingPickResult ?: return
        pendingPickResult = null
        // The copy runs on a plain thread, and each of its replies is posted back through the main
        // handler.
        Thread { copyPickedFile(uri, pending) }.start()
    }

    private fun copyPickedFile(uri: Uri, result: Result) {
        try {
            val outDir = context.cacheDir
            // 复用原文件名
            val displayName = resolveDisplayName(uri, "picked_file")
            // The millisecond prefix separates repeated picks of the same name, and only the part
            // after the last slash is kept. Example: name a/b.png at time 1000 gives
            // rvk_pick_1000_b.png in cacheDir.
            val outFile = File(outDir, "rvk_pick_${System.currentTimeMillis()}_${displayName.substringAfterLast('/')}")
            // Rejects any name whose canonical path resolves outside cacheDir, before any byte is
            // written.
            if (!outFile.canonicalPath.startsWith(outDir.canonicalPath + File.separator)) {
                throw IllegalStateException("Invalid display name")
            }
            // use closes the stream on every path, and a null stream is turned into an exception
            // so it ends in the COPY_FAILED reply.
            context.contentResolver.openInputStream(uri).use { input ->
                if (input == null) {
                    throw IllegalStateException("openInputStream returned null")
                }
                FileOutputStream(outFile).use { out ->
                    input.copyTo(out)
                }
            }
            // HEIC/HEIF 转码为 JPEG，失败时返回原文件
            val finalFile = transcodeHeicToJpeg(outFile)
            // 转码后名称改用 .jpg 后缀；未转码沿用原名
            val finalName = if (finalFile === outFile) displayName else displayName.trim().substringBeforeLast('.') + ".jpg"
            // When transcoding happened, .jpg replaces the old extension, as in the file on disk:
            // IMG_1.HEIC is reported as IMG_1.jpg.
            NativeLog.i(TAG, "pickFile 成功: $finalName -> ${finalFile.absolutePath}")
            mainHandler.post { result.success(mapOf("path" to finalFile.absolutePath, "name" to finalName)) }
        } catch (e: Exception) {
            NativeLog.w(TAG, "pickFile 复制失败: ${e.message}")
            mainHandler.post {
                result.error("COPY_FAILED", "Failed to copy picked file: ${e.message}", null)
            }
        }
    }

    /**
     * SAF 保存结果：从 sourceFilePath 复制字节写到用户选定的 URI（openOutputStream）。
     * 写完在主线程回传 URI 字符串。
     */
    private fun handleSaveResult(uri: Uri) {
        // Both fields are read and cleared before any check, so even an inconsistent state frees
        // the slot for the next save.
        val pending = pendingSaveResult ?: return
        val sourcePath = pendingSaveSourcePath
        pendingSaveResult = null
        pendingSaveSourcePath = null
        // A missing path replies INTERNAL directly, without starting a thread.
        if (sourcePath.isNullOrEmpty()) {
            pending.error("INTERNAL", "Missing source path in save state", null)
            return
        }
        Thread { writeSourceToUri(sourcePath, uri, pending) }.start()
    }

    private fun writeSourceToUri(sourcePath: String, uri: Uri, result: Result) {
        try {
            val src = File(sourcePath)
            // Mode wt truncates the target, so when the old document was longer than the source,
            // none of its stale tail remains.
            FileInputStream(src).use { input ->
                context.contentResolver.openOutputStream(uri, "wt").use { output ->
                    if (output == null) {
                        throw IllegalStateException("openOutputStream returned null")
                    }
                    input.copyTo(output)
                }
            }
            NativeLog.i(TAG, "saveFile 成功: $sourcePath -> $uri")
            // Replies with the document Uri string, not with a filesystem path.
            mainHandler.post { result.success(uri.toString()) }
        } catch (e: Exception) {
            NativeLog.w(TAG, "saveFile 写入失败: ${e.message}")
            mainHandler.post {
                result.error("WRITE_FAILED", "Failed to write to selected location: ${e.message}", null)
            }
        }
    }

    /**
     * 将 HEIC/HEIF 文件转码为同前缀 JPEG。非 HEIC/HEIF 或转码失败原样返回 [file]。
     * 大图按 2 的幂降采样；原文件转码成功后删除，编码失败清理残留。
     */
    private fun transcodeHeicToJpeg(file: File): File {
        val ext = file.extension.lowercase()
        // The decision rests on the extension alone; a HEIC file under another extension is
        // returned as it is.
        if (ext != "heic" && ext != "heif") return file
        val maxDim = 4096 // 超界降采样防 OOM
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // A bounds-only decode reads the dimensions without allocating pixels; a width or
            // height of 0 or less means the header could not be read.
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            val w = bounds.outWidth
            val h = bounds.outHeight
            if (w <= 0 || h <= 0) {
                NativeLog.w(TAG, "HEIC 尺寸读取失败, 按原格式返回: ${file.name}")
                return file
            }
            var sample = 1
            // Doubles sample until both sides fit within maxDim. Example: 9000×6000 goes from 1 to
            // 2, where 4500 is still too wide, then to 4, decoding about 2250×1500.
            while (w / sample > maxDim || h / sample > maxDim) sample *= 2
            val bmp = BitmapFactory.decodeFile(
                file.absolutePath,
                BitmapFactory.Options().apply { inSampleSize = sample },
            )
            if (bmp == null) {
                NativeLog.w(TAG, "HEIC 解码失败, 按原格式返回: ${file.name}")
                return file
            }
            // The output sits beside the input with its extension swapped to jpg; an existing file
            // of that name is overwritten.
            val outFile = File(file.parentFile, "${file.nameWithoutExtension}.jpg")
            val ok = FileOutputStream(outFile).use { out ->
                bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
            }
            // Recycled right after encoding so the pixel memory is freed before the file
            // operations that follow.
            bmp.recycle()
            // A false from compress deletes the partial JPEG and falls back to the original file.
            if (!ok) {
                NativeLog.w(TAG, "HEIC JPEG 编码失败, 按原格式返回: ${file.name}")
                if (!outFile.delete()) NativeLog.w(TAG, "HEIC 编码残留清理失败: ${outFile.name}")
                return file
            }
            // The original is deleted only after a successful encode; a failed delete is just
            // logged and the JPEG is still returned.
            if (!file.delete()) NativeLog.w(TAG, "HEIC 原文件删除失败: ${file.name}")
            NativeLog.i(TAG, "HEIC 转码为 JPEG: ${file.name} -> ${outFile.name} (sample=$sample)")
            outFile
        } catch (e: Throwable) {
            NativeLog.w(TAG, "HEIC 转码失败, 按原格式返回: ${file.name} -> ${e.message}")
            file
        }
    }

    /**
     * 解析 SAF Uri 的显示名（OpenableColumns.DISPLAY_NAME）。
     * 取不到时用 Uri 路径末段，再取不到回退 [fallback]。
     */
    private fun resolveDisplayName(uri: Uri, fallback: String): String {
        var cursor: Cursor? = null
        try {
            // A query failure is logged and falls through to the Uri fallback, and the finally
            // block closes the cursor on every route.
            cursor = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (idx >= 0) {
                    val name = cursor.getString(idx)
                    if (!name.isNullOrEmpty()) return name
                }
            }
        } catch (e: Exception) {
            NativeLog.w(TAG, "resolveDisplayName 失败: ${e.message}")
        } finally {
            cursor?.close()
        }
        // 回退：取 Uri path 末段
        val last = uri.lastPathSegment
        // Returns the text after the last slash, so the segment dir/a.txt gives a.txt. A segment
        // ending in a slash, such as dir/, is returned whole.
        if (last != null) {
            val slash = last.lastIndexOf('/')
            if (slash >= 0 && slash + 1 < last.length) return last.substring(slash + 1)
            return last
        }
        return fallback
    }

    private fun requestBatteryOptimization(): Boolean {
        // Returns false without an activity or when no screen handles the intent. The package Uri
        // scopes the request to this app.
        val currentActivity = activity ?: return false
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:${context.packageName}")
            }
            currentActivity.startActivity(intent)
            NativeLog.i(TAG, "打开电池优化豁免请求")
            return true
        } catch (e: Throwable) {
            NativeLog.w(TAG, "打开电池优化豁免请求失败: ${e.message}")
            return false
        }
    }

    /**
     * 打开系统 VPN 设置页，无对应页面时退到无线设置页。返回是否成功启动 Activity。
     */
    private fun openVpnSettings(): Boolean {
        val currentActivity = activity ?: return false
        return try {
            // Resolution is checked before startActivity, so the wireless-settings fallback is
            // chosen up front rather than after a launch failure.
            val intent = Intent("android.net.vpn.SETTINGS")
            // 无 VPN 设置页时退到无线设置页
            if (intent.resolveActivity(context.packageManager) == null) {
                intent.action = Settings.ACTION_WIRELESS_SETTINGS
            }
            // Any launch exception, including one from the fallback screen, makes the method
            // return false.
            currentActivity.startActivity(intent)
            NativeLog.i(TAG, "打开 VPN 设置")
            true
        } catch (e: Throwable) {
            NativeLog.w(TAG, "打开 VPN 设置失败: ${e.message}")
            false
        }
    }

    private fun getAndroidDeviceGuideInfo(): Map<String, Any> {
        // Manufacturer and brand are lowercased; model is sent as the system reports it.
        val manufacturer = Build.MANUFACTURER.lowercase()
        val brand = Build.BRAND.lowercase()
        val model = Build.MODEL

        // 检查电池优化豁免状态
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Read fresh on every call, so Dart can query again after requestBatteryOptimization
        // returns to see the updated state.
        val isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(context.packageName)
        // needsBatteryGuide is always the inverse of isBatteryExempt.
        val needsBatteryOptimizationGuide = !isIgnoringBatteryOptimizations

        NativeLog.i(TAG, "设备引导信息: manufacturer=$manufacturer, brand=$brand, model=$model, isBatteryExempt=$isIgnoringBatteryOptimizations, needsBatteryGuide=$needsBatteryOptimizationGuide")

        return mapOf(
            "manufacturer" to manufacturer,
            "brand" to brand,
            "model" to model,
            "isBatteryExempt" to isIgnoringBatteryOptimizations,
            "needsBatteryGuide" to needsBatteryOptimizationGuide,
        )
    }

    /**
     * 枚举设备上的应用：过滤未经更新的系统应用（输入法除外）及本应用自身，
     * 补全未出现在已装列表中的已启用输入法，按应用名排序。
     * 返回 `[{packageName, appName}]`；失败时返回空列表。
     */
    private fun queryInstalledApps(result: Result) {
        try {
            // Runs on the thread started in onMethodCall; every reply, including the failure
            // reply, is posted to the main handler.
            val pm = context.packageManager

            // 已启用输入法的包名集合
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            // Without an InputMethodManager the set is empty, and then every system app that was
            // never updated is dropped.
            val inputMethodPackages = imm?.enabledInputMethodList
                ?.map { it.packageName }
                ?.toSet()
                ?: emptySet()

            val apps = pm.getInstalledApplications(PackageManager.GET_META_DATA)

            val seen = mutableSetOf<String>()
            // Keeps an app unless it is a system app that was never updated and is not an enabled
            // input method. A user app stays, an updated system app stays, a stock keyboard stays
            // when enabled, and any other stock system app is removed.
            val list = apps
                .filter { info ->
                    val isSystem = (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0 &&
                        // 被用户更新过的系统包仍视为用户应用
                        (info.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
                    // 系统应用过滤，输入法保留
                    !(isSystem && !inputMethodPackages.contains(info.packageName))
                }
                // 排除本 app 自身
                .filter { info -> info.packageName != context.packageName }
                .map { info ->
                    seen.add(info.packageName)
                    // seen records every package already listed, so the input-method pass below
                    // adds no duplicates.
                    mapOf(
                        "packageName" to info.packageName,
                        "appName" to pm.getApplicationLabel(info).toString(),
                    )
                }
                .toMutableList()

            // 补全未出现在已装列表中的输入法
            for (pkg in inputMethodPackages) {
                // Adds enabled input methods missing from the installed list. This app is excluded
                // as above, and a package whose info cannot be read is skipped.
                if (seen.contains(pkg)) continue
                if (pkg == context.packageName) continue
                try {
                    val info = pm.getApplicationInfo(pkg, 0)
                    list.add(
                        mapOf(
                            "packageName" to pkg,
                            "appName" to pm.getApplicationLabel(info).toString(),
                        )
                    )
                } catch (e: Exception) {
                    // 输入法包信息获取失败跳过
                }
            }

            // Sorts by label in plain String order, which is case-sensitive, so labels starting in
            // lowercase come after uppercase ones.
            list.sortBy { it["appName"] }

            mainHandler.post { result.success(list) }
        } catch (e: Exception) {
            // A failure still replies success with an empty list, so Dart cannot tell an error
            // from a device with no matching apps.
            mainHandler.post { result.success(emptyList<Map<String, String>>()) }
        }
    }
}
