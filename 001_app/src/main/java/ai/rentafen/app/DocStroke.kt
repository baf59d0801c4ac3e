package ai.rentafen.app

/** One SVG-path stroke drawn over a document. */
data class DocStroke(val d: String, val alpha: Float = 1f, val dashed: Boolean = false, val filled: Boolean = false)
