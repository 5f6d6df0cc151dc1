// Device stand-in: Robolectric has no AndroidKeyStore provider, so this software provider takes
// that name. Keys live in memory for the process; only what LeafDeviceKey calls is supported.
package tech.branolix.relyvpn_kit

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration

/**
 * Serves a KeyStore and an EC KeyPairGenerator under the AndroidKeyStore name, and both read and
 * write one alias map. Nothing reaches them until install has added the provider to Security.
 */
object KeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "software stand-in for the device keystore") {
    private val storedKeys = mutableMapOf<String, KeyPair>()
    /** When set, the keystore fails as a device's can. */
    @Volatile var broken = false

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", "Store", null, null) {
            override fun newInstance(p: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyPairGenerator", "EC", "Generator", null, null) {
            override fun newInstance(p: Any?): Any = Generator()
        })
    }

    fun install() {
        if (Security.getProvider(name) == null) Security.addProvider(this)
    }

    private class SelfCertificate(private val key: PublicKey) : Certificate("X.509") {
        /**
         * The real keystore's certificate encodes as a DER X.509 certificate. This one gives only
         * the public key's encoding, and both verify methods throw.
         */
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
        override fun toString() = "SelfCertificate($key)"
        override fun getPublicKey() = key
    }

    private class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            if (broken) throw java.io.IOException("keystore unavailable")
        }
        override fun engineGetCertificate(alias: String) = synchronized(storedKeys) { storedKeys[alias] }?.let { SelfCertificate(it.public) }
        /**
         * This returns an ordinary software private key whose encoding can be read. The device
         * keystore's private keys return no encoding.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = synchronized(storedKeys) { storedKeys[alias] }?.private
        override fun engineContainsAlias(alias: String) = synchronized(storedKeys) { alias in storedKeys }
        override fun engineAliases(): Enumeration<String> = synchronized(storedKeys) { Collections.enumeration(storedKeys.keys.toList()) }
        override fun engineSize() = synchronized(storedKeys) { storedKeys.size }
        override fun engineIsKeyEntry(alias: String) = engineContainsAlias(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineDeleteEntry(alias: String) { synchronized(storedKeys) { storedKeys.remove(alias) } }
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf<Certificate>(it) }
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineSetKeyEntry(alias: String, key: Key?, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    private class Generator : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun generateKeyPair(): KeyPair {
            if (broken) throw IllegalStateException("keystore unavailable")
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
            synchronized(storedKeys) { storedKeys[spec.keystoreAlias] = pair }
            return pair
        }
    }
}
