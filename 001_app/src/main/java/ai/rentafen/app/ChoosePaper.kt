/*
 * Suspends on the engine's esignPaper call and returns its result unchanged.
 */
package ai.rentafen.app

suspend fun choosePaper(engine: RentafenEngine) = engine.esignPaper()
