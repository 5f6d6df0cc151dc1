/*
 * Robolectric tests of the plugin's methods other than the VPN ones, driven through Host. Each
 * test compares reply lines or host.seen entries with exact strings. File picking and saving
 * depend on Host.call returning null while the system screen waits; host.answer then delivers a
 * Uri or a cancel, and the reply becomes the last seen line. Other tests check the events sent to
 * Dart while attached and after detach, the static notify calls, and exit-reason logging at
 * attach.
 */
package tech.branolix.relyvpn_kit

import android.app.ApplicationExitInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PluginJobsTest {
    /**
     * JUnit builds a new instance for each test method, so every test starts with a newly attached
     * plugin.
     */
    private val host = Host().apply { attach() }

    /**
     * Writes text into the app's files directory and returns the file.
     */
    private fun file(name: String, text: String = "data") = File(host.app.filesDir, name).apply { writeText(text) }

    @Test
    fun bridgeReadyIsLoggedAndUnknownMethodsAreNotImplemented() {
        // logBridgeReady replies null and leaves the bridge-ready line under the RelyVpnKit tag.
        assertEquals("reply logBridgeReady: null", host.call("logBridgeReady"))
        assertTrue(ShadowLog.getLogsForTag("RelyVpnKit").any { it.msg == "Dart bridge ready" })
        assertEquals("reply nope: notImplemented", host.call("nope"))
    }

    @Test
    fun systemScreensAndDeviceGuide() {
        assertEquals("reply requestBatteryOptimization: true", host.call("requestBatteryOptimization"))
        // nextStartedActivity takes the oldest recorded start, so each check uses the screen that
        // the call just opened.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(host.activity).nextStartedActivity.action)
        assertEquals("reply openVpnSettings: true", host.call("openVpnSettings"))
        // Either settings screen is accepted.
        assertTrue(shadowOf(host.activity).nextStartedActivity.action in setOf(Settings.ACTION_VPN_SETTINGS, Settings.ACTION_WIRELESS_SETTINGS))
        // Robolectric reports its manufacturer as robolectric.
        assertTrue(host.call("getAndroidDeviceGuideInfo")!!.contains("manufacturer=robolectric"))
    }

    @Test
    fun installedAppsLeaveOutSystemAppsAndAreSortedByLabel() {
        // Two user apps and one system app are installed; the expected reply leaves out sys.app
        // and lists a.app before b.app.
        for ((pkg, flags) in listOf("b.app" to 0, "a.app" to 0, "sys.app" to ApplicationInfo.FLAG_SYSTEM)) {
            shadowOf(host.app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; this.flags = flags; name = pkg }
            })
        }
        assertEquals("reply getInstalledApps: [{packageName=a.app, appName=a.app}, {packageName=b.app, appName=b.app}]", host.call("getInstalledApps"))
    }

    @Test
    fun pickFileCopiesIntoTheCacheAndChecksItsErrors() {
        // The first pickFile waits on the picker and returns null; a second call while it waits is
        // rejected.
        assertEquals(null, host.call("pickFile"))
        assertEquals("reply pickFile: error ALREADY_PICKING Another pickFile is in progress", host.call("pickFile"))
        host.answer(Uri.fromFile(file("doc.txt", "hello")).toString())
        // The cached path is cut from the reply text between "path=" and ", name=doc.txt}".
        val copied = File(host.seen.last().substringAfter("path=").substringBefore(", name=doc.txt}"))
        assertEquals(host.app.cacheDir, copied.parentFile)
        assertEquals("hello", copied.readText())
        host.call("pickFile")
        host.answer("cancel")
        assertEquals("reply pickFile: null", host.seen.last())
        host.call("pickFile")
        // A Uri whose file does not exist makes the copy fail.
        host.answer("file:///nonexistent/x.txt")
        assertTrue(host.seen.last().startsWith("reply pickFile: error COPY_FAILED"))
        // After the activity detaches, pickFile has nothing to open a screen with.
        host.plugin.onDetachedFromActivity()
        assertEquals("reply pickFile: error NO_ACTIVITY Activity is not available", host.call("pickFile"))
    }

    @Test
    fun pickedHeicIsTranscodedToJpeg() {
        val heic = File(host.app.filesDir, "IMG_1.heic")
        // The .heic file holds PNG data. Only the result's name is checked: the extension becomes
        // .jpg and the cached name ends in _IMG_1.jpg.
        heic.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        host.call("pickFile")
        host.answer(Uri.fromFile(heic).toString())
        assertTrue(host.seen.last(), Regex("path=.*_IMG_1.jpg, name=IMG_1.jpg}").containsMatchIn(host.seen.last()))
    }

    @Test
    fun saveFileWritesTheSourceToTheChosenDocumentAndChecksItsErrors() {
        // Empty args and a missing source file are rejected at once, before any screen opens.
        assertEquals("reply saveFile: error INVALID_ARGS sourceFilePath is required", host.call("saveFile", mapOf<String, Any>()))
        assertTrue(host.call("saveFile", mapOf("sourceFilePath" to "/nonexistent"))!!.contains("error SRC_NOT_FOUND"))
        val src = file("src.txt", "content").path
        // The first valid saveFile waits on the screen, so a second one is rejected.
        assertEquals(null, host.call("saveFile", mapOf("sourceFilePath" to src)))
        assertTrue(host.call("saveFile", mapOf("sourceFilePath" to src))!!.contains("error ALREADY_SAVING"))
        val target = Uri.fromFile(File(host.app.filesDir, "out.txt"))
        host.answer(target.toString())
        // On success the reply is the chosen Uri's text.
        assertEquals("reply saveFile: $target", host.seen.last())
        assertEquals("content", File(host.app.filesDir, "out.txt").readText())
        host.call("saveFile", mapOf("sourceFilePath" to src))
        host.answer("file:///nonexistent/out.txt")
        assertTrue(host.seen.last().startsWith("reply saveFile: error WRITE_FAILED"))
    }

    @Test
    fun reachabilityAndScreenOffReachDartOnlyWhileAttached() {
        // The three events must reach Dart in this order.
        host.network(true)
        host.network(false)
        host.screenOff()
        assertEquals(listOf("dart <- onReachabilityChanged true", "dart <- onReachabilityChanged false", "dart <- onScreenOff true"), host.seen.takeLast(3))
        // After a config change and reattach, screen-off events still reach Dart.
        host.configChange()
        host.screenOff()
        assertEquals("dart <- onScreenOff true", host.seen.last())
        host.detach()
        // After detach, neither network changes, screen-off nor notify calls add any line.
        val before = host.seen.size
        host.network(true)
        host.screenOff()
        RelyVpnKitPlugin.notifySetupProgress("late")
        host.settle()
        assertEquals(before, host.seen.size)
    }

    @Test
    fun notifyCallsReachDart() {
        // The notify calls are static and post their work, so settle is needed before checking.
        RelyVpnKitPlugin.notifyDataTransportEvent("tcp", 5)
        RelyVpnKitPlugin.notifySetupProgress("phase")
        RelyVpnKitPlugin.notifyVpnNotice("info", "hi")
        host.settle()
        assertEquals(
            listOf("dart <- onDataTransportEvent {kind=tcp, fallbackMs=5}", "dart <- onSetupProgress phase", "dart <- onVpnNotice {type=info, detail=hi}"),
            host.seen.takeLast(3),
        )
    }

    @Test
    fun attachLogsTheEarlierProcessesExitReasons() {
        // The record is built by reflection, and only its reason is set.
        val info = ApplicationExitInfo::class.java.getDeclaredConstructor().newInstance()
        ApplicationExitInfo::class.java.getMethod("setReason", Int::class.java).invoke(info, ApplicationExitInfo.REASON_ANR)
        shadowOf(host.app.getSystemService(android.app.ActivityManager::class.java)).addApplicationExitInfo(info)
        // A second Host's attach collects the records again, and the record's reason begins its
        // log line.
        Host().attach()
        assertTrue(ShadowLog.getLogsForTag("ProcessExitDiagnostics").any { it.msg.startsWith("exit reason=${ApplicationExitInfo.REASON_ANR}") })
    }
}
