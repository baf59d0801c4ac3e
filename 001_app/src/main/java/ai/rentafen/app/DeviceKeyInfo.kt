package ai.rentafen.app

/**
 * What the device key store reports about a freshly created signing key.
 * The public key is the PUBLIC half only; [storage] names the protection in force
 * for it, and [attestation] is the key-attestation certificate chain, empty when
 * there is none.
 */
class DeviceKeyInfo(
    val publicKey: ByteArray,
    val storage: String,
    val attestation: List<ByteArray> = emptyList(),
)
