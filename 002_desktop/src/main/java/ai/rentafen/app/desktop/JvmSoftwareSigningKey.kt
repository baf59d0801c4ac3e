package ai.rentafen.app.desktop

import ai.rentafen.app.DeviceKeyInfo
import ai.rentafen.app.DeviceSigningKey
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * Software signing key for the JVM desktop: a plain in-memory P-256 key pair, reported
 * as a "software" key.
 *
 * The private key is not hardware-bound and does not survive a restart.
 */
class JvmSoftwareSigningKey : DeviceSigningKey {

    private var pair: KeyPair? = null

    override fun create(challenge: ByteArray): DeviceKeyInfo? {
        val gen = KeyPairGenerator.getInstance("EC")
        gen.initialize(ECGenParameterSpec("secp256r1"))
        // Replaces any earlier pair, so signatures made before no longer verify against the newly
        // returned public key.
        pair = gen.generateKeyPair()
        // X.509 SubjectPublicKeyInfo DER.
        return DeviceKeyInfo(pair!!.public.encoded, "software")
    }

    override fun exists(): Boolean = pair != null

    override fun sign(payload: ByteArray, reason: String, onSigned: (ByteArray) -> Unit, onError: (String) -> Unit) {
        // Read once so the null check and the signing use the same pair.
        val k = pair
        if (k == null) {
            onError("no_key")
            return
        }
        // Hashes the payload with SHA-256; the result is a DER-encoded ECDSA signature.
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(k.private)
        signature.update(payload)
        onSigned(signature.sign())
    }

    override fun delete() {
        pair = null
    }
}
