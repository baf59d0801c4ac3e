/*
 * Fixed set of four tabs; declaration order sets each ordinal.
 */
package ai.rentafen.app

enum class Tab { TRIPS, WALLET, ACCOUNT, DESK }
