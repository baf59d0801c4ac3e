/*
 * Suspending pass-through that asks the engine to request a step-up code.
 */
package ai.rentafen.app

internal suspend fun sendStepUpCode(engine: RentafenEngine) {
    engine.requestStepUpCode()
}
