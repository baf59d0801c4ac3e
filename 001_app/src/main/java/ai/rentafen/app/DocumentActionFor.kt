package ai.rentafen.app

/**
 * Runs one viewer action ("share", "save" or "print") on the open document through [pdf], as the
 * viewer's buttons do: busy until the platform reports, then the outcome is recorded as
 * `document.lastOutcome`. No open document, or another action, records "unavailable".
 */
fun documentActionFor(engine: RentafenEngine, pdf: PdfSeam, action: String) {
    val d = engine.state.value.document
    val bytes = d?.pdf
    val act: ((DocOutcome) -> Unit) -> Unit = when {
        bytes == null -> { cb -> cb(DocOutcome(false, DocOutcome.UNAVAILABLE)) }
        action == "share" -> { cb -> pdf.share(bytes, d.filename, cb) }
        action == "save" -> { cb -> pdf.save(bytes, d.filename, cb) }
        action == "print" -> { cb -> pdf.print(bytes, d.title, cb) }
        else -> { cb -> cb(DocOutcome(false, DocOutcome.UNAVAILABLE)) }
    }
    engine.documentBusy(true)
    act { o -> engine.documentBusy(false); engine.documentOutcome(o) }
}
