/*
 * A button's label and kind, plus optional action, method and platform strings.
 */
package ai.rentafen.app

data class SecureButton(val label: String, val action: String?, val kind: String, val method: String?, val platform: String?)
