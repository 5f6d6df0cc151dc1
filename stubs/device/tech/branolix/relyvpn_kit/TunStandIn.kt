// Device stand-in: Robolectric can't establish a TUN interface, so VpnService.Builder.establish
// returns one end of a packet socket pair and TunStandIn keeps the other end, where packets go
// in and out of the VPN as apps' traffic would. Installed through robolectric.properties.
package tech.branolix.relyvpn_kit

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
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
