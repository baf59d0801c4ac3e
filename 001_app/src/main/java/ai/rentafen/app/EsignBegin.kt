package ai.rentafen.app

// Data of a begun e-signature: signature and key ids, the PDF hash and page count, and the
// consent text with its hash.
data class EsignBegin(
    val signatureId: String,
    val keyId: String,
    val pdfSha256: String,
    val pageCount: Int,
    val consentText: String,
    val consentSha256: String,
)
