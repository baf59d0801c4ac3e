package ai.rentafen.app.desktop

import ai.rentafen.app.FakeRentafenServer
import ai.rentafen.app.TripPane
import ai.rentafen.app.RentafenEngine
import net.seq1.kit.ui.ThemeMode

suspend fun emailChangeStepUp(
    engine: RentafenEngine,
    srv: FakeRentafenServer,
    shot: suspend (String, Long) -> Unit,
) {
    // Returns with no frame when no step-up is open.
    if (!engine.state.value.stepUpOpen) return
    shot("13h2-account-email-step-up", 1100)
    // The !! throws if the server has no emailed code, so the step-up cannot pass silently.
    val code = srv.emailedStepUpCode()!!
    engine.verifyStepUp(code)
}

/**
 * "Not for me": open an option's detail from the list, decline it with a reason,
 * and confirm it drops to the bottom and greys out (no longer the pick). We start
 * from a clean decline state, then undo it.
 */
suspend fun declineProofFrames(
    engine: RentafenEngine,
    srv: FakeRentafenServer,
    xlsId: String,
    wheel: (Int) -> Unit,
    shot: suspend (String) -> Unit,
    fail: (String) -> Unit,
) {
    // Cleared before loadOptions so the reloaded list carries no earlier declines.
    srv.declinedOptions.clear() // start from a clean decline state

    // Reload the (now-clean) option set, before picking.
    engine.selectPane(TripPane.OPTIONS); engine.loadOptions()
    shot("20f-journey-not-for-me-before")

    // Open the XLS+ option's detail sheet, then Not for me from the sheet.
    engine.openOptionDetail(xlsId)
    shot("20f2-journey-option-detail-not-for-me")
    engine.openDecline(xlsId)
    declineProofFramesThemed(shot, engine, "20g-journey-not-for-me-sheet")
    engine.pickDeclineReason("Price too high")
    declineProofFramesThemed(shot, engine, "20h-journey-not-for-me-reason")
    engine.confirmDecline()
    // The declined option greys out and moves last. Proved in the default palette AND under
    // Blue Light: the faded row must read as clearly declined in both.
    declineProofFramesThemed(shot, engine, "20i-journey-not-for-me-declined")
    // Scroll past the hero, to the option list, to prove the decline is shown.
    wheel(60)
    shot("20i2-journey-not-for-me-declined-list")
    engine.setTheme(ThemeMode.BLUE)
    shot("20i3-journey-not-for-me-declined-list-blue-light")
    // Frames after this point are taken under NIGHT, not Blue Light.
    engine.setTheme(ThemeMode.NIGHT)
    wheel(-80) // back to the top for the Undo

    // The declined option must be last, carry the chosen reason, and no longer be the pick.
    val after = engine.state.value.tripOptions?.options ?: emptyList()
    // lastOrNull makes an empty option list fail the check instead of throwing, and after.last()
    // is only reached once lastOrNull matched.
    val greyedLast = after.lastOrNull()?.id == xlsId && after.last().declined?.reason == "Price too high" &&
        engine.state.value.tripOptions?.pick?.id != xlsId
    if (!greyedLast)
        fail("not for me: expected the XLS+ greyed last and not our pick, " +
            "saw ${after.map { "${it.id.takeLast(1)}:${it.declined?.reason}" }}")

    // Undo: the XLS+ is back first in the list.
    engine.undoDecline(xlsId)
    shot("20j-journey-not-for-me-undone")

    val topId = engine.state.value.tripOptions?.options?.firstOrNull()?.id
    if (topId != xlsId) fail("not for me: Undo did not put the XLS+ back first")
    // Exactly one decline + one undo reached the server.
    if (srv.declineCalls != 1 || srv.undoDeclineCalls != 1 || srv.declinedOptions.isNotEmpty())
        fail("not for me: expected one decline and one undo, saw ${srv.declineCalls}/${srv.undoDeclineCalls}")
}
