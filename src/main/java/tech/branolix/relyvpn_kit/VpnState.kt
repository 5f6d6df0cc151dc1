package tech.branolix.relyvpn_kit

/** VPN states; Dart receives their names. */
enum class VpnState { Disconnected, Connecting, Connected, Disconnecting }

/** Why a connect ended in Disconnected. */
enum class VpnErrorType { None, PermissionDenied, NativeLibNotLoaded, TunEstablishFailed, CoreStartFailed }

/** One state change with its reason, proxy ports and setup phase. */
data class VpnStateEvent(
    val state: VpnState,
    val errorType: VpnErrorType = VpnErrorType.None,
    val errorDetail: String? = null,
    val httpProxyPort: Int = 0,
    val socksProxyPort: Int = 0,
    val transportConnectMs: Long = -1,
    val setupProgress: String? = null,
)
