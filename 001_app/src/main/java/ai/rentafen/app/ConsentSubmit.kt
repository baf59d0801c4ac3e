/*
 * Passes the consent flag v straight to esignConsent and returns its result.
 */
package ai.rentafen.app

suspend fun submitConsent(engine: RentafenEngine, v: Boolean) = engine.esignConsent(v)
