package ai.rentafen.app

/** The platform-specific PDF capability. */
interface PdfSeam {
    /**
     * Returns null when the bytes can't be opened as a document; close any returned handle when
     * done.
     */
    fun open(pdf: ByteArray): PdfHandle?
    fun share(pdf: ByteArray, filename: String, onResult: (DocOutcome) -> Unit)
    /** Whether the platform can save the document. */
    val canSave: Boolean get() = true
    /** Save the document. */
    fun save(pdf: ByteArray, filename: String, onResult: (DocOutcome) -> Unit)
    /** Whether the platform can print the document. */
    val canPrint: Boolean get() = true
    /** Print the document. [jobName] names the print job. */
    fun print(pdf: ByteArray, jobName: String, onResult: (DocOutcome) -> Unit)
}
