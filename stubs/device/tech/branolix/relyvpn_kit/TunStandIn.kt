// Device stand-in: Robolectric can't establish a TUN interface, so VpnService.Builder.establish
// returns one end of a packet socket pair and TunStandIn keeps the other end, where packets go in
// and out of the VPN as apps' traffic would. The string address overloads parse through java.net,
// as Robolectric lacks Android's InetAddress.parseNumericAddress, and addDisallowedApplication
// checks the package against the app's PackageManager. Installed through robolectric.properties.
package tech.branolix.relyvpn_kit

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    /** The device looks the package up in the package manager, which Robolectric doesn't serve here. */
    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        return builder
    }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun establish(): ParcelFileDescriptor? = TunStandIn.open()
}

object TunStandIn {
    @Volatile var peer: ParcelFileDescriptor? = null

    fun open(): ParcelFileDescriptor {
        val tun = ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)
        val far = ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)
        check(socketPairOnto(tun.fd, far.fd)) { "socketpair failed" }
        peer?.close()
        peer = far
        return tun
    }

    /** Sends one packet into the TUN and returns what the core sends back. */
    fun exchange(packet: ByteArray): ByteArray {
        val far = checkNotNull(peer) { "no TUN established" }
        FileOutputStream(far.fileDescriptor).write(packet)
        val buf = ByteArray(65536)
        return buf.copyOf(FileInputStream(far.fileDescriptor).read(buf))
    }

    /** In the core stand-in's library (stubs/core): a socket pair placed onto the two fds. */
    @JvmStatic
    private external fun socketPairOnto(a: Int, b: Int): Boolean
}
