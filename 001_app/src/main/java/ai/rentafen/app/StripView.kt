/*
 * Immutable holder for a strip's title, note, stub and canAdd flag.
 */
package ai.rentafen.app

data class StripView(val title: String, val note: String, val stub: String, val canAdd: Boolean)
