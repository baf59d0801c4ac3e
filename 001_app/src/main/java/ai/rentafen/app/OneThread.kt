package ai.rentafen.app

// Whether a stored message belongs to your own side of the conversation.
// Operator questions never do and your own messages always do; broker
// messages, operator lines and flight updates don't. Anything else does.
fun TripMessage.isOwnTurn(): Boolean = when {
    // Checked before `mine`, so an operator question stays off your side even if it is flagged as
    // yours.
    kind == "operator_question" -> false
    mine -> true
    broker -> false
    from == "operator" || flightUpdate -> false
    else -> true
}

// Read the trip as one single conversation. `storedAll` is what's saved;
// `live` is the turns of the agent showing right now.
//
//   - Nothing stored — only the live turns.
//   - A cut is known and live turns are showing — the stored messages in the
//     cut come first, then the live turns, then the stored messages after the
//     cut that aren't your own turns.
//   - Otherwise — everything stored, followed by the live turns.
fun oneThread(
    storedAll: List<TripMessage>?,
    cut: Set<String>?,
    live: List<AgentItem>,
): List<ThreadRow> {
    // Each live row carries its index in `live`.
    val liveRows = live.mapIndexed { i, item -> ThreadRow.Live(i, item) as ThreadRow }
    // Hide stored operator questions whose words (after the "name: " prefix)
    // match something you already said, either live or stored.
    val said = (live.filterIsInstance<AgentItem.User>().map { it.text } +
            (storedAll ?: emptyList()).filter { it.mine && it.kind != "operator_question" }.map { it.text })
        .map(::sameWords).toSet()
    // substringAfter gives the whole text when there is no ": ", so an unprefixed question is
    // compared as is; "Ann: Is it late? " matches "is it late".
    val stored = storedAll?.filterNot { msg ->
        msg.kind == "operator_question" && said.contains(sameWords(msg.text.substringAfter(": ")))
    }
    return when {
        stored == null -> liveRows
        // With a cut but no live turns, this falls through and every stored message is shown.
        cut != null && live.isNotEmpty() -> {
            val before = stored.filter { it.id in cut }.map { ThreadRow.Stored(it) }
            // Within each part, stored messages keep their saved order.
            val since = stored.filter { it.id !in cut && !it.isOwnTurn() }.map { ThreadRow.Stored(it) }
            before + liveRows + since
        }
        else -> stored.map { ThreadRow.Stored(it) } + liveRows
    }
}

// Normalises text for comparison: lowercase, whitespace collapsed to single
// spaces, trailing '?', '.' and spaces removed.
fun sameWords(s: String): String = s.lowercase().split(' ', '\n', '\t')
    .filter { it.isNotEmpty() }.joinToString(" ").trimEnd('?', '.', ' ')

// The trip the thread belongs to: the home trip, unless there's no trip or a
// new one is being started.
fun threadTripOf(st: AppState): String? =
    if (st.noTrip || st.newTrip) null else st.homeTrip?.id

// The thread is shown when the sheet is open or the three-column layout is in
// use, and there is a trip for it.
fun threadShownIn(st: AppState): Boolean =
    (st.sheetOpen || st.layout == WideLayout.THREE) && threadTripOf(st) != null
