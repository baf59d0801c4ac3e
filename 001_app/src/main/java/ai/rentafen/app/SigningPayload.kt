package ai.rentafen.app

/** The signed preimage (rentafen-esign-v1): UTF-8, one field per line,
    trailing newline, no hashing here. */
object SigningPayload {
    const val VERSION: String = "rentafen-esign-v1"

    /**
     * Field order, each "\n" and the trailing newline are part of the signed bytes, so changing
     * any of them changes every signature.
     */
    fun keyCheck(keyId: String, challenge: String): ByteArray =
        "$VERSION\npurpose:key_check\nkey_id:$keyId\nchallenge:$challenge\n".encodeToByteArray()

    /** null = refused: a digest that is not 64 lowercase hex characters
        must not be signed. */
    fun contract(
        keyId: String,
        tripId: String,
        pdfSha256: String,
        consentSha256: String,
        signedAt: String
    ): ByteArray? {
        // Both digests are checked before any bytes are built.
        if (!(HEX64.matches(pdfSha256) && HEX64.matches(consentSha256))) return null
        return (
            "$VERSION\npurpose:contract_signature" +
                "\nkey_id:$keyId" +
                "\ntrip_id:$tripId" +
                "\npdf_sha256:$pdfSha256" +
                "\nconsent_sha256:$consentSha256" +
                "\nsigned_at:$signedAt\n"
        ).encodeToByteArray()
    }

    /**
     * Anchored and case-sensitive, so uppercase hex is refused.
     */
    private val HEX64 = Regex("^[0-9a-f]{64}$")
}
