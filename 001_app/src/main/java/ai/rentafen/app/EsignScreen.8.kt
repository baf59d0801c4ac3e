/*
 * Draws the centred content for one e-sign stage, picking the body by stage and passing reading
 * progress from the document viewer back to the engine. Titles and messages come from the state
 * first, with fallbacks derived from its status or reason.
 */
package ai.rentafen.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

/** Accessibility label for the sheet's close control. */
private fun esignBodyCloseDescription(receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = "Close"
}

/**
 * Reads everything from the given state and platform and sends user actions to the engine.
 */
@Composable
private fun ESignStageBody(
    e: EsignState,
    platform: RentafenPlatform,
    engine: RentafenEngine,
    stage: EsignStage,
) {
    // The test tag is built from stage.key, so tests can find the body for a specific stage.
    Box(
        modifier = Modifier.fillMaxSize().testTag("rentafen-esign-stage-${stage.key}"),
        contentAlignment = Alignment.Center,
    ) {
        when (stage) {
            EsignStage.LOADING -> EsignExplain(null, "Opening your contract…")

            EsignStage.READ -> {
                val pdf = e.pdf
                val pdfSeam = platform.pdf
                if (pdf != null && pdfSeam != null) {
                    // Page changes go to engine.esignPages and reaching the last page goes to
                    // engine.esignReachedEnd.
                    DocumentPages(
                        document = pdf,
                        pdf = pdfSeam,
                        modifier = Modifier.fillMaxSize(),
                        onPage = { page -> engine.esignPages(page) },
                        onReachedEnd = { engine.esignReachedEnd() },
                    )
                } else {
                    // No document or no renderer on this platform: nothing can be read
                    // before signing, so the way through is the paper copy.
                    EsignExplain(
                        title = "Cannot show it here",
                        body = "This device cannot show the contract in the app, so it cannot " +
                            "be signed here. Choose the paper copy below.",
                    )
                }
            }

            EsignStage.CONSENT -> ConsentBody(engine, e)

            EsignStage.SIGN -> SignBody(engine, e)

            // An explicit resultTitle wins over the title derived from status, and a missing tell
            // falls back to a fixed line.
            EsignStage.RESULT -> EsignExplain(
                title = e.resultTitle ?: esignResultTitle(e.status),
                body = e.tell ?: "We check it with the operator before we confirm anything.",
            )

            // Unlike RESULT, a missing tell here leaves the body as an empty string rather than
            // default text.
            EsignStage.REFUSED -> EsignExplain(
                title = e.resultTitle ?: esignRefusalTitle(e.reason),
                body = e.tell.orEmpty(),
            )
        }
    }
}
