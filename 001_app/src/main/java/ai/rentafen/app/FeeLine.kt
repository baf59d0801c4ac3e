/*
 * Holds one fee row's display wording; emphasis and due text are optional, and due text defaults
 * to null.
 */
package ai.rentafen.app

data class FeeLine(
    val key: String,
    val label: String,
    val text: String,
    val emphasis: String?,
    val dueText: String? = null,
)
