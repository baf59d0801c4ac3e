package ai.rentafen.app

/** A line of assistant text: a paragraph, a list item or a blank line. */
private sealed interface Line {
    data class Para(val t: String) : Line
    data class Item(val t: String) : Line
    /**
     * Carries no text, so every blank line is the same object.
     */
    data object Blank : Line
}
