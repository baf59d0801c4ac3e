/*
 * Immutable value pairing an action key and its label with a flag marking it primary.
 */
package ai.rentafen.app

data class ChangeAction(val key: String, val label: String, val primary: Boolean)
