/*
 * Pairs a session token with the device it belongs to.
 */
package ai.rentafen.app

data class Session(val token: String, val device: String)
