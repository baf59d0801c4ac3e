/*
 * Immutable panel data; foot, footLink and stepMeta are nullable, the rest required.
 */
package ai.rentafen.app

data class SecurePanel(
    val state: String,
    val eyebrow: String,
    val lines: List<String>,
    val buttons: List<SecureButton>,
    val foot: String?,
    val footLink: SecureFootLink?,
    val stepMeta: String?
)
