/*
 * A footer link's lead text, link text and action string.
 */
package ai.rentafen.app

data class SecureFootLink(val lead: String, val text: String, val action: String)
