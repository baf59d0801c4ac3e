package ai.rentafen.app.desktop

import ai.rentafen.app.RentafenEngine

import kotlinx.coroutines.CoroutineScope

/** A typed suspend closure that runs a scan. */
internal class ProofRunUpSuspend(private val engine: RentafenEngine) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until the scan returns; the scope argument is ignored.
     */
    override suspend operator fun invoke(scope: CoroutineScope) {
        engine.scanUse()
    }
}
