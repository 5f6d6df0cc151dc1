/*
 * Robolectric tests that drive startVpn, stopVpn and related calls through Host and read the
 * onVpnStateChanged events sent to Dart. The first startVpn in a test meets the consent screen
 * that Host sets up, so host.answer("allow") must come before the connect runs. Later starts in
 * the same Host find consent already given. After each test, stop() calls stopVpn and requires
 * RelyVpnService.currentState to be Disconnected again.
 */
package tech.branolix.relyvpn_kit

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class VpnJobsTest {
    private val host = Host().apply { attach() }

    /**
     * The default config has ports 18080 and 11080, and an empty tun config makes the TUN use its
     * defaults.
     */
    private fun start(config: String = "http_port=18080\nsocks_port=11080", tun: String = "") =
        host.call("startVpn", mapOf("configData" to config.toByteArray(), "tunConfig" to tun))

    /**
     * The newest line sent to Dart for the given event name.
     */
    private fun last(event: String) = host.seen.last { it.startsWith("dart <- $event") }

    @After
    fun stop() {
        host.call("stopVpn")
        assertEquals(VpnState.Disconnected, RelyVpnService.currentState)
    }

    @Test
    fun startVpnConnectsWithTheConfigsPortsAndStopKeepsTheSessionTotals() {
        assertEquals("reply startVpn: true", start(tun = """{"address":"10.1.0.2/24","dns":["10.1.0.1"],"mtu":1400}"""))
        host.answer("allow")
        assertTrue(last("onVpnStateChanged").contains("state=Connected, httpProxyPort=18080, socksProxyPort=11080"))
        assertTrue(host.seen.contains("dart <- onSetupProgress starting_core"))
        // After a 100-byte packet, both counters read 100. The test expects the same totals after
        // stopVpn, while the speed drops to 0.
        host.packet(ByteArray(100))
        assertEquals("reply getTotalBytes: {download=100, upload=100}", host.call("getTotalBytes"))
        host.call("stopVpn")
        assertEquals("dart <- onVpnStateChanged {state=Disconnected}", last("onVpnStateChanged"))
        assertEquals("reply getTotalBytes: {download=100, upload=100}", host.call("getTotalBytes"))
        assertEquals("reply getSpeed: {download=0, upload=0}", host.call("getSpeed"))
    }

    @Test
    fun speedClusterFlagAndExitReportComeFromTheRunningCore() {
        // ServerSocket(0) gets a free local port, so the exit proxy target is reachable.
        ServerSocket(0).use { exit ->
            start("http_port=1\nsocks_port=2\nexit_proxy=localhost:${exit.localPort}")
            host.answer("allow")
            host.packet(ByteArray(300))
            // 1100 ms lets one one-second speed tick pass after the packet, so the speed reads
            // 300.
            Thread.sleep(1100)
            assertEquals("reply getSpeed: {download=300, upload=300}", host.call("getSpeed"))
            host.call("setClusterEnabled", mapOf("enabled" to true))
            val report = host.call("getExitProxyReport")!!
            assertTrue(report, report.endsWith("exit=localhost:${exit.localPort} reachable=yes protected=no cluster=on"))
        }
    }

    @Test
    fun consentRefusedEndsDisconnectedWithItsError() {
        start()
        host.answer("refuse")
        assertTrue(last("onVpnStateChanged").contains("state=Disconnected, errorType=PermissionDenied"))
        assertEquals(null, RelyVpnService.instance)
    }

    @Test
    fun startVpnErrors() {
        // Empty configData is rejected before any service is started.
        assertEquals("reply startVpn: error INVALID_CONFIG 缺少 configData", host.call("startVpn", mapOf("configData" to ByteArray(0))))
        // Without http_port, nativeStart returns its error text, which reaches Dart as
        // CoreStartFailed.
        start("socks_port=1080")
        host.answer("allow")
        assertTrue(last("onVpnStateChanged").contains("errorType=CoreStartFailed, errorDetail=config needs http_port and socks_port"))
        // No answer is needed here, because consent was given at the previous start; the package
        // that is not installed is skipped, and the connect still succeeds.
        start(tun = """{"excludedPackages":["not.installed"],"routes":["10.0.0.0/8"]}""")
        assertTrue(last("onVpnStateChanged").contains("state=Connected"))
        host.plugin.onDetachedFromActivity()
        assertEquals("reply startVpn: error NO_ACTIVITY Activity不可用", start())
    }

    @Test
    fun tileStartsFromTheCachedConfigOnlyWhenDisconnected() {
        // Before any startVpn, the tile is reported as not handled.
        host.tile()
        assertEquals("tile handled: false", host.seen.last { it.startsWith("tile") })
        start()
        host.answer("allow")
        // While Connected, the tile only logs the current state.
        host.tile()
        assertTrue(ShadowLog.getLogsForTag("RelyVpnKitPlugin").any { it.msg.contains("当前状态=Connected") })
        host.call("stopVpn")
        // Once Disconnected, the tile starts from the cached config and reaches Connected.
        host.tile()
        assertEquals("tile handled: true", host.seen.last { it.startsWith("tile") })
        assertTrue(last("onVpnStateChanged").contains("state=Connected"))
    }

    @Test
    fun aCoreThatFailedToLoadReachesDartAndStopsTheConnect() {
        // The load error is saved and restored so that later tests see the real value.
        val loaded = RelyVpnService.nativeLibLoadError
        RelyVpnService.nativeLibLoadError = UnsatisfiedLinkError("no relyvpn_core")
        try {
            // A newly attached Host reports the load error to Dart at once.
            val second = Host().apply { attach() }
            assertTrue(second.seen.any { it.startsWith("dart <- onNativeLibLoadError {type=UnsatisfiedLinkError, message=no relyvpn_core") })
            start()
            host.answer("allow")
            assertTrue(last("onVpnStateChanged").contains("errorType=NativeLibNotLoaded, errorDetail=no relyvpn_core"))
        } finally {
            RelyVpnService.nativeLibLoadError = loaded
        }
    }

    @Test
    fun theDeviceKeyIsWarmedOnceAndAFailureAtConnectPinsTheSoftwareKey() {
        // The key is made once and the same key is returned again; the plugin's log is checked for
        // its warm-up message.
        val key = LeafDeviceKey.ensureHardwareKeySpkiBase64()!!
        assertTrue(ShadowLog.getLogsForTag("RelyVpnKitPlugin").any { it.msg == "启动期硬件设备密钥预热完成" })
        assertEquals(key, LeafDeviceKey.ensureHardwareKeySpkiBase64())
        // The assertions expect that, with broken set, the connect still reaches Connected and the
        // device ends up pinned to the software key.
        KeyStoreStandIn.broken = true
        try {
            start()
            host.answer("allow")
            assertTrue(last("onVpnStateChanged").contains("state=Connected"))
            assertTrue(LeafDeviceKey.isPinnedToSoftware(host.app))
            host.call("stopVpn")
            // A new attach after the pin logs that the warm-up was skipped.
            Host().attach()
            assertTrue(ShadowLog.getLogsForTag("RelyVpnKitPlugin").any { it.msg.contains("跳过硬件密钥预热") })
        } finally {
            KeyStoreStandIn.broken = false
        }
        // Once broken is cleared, the keystore gives a key again even though the flag stays set.
        assertNotEquals(null, LeafDeviceKey.ensureHardwareKeySpkiBase64())
    }
}
