/*
 * Asks the engine to open the document keyed "agreement".
 */
package ai.rentafen.app

private suspend fun openAgreement(engine: RentafenEngine) { engine.openDocument("agreement") }
