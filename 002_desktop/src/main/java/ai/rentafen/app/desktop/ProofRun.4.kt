package ai.rentafen.app.desktop

import net.seq1.kit.desktop.E2eHarness

fun tripPhotoChecks(
    perFrame: Map<String, Map<String, List<Int>>>,
    fail: (String) -> Unit,
) {
    for (p in listOf("18e", "18i")) {
        for (suffix in listOf("", "-day", "-blue-light")) {
            val n = "$p-trip-photos$suffix"
            val v = perFrame[n]
            if (v == null) {
                fail("no frame $n")
                continue
            }
            val band = v["route-band"]
            val photo = v["route-band-photo"]
            if (band == null || photo == null) {
                fail("no route band photo in $n: band=$band photo=$photo")
                continue
            }
            if (photo != band) {
                fail("the route band photo is not the band's background in $n: $photo vs band $band")
            }
            // Trip pills that were laid out with a non-empty photo box.
            val pills = v.filterKeys { it.startsWith("trip-pill-photo-") }
                .filterValues { it[2] > 0 && it[3] > 0 }
            if (pills.size < 2) fail("fewer than two trip pills wear a photo in $n: ${pills.keys}")
            // Every pill must sit vertically inside the trip switcher row.
            val row = v["trip-switcher"]
            // Without a switcher row, pill placement goes unchecked.
            if (row != null) {
                pills.forEach { (k, b) ->
                    if (b[1] < row[1] || b[1] + b[3] > row[1] + row[3]) {
                        fail("$k is outside the trip row in $n: $b vs $row")
                    }
                }
            }
        }
    }
}

fun checkClientCallFrames(
    perFrame: Map<String, Map<String, List<Int>>>,
    callFrames: List<String>,
    moved: MutableList<String>,
    h: E2eHarness,
) {
    if (callFrames.isEmpty()) h.fail("the in-app call frames were never shot")
    // One dock, one bar, one sheet: those keys must not move between the frames
    // that carry them.
    for (tag in listOf("dock-slot", "bar", "sheet", "messages-thread", "message-notice",
        "call-strip", "call-sheet-card")) {
        val seen = perFrame.filterKeys { it in callFrames && tag in perFrame[it]!! }
            .mapValues { it.value[tag]!! }
        // Only frames that carry the tag are compared, so a tag missing from a frame never counts
        // as a move. More than one distinct box is recorded, not failed.
        if (seen.values.toSet().size > 1) {
            moved += "call $tag ${seen.entries.joinToString { "${it.key}=${it.value}" }}"
        }
    }
    // The strip sits where the dock sits: one slot, one bottom.
    val dockBox = perFrame["23a-journey-call-offer-card"]?.get("dock")
    for (n in listOf(
        "23b-journey-call-finding",
        "23c-journey-call-in-call",
        "23d-journey-call-muted",
    )) {
        val strip = perFrame[n]?.get("call-strip")
        if (strip == null) h.fail("the call strip was not laid out in $n")
        else if (strip != dockBox) h.fail("the call strip $strip is not the dock's box $dockBox in $n")
    }
    // Each call sheet frame must lay out the call sheet card.
    for (n in listOf(
        "23f-journey-call-nobody-free-sheet",
        "23h-journey-call-book-sheet",
    )) {
        if (perFrame[n]?.containsKey("call-sheet-card") != true)
            h.fail("the call sheet was not laid out in $n")
    }
    // A missing card counts as height 0. Width and height are kept so the log compares sizes and
    // ignores position.
    val offer = perFrame.filterKeys {
        it in callFrames &&
            (perFrame[it]!!["thread-call-offer-card"]?.get(3) ?: 0) > 0
    }.mapValues { it.value["thread-call-offer-card"]!!.subList(2, 4) }
    if (offer.isEmpty()) h.fail("the call offer card was never laid out")
    h.log(
        "in-app call: ${callFrames.size} frames, strip = dock $dockBox, offer card sizes " +
            "${offer.values.toSet()}",
    )
}
