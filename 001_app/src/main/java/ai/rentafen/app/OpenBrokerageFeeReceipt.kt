/*
 * Asks the engine to open the document keyed "brokerage_fee_receipt".
 */
package ai.rentafen.app

private suspend fun openBrokerageFeeReceipt(engine: RentafenEngine) { engine.openDocument("brokerage_fee_receipt") }
