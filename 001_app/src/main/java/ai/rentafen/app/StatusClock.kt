/*
 * Holds a status line plus an optional atExpiry string.
 */
package ai.rentafen.app

data class StatusClock(val line: String, val atExpiry: String?)
