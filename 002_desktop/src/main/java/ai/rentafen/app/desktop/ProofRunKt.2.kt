package ai.rentafen.app.desktop

fun declineBoxes(perFrame: Map<String, Map<String, List<Int>>>, fail: (String) -> Unit, moved: (String) -> Unit) {
    // The not for me sheet must be laid out in every one of these frames and
    // land on the same box every time.
    val sheets = listOf(
        "20g-journey-not-for-me-sheet",
        "20g-journey-not-for-me-sheet-day",
        "20g-journey-not-for-me-sheet-blue-light",
        "20h-journey-not-for-me-reason",
    ).map { id -> id to perFrame[id]?.get("decline-sheet-card") }
    when {
        // This is checked first because when stops at the first match, so a missing frame is
        // reported only through fail and never also as moved.
        sheets.any { it.second == null } ->
            fail("the not for me sheet was never laid out: $sheets")
        // Lists compare by content, so frames with equal boxes collapse into one set entry, and a
        // second entry means the box moved.
        sheets.map { it.second }.toSet().size > 1 ->
            moved("decline-sheet-card ${sheets.joinToString { "${it.first}=${it.second}" }}")
    }
    // The option list opens with the same lead box in each of these frames.
    val panes = listOf(
        "20f-journey-not-for-me-before",
        "20i-journey-not-for-me-declined",
        "20j-journey-not-for-me-undone",
    ).map { id -> id to perFrame[id]?.get("options-lead") }
    when {
        panes.any { it.second == null } ->
            fail("the options lead box was not laid out in every not-for-me frame: $panes")
        panes.map { it.second }.toSet().size > 1 ->
            moved("options-lead ${panes.joinToString { "${it.first}=${it.second}" }}")
    }
}
