/*
 * Drives a RentafenEngine against a FakeRentafenServer through scripted viewer steps, taking a
 * named shot after each step and reporting any unexpected document state through fail. The
 * server's PDF refusal is set before the first open and cleared after it, so only that open is
 * refused. Save and print go through documentViewerProofAct with the optional PdfSeam before the
 * viewer is closed. Nothing returns early after fail, so later steps still run.
 */
package ai.rentafen.app.desktop

import ai.rentafen.app.DocStage
import ai.rentafen.app.FakeRentafenServer
import ai.rentafen.app.PdfSeam
import ai.rentafen.app.RentafenEngine

// The document viewer proof: the agreement is refused while still being checked, then opens
// with its pages, is saved, printed and closed. The older session check follows.
suspend fun documentViewerProof(
    engine: RentafenEngine,
    srv: FakeRentafenServer,
    pdf: PdfSeam?,
    shot: suspend (String, Long) -> Unit,
    fail: (String) -> Unit
) {
    // A document that is still being checked is refused in place.
    srv.setDocumentPdfRefusal("being_checked")
    engine.openDocument("agreement")
    shot("12k1-document-being-checked", 1100)
    documentViewerProofThemes(engine, shot, "12k1-document-being-checked")
    if (engine.state.value.document?.stage != DocStage.REFUSED)
        fail("a refused agreement was not drawn in place: ${engine.state.value.document}")
    // Clearing the refusal here is what lets the next open reach the agreement's pages.
    srv.setDocumentPdfRefusal(null)

    // Without the refusal the agreement opens with its pages.
    engine.openDocument("agreement")
    shot("12k2-document-agreement-open", 1800)
    documentViewerProofThemes(engine, shot, "12k2-document-agreement-open")
    // A missing document makes both the stage and the page count null, so it fails here too.
    if (engine.state.value.document?.stage != DocStage.READY || engine.state.value.document?.pages != 2)
        fail("the agreement did not open with its 2 pages: ${engine.state.value.document}")

    // Save and print from the viewer, then close it.
    val saved = documentViewerProofAct(engine, pdf, "save")
    shot("12k3-document-saved", 1100)
    if (saved?.code != "saved") fail("Save on the viewer did not save a copy: $saved")
    val printed = documentViewerProofAct(engine, pdf, "print")
    shot("12k4-document-print-prepared", 1100)
    documentViewerProofThemes(engine, shot, "12k4-document-print-prepared")
    // A null result makes the first test true, so the `ok` check is only reached when `printed` is
    // not null.
    if (printed?.code != "print_prepared" || !printed.ok)
        fail("Print on the viewer did not lay the pages through the print path: $printed")
    engine.closeDocument()
    shot("12k5-document-closed", 1100)
    if (engine.state.value.document != null) fail("the viewer stayed open after Close")
}

/**
 * Opens the agreement with whatever server state the caller has set, expects it READY, then closes
 * the viewer.
 */
suspend fun oldSessionOpensDocument(
    engine: RentafenEngine,
    shot: suspend (String, Long) -> Unit,
    fail: (String) -> Unit
) {
    engine.openDocument("agreement")
    shot("12d-old-session-documents-open", 1400)
    if (stateValueStage(engine) != DocStage.READY) {
        fail("an old session did not open the agreement in the viewer: ${engine.state.value.document}")
    }
    engine.closeDocument()
}

/**
 * Null when no document is open, which the READY check above counts as a failure.
 */
private fun stateValueStage(engine: RentafenEngine): DocStage? =
    engine.state.value.document?.stage
