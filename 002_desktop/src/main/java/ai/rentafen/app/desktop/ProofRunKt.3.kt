@file:JvmName("ProofRunKt")

package ai.rentafen.app.desktop

import ai.rentafen.app.FakeRentafenServer
import ai.rentafen.app.TripPane
import ai.rentafen.app.RentafenEngine
import net.seq1.kit.ui.ThemeMode

// The choose-sheet proof: walks the engine through choosing, refusing, checking and undoing an
// option, takes a screenshot at each step, then hands over to the request and decline proofs.
suspend fun chooseProofFrames(
    engine: RentafenEngine,
    srv: FakeRentafenServer,
    xlsId: String,
    wheel: (Int) -> Unit,
    shot: suspend (String) -> Unit,
    fail: (String) -> Unit,
) {
    // Open the sheet for the offered option and frame it in each theme.
    engine.selectPane(TripPane.OPTIONS)
    engine.chooseOption(xlsId)
    shot("20a-journey-choose-sheet")
    engine.setTheme(ThemeMode.DAY)
    shot("20a2-journey-choose-sheet-day")
    engine.setTheme(ThemeMode.BLUE)
    shot("20a3-journey-choose-sheet-blue-light")
    // Restore the night theme before moving on, so every later frame is taken in night mode like
    // the first one.
    engine.setTheme(ThemeMode.NIGHT)
    engine.closeChoose()
    // The refused press: the server answers the choice with a refusal reason.
    srv.chooseRefusal = "Your trip is being handled by the team directly, so choosing here is paused. They will be in touch."
    engine.chooseOption(xlsId)
    shot("20b-journey-choose-refused")
    engine.closeChoose()
    // Clear the refusal so the next choice goes through; otherwise the commit check below would
    // fail.
    srv.chooseRefusal = null
    // Start from the documents pane, then choose, confirm and undo the same option.
    engine.selectPane(TripPane.DOCUMENTS)
    shot("20c-journey-choose-before")
    engine.selectPane(TripPane.OPTIONS)
    engine.chooseOption(xlsId)
    engine.confirmChoice()
    shot("20d-journey-choose-checking")
    engine.setTheme(ThemeMode.DAY)
    shot("20d2-journey-choose-checking-day")
    engine.setTheme(ThemeMode.BLUE)
    shot("20d3-journey-choose-checking-blue-light")
    engine.setTheme(ThemeMode.NIGHT)
    engine.undoChoice()
    shot("20e-journey-choose-undone")
    // Across this whole proof, exactly one commit and one undo are expected, and the undo must
    // leave no chosen state.
    if (srv.selectCalls != 1 || srv.undoCalls != 1 || srv.chosenState != null) {
        val f = "choose proof: expected one commit and one undo, saw select=" + srv.selectCalls + " undo=" + srv.undoCalls + " state=" + srv.chosenState
        fail(f)
    }
    // Hand over to the request proof, then the decline proof.
    requestProofFrames(engine, srv, xlsId, wheel, shot, fail)
    declineProofFrames(engine, srv, xlsId, wheel, { shot(it) }, { fail(it) })
}
