package ai.rentafen.app.desktop

import ai.rentafen.app.RentafenEngine

import kotlinx.coroutines.CoroutineScope

/** A typed suspend closure for the turn call. */
internal class ProofRunTurnSuspend(private val engine: RentafenEngine) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // The prompt is fixed, so every run sends the same question.
        engine.send("When should I be at the airport?")
    }
}
