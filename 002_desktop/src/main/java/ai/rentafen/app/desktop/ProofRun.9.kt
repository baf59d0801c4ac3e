package ai.rentafen.app.desktop

// Fails when a change-flow box is laid out in fewer than two frames, and reports it as moved when its box differs between frames.
fun changeBoxes(perFrame: Map<String, Map<String, List<Int>>>, fail: (String) -> Unit, moved: (String) -> Unit) {
    val frames = perFrame.keys.filter { it.startsWith("22") && it.contains("-journey-change-") }
    listOf(
        "stage-card" to { _: String -> true }, "change-sheet-card" to { _: String -> true },
        "change-body" to { _: String -> true }, "change-steps" to { _: String -> true }
    ).forEach { (tag, pick) ->
        val seen = frames.filter(pick).mapNotNull { n -> perFrame[n]?.get(tag)?.let { n to it } }.toMap()
        // Lists compare by value, so identical boxes collapse into one set entry.
        val distinct = seen.values.toSet()
        // fail does not return, so moved may still fire for this tag.
        if (seen.size < 2) fail("change proof: $tag was laid out in ${seen.size} frame(s): ${seen.keys}")
        if (distinct.size > 1) moved("change $tag " + seen.entries.joinToString { "${it.key} ${it.value}" })
    }
}
