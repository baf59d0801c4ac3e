package ai.rentafen.app

/** How an option is previewed: its label, optional sub-line, whether it is a pick, and label/value lines. */
data class OptionDetailView(
    val id: String,
    val label: String,
    val sub: String?,
    val pick: Boolean,
    val lines: List<Pair<String, String>>,
)
