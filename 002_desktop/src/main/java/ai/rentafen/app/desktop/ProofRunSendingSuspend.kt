package ai.rentafen.app.desktop

import ai.rentafen.app.RentafenEngine

import kotlinx.coroutines.CoroutineScope

/** A typed suspend closure that sends the signed copy. */
internal class ProofRunSendingSuspend(private val engine: RentafenEngine) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused, so the send runs in the caller's coroutine.
     */
    override suspend operator fun invoke(scope: CoroutineScope) {
        engine.sendSignedCopy()
    }
}
