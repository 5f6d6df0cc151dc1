// The start: runs the host on the calls file named by -Dcalls, one line at a time (see README).
package tech.branolix.relyvpn_kit

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Robolectric supplies the Android framework on the JVM, so Host can build a real Activity, start
 * services and run the main looper inside this one test.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        // One Host serves the whole script, so consent, cached config and the running service
        // carry over from one line to the next.
        val host = Host()
        host.attach()
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            // Lines are trimmed first, so indented comments and blank lines are skipped as well.
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            // The command is the text up to the first space and rest is everything after it, or
            // empty when there is no space; "call startVpn {...}" gives call and "startVpn {...}".
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "")
            // For call, the method name is the first word of rest; any JSON after it passes
            // through plain, so nested objects and arrays become maps and lists.
            when (word) {
                "call" -> host.call(rest.substringBefore(' '), rest.substringAfter(' ', "").takeIf { it.isNotEmpty() }?.let { plain(JSONObject(it)) })
                "answer" -> host.answer(rest)
                "tile" -> host.tile()
                "screen-off" -> host.screenOff()
                "network" -> host.network(rest == "up")
                "packet" -> host.packet(rest.toByteArray())
                "wait" -> { Thread.sleep(rest.toLong()); host.settle() }
                "attach" -> host.attach()
                "detach" -> host.detach()
                "config-change" -> host.configChange()
                "notify" -> {
                    // Limit 3 keeps spaces in the last part: "notice info two words" gives notice,
                    // info and "two words"; any kind other than transport or progress is sent as a
                    // notice.
                    val a = rest.split(' ', limit = 3)
                    when (a[0]) {
                        "transport" -> RelyVpnKitPlugin.notifyDataTransportEvent(a[1], a[2].toLong())
                        "progress" -> RelyVpnKitPlugin.notifySetupProgress(a[1])
                        else -> RelyVpnKitPlugin.notifyVpnNotice(a[1], a.getOrElse(2) { "" })
                    }
                    // The notify calls are static and post their work, so settle runs it before
                    // the next line is read.
                    host.settle()
                }
                else -> println("unknown line: $line")
            }
        }
        // Stopping at the end leaves no VPN service running after the script.
        host.call("stopVpn")
    }

    /** JSON to plain values; a string "bytes:..." becomes the bytes of the rest. */
    private fun plain(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
        is String -> if (v.startsWith("bytes:")) v.removePrefix("bytes:").toByteArray() else v
        JSONObject.NULL -> null
        else -> v
    }
}
