package ai.rentafen.app.desktop

import ai.rentafen.app.AppState
import ai.rentafen.app.FakeRentafenServer
import ai.rentafen.app.TripPane
import ai.rentafen.app.RentafenEngine
import net.seq1.kit.ui.ThemeMode

/**
 * The compare-request journey: the table before a request, the request sheet
 * and Not yet, a confirmed request carried home, the table with the request
 * in place, a second request held, and the request withdrawn again. Each step
 * is shot in Night, Day and Blue Light where the journey asks for it, and
 * every broken rule is reported through [fail].
 */
suspend fun requestProofFrames(
    engine: RentafenEngine,
    srv: FakeRentafenServer,
    xlsId: String,
    wheel: (Int) -> Unit,
    shot: suspend (String) -> Unit,
    fail: (String) -> Unit,
) {
    // Set before refresh so the table opens with three columns, which leaves another column to try
    // for the second pick further down.
    srv.optionCount = 3
    engine.refresh()
    engine.openCompare()
    shot("20k-journey-compare-before-request")
    // Scroll to the end of the table.
    wheel(12)
    shot("20k4-journey-compare-table-end")
    // Scroll back before the theme sweep below.
    wheel(-40)
    engine.setTheme(ThemeMode.DAY)
    shot("20k2-journey-compare-before-request-day")
    engine.setTheme(ThemeMode.BLUE)
    shot("20k3-journey-compare-before-request-blue-light")
    // Back to Night for the request journey.
    engine.setTheme(ThemeMode.NIGHT)
    // The option ids of the compare table's columns.
    val cols = engine.state.value.compare?.columns?.map { it.optionId } ?: emptyList()
    if (xlsId !in cols) {
        fail("request proof: the compare table has no column for $xlsId: $cols")
        // Stop here, since every later step picks xlsId and would only add follow-on failures.
        return
    }
    // The request sheet opens over the table, so Not yet goes back to it.
    engine.chooseOption(xlsId)
    shot("20l-journey-compare-request-sheet")
    if (!engine.state.value.compareOpen) fail("the request sheet must open over the table (Not yet goes back to it)")
    // The request sheet in Day and Blue Light.
    engine.setTheme(ThemeMode.DAY)
    shot("20l2-journey-compare-request-sheet-day")
    engine.setTheme(ThemeMode.BLUE)
    shot("20l3-journey-compare-request-sheet-blue-light")
    // Back to Night before Not yet, so that frame matches the Night journey.
    engine.setTheme(ThemeMode.NIGHT)
    engine.closeChoose()
    shot("20l4-journey-compare-not-yet")
    if (!engine.state.value.compareOpen) fail("Not yet must leave the client on the table")
    engine.chooseOption(xlsId)
    engine.confirmChoice()
    // A confirmed request leaves Compare for the trip, on the Options pane.
    shot("20m-journey-home-requested")
    // One snapshot, so all three checks read the same state.
    val s = engine.state.value
    if (s.compareOpen) fail("a sent request must leave Compare for the trip")
    if (s.requestedId != xlsId) fail("the requested option is ${s.requestedId}, expected $xlsId")
    if (s.pane != TripPane.OPTIONS) fail("after a request the Options pane is in view, saw ${s.pane}")
    engine.setTheme(ThemeMode.DAY)
    shot("20m2-journey-home-requested-day")
    engine.setTheme(ThemeMode.BLUE)
    shot("20m3-journey-home-requested-blue-light")
    engine.setTheme(ThemeMode.NIGHT)
    // Back to the table with the request in place.
    engine.openCompare()
    shot("20n-journey-compare-requested")
    // Scroll to the table's end again.
    wheel(12)
    shot("20n5-journey-compare-requested-table-end")
    // Scrolls back further than the twelve steps forward, so the themed shots below start from the
    // top of the table.
    wheel(-40)
    engine.setTheme(ThemeMode.DAY)
    shot("20n2-journey-compare-requested-day")
    engine.setTheme(ThemeMode.BLUE)
    shot("20n3-journey-compare-requested-blue-light")
    engine.setTheme(ThemeMode.NIGHT)
    // A second pick while a request stands must neither open a sheet nor
    // reach the server.
    val before = srv.selectCalls
    // Taken before the attempt, so any server call it makes shows up in the count.
    val other = cols.firstOrNull { it != xlsId }
    // With only one column there is no second pick, and the checks below pass without testing
    // anything.
    if (other != null) engine.chooseOption(other)
    if (engine.state.value.choose != null) fail("a second request opened a sheet")
    if (srv.selectCalls != before) fail("a second request reached app_select_option")
    // The requested option must survive the attempt.
    if (engine.state.value.requestedId != xlsId) {
        fail("a second request moved the client's pick to ${engine.state.value.requestedId}")
    }
    shot("20n4-journey-compare-second-request-held")
    // Compare is closed first, so the withdrawal happens from the trip and its frame shows home.
    engine.closeCompare()
    // Withdrawing the request must clear it on both the client and the server.
    engine.undoChoice()
    shot("20o-journey-home-request-withdrawn")
    if (engine.state.value.requestedId != null || srv.chosenState != null) {
        fail(
            "Change aircraft inside the window must clear the request " +
                "(requested=${engine.state.value.requestedId}, server=${srv.chosenState})"
        )
    }
}
