package ai.rentafen.app

/**
 * The platform device-bound signing-key seam.
 */
interface DeviceSigningKey {
    /** Create the per-device signing key. null = the store refused / none available. */
    fun create(challenge: ByteArray): DeviceKeyInfo?
    fun exists(): Boolean
    /**
     * The signature arrives through onSigned, and a failure message arrives through onError.
     */
    fun sign(payload: ByteArray, reason: String, onSigned: (ByteArray) -> Unit, onError: (String) -> Unit)
    fun delete()
}
