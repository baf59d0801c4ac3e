/*
 * A piece of text tagged as plain, bold or link.
 */
package ai.rentafen.app

data class Run(val kind: Kind, val text: String) {
    enum class Kind { TEXT, BOLD, LINK }
}
