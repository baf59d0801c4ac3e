package ai.rentafen.app

// Immutable UI state of the document viewer. The PDF bytes are held in memory only.
class DocumentViewerState(
    val source: DocumentSource,
    val title: String,
    val stage: DocStage,
    val pdf: ByteArray? = null,
    val filename: String = "",
    val line: String? = null,
    val specimen: Boolean = false,
    val reason: String? = null,
    val pages: Int = 0,
    val lastOutcome: DocOutcome? = null,
    val busy: Boolean = false,
) {
    /**
     * Only a Server source carries a kind, so every other source reports "local"; this keeps kind
     * non-null, and toString can print it without a null check.
     */
    val kind: String get() = (source as? DocumentSource.Server)?.kind ?: "local"

    // The source is kept; every other field can be replaced.
    fun copy(
        stage: DocStage = this.stage,
        pdf: ByteArray? = this.pdf,
        filename: String = this.filename,
        line: String? = this.line,
        specimen: Boolean = this.specimen,
        reason: String? = this.reason,
        pages: Int = this.pages,
        lastOutcome: DocOutcome? = this.lastOutcome,
        busy: Boolean = this.busy,
        title: String = this.title,
    ): DocumentViewerState =
        DocumentViewerState(source, title, stage, pdf, filename, line, specimen, reason, pages, lastOutcome, busy)

    // Byte content is deliberately NOT dumped.
    override fun toString(): String =
        "DocumentViewerState(kind=$kind, stage=$stage, bytes=${pdf?.size ?: 0}, " +
            "pages=$pages, reason=$reason, outcome=${lastOutcome?.code})"
}
