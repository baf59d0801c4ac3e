package ai.rentafen.app.desktop

import ai.rentafen.app.AppState
import ai.rentafen.app.DocOutcome

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * The suspend closure that waits for the next outcome: polls until
 * `document.lastOutcome` differs from the seen value.
 */
internal class RentafenMcpWaitOutcome(
    private val mcp: RentafenMcp,
    private val before: DocOutcome?,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Checks every 50 ms using equality, so a new outcome equal to before keeps it waiting; it
        // has no timeout.
        while ((mcp.engine.state.value as AppState).document?.lastOutcome == before) delay(50)
    }
}
