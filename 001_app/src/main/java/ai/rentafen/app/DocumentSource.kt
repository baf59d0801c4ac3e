package ai.rentafen.app

/** Where the document came from. */
sealed class DocumentSource {
    data class Server(val kind: String, val tripId: String?) : DocumentSource()
    /**
     * Plain class, so equality goes by instance, never by the PDF bytes.
     */
    class Local(val title: String, val filename: String, val pdf: ByteArray) : DocumentSource()
}
