/*
 * Returns the device's signing key as Base64 SubjectPublicKeyInfo, creating an EC P-256 pair under
 * a fixed alias in the AndroidKeyStore on first use and reusing it after that. Separately, it
 * keeps a per-app preference flag that marks the device as pinned to a software key. The key
 * method never reads that flag, so callers must check isPinnedToSoftware before they ask the
 * keystore.
 */
package tech.branolix.relyvpn_kit

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.spec.ECGenParameterSpec

/** The device key: an EC P-256 signing key kept in the AndroidKeyStore. */
object LeafDeviceKey {
    private const val TAG = "LeafDeviceKey"
    private const val ALIAS = "relyvpn_device_key"
    private const val KEYSTORE = "AndroidKeyStore"
    private const val PREFS = "relyvpn_device_key"
    private const val PINNED = "pinned_to_software"

    /** The public key's X.509 SubjectPublicKeyInfo in Base64, or null when the keystore fails. */
    @Synchronized
    fun ensureHardwareKeySpkiBase64(): String? = try {
        // The AndroidKeyStore must be loaded, with a null parameter, before any alias can be read.
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        // A certificate under the alias means the pair already exists, so its public key is
        // returned and no new pair is made; a new pair is generated only when there is none.
        val pub = ks.getCertificate(ALIAS)?.publicKey ?: KeyPairGenerator
            .getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE)
            .apply {
                initialize(
                    KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build()
                )
            }.generateKeyPair().public
        // NO_WRAP keeps the Base64 text on one line.
        Base64.encodeToString(pub.encoded, Base64.NO_WRAP)
    } catch (e: Exception) {
        // Any keystore or generation failure ends as null after a warning, so callers must handle
        // a missing key.
        NativeLog.w(TAG, "hardware device key unavailable", e)
        null
    }

    fun isPinnedToSoftware(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(PINNED, false)

    fun pinToSoftware(context: Context) {
        // apply() writes to disk in the background, but the new value is visible at once to
        // isPinnedToSoftware in this process.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(PINNED, true).apply()
    }
}
