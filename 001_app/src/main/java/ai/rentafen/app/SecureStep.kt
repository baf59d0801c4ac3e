/*
 * Immutable step record whose five fields are all non-null strings.
 */
package ai.rentafen.app

data class SecureStep(
    val key: String, val label: String, val sub: String,
    val state: String, val meta: String
)
