/*
 * Hands a document retry to the engine and suspends until it returns.
 */
package ai.rentafen.app

internal suspend fun retryDocumentBody(engine: RentafenEngine) {
    engine.retryDocument()
}
