package ai.rentafen.app.desktop

import ai.rentafen.app.FakeRentafenServer
import ai.rentafen.app.TripPane
import ai.rentafen.app.RentafenEngine

/**
 * Captures a proof frame for each journey-change state, from no request through sent, with the
 * operator, answered and agreed, applied, refused and kept.
 */
suspend fun changeRequestProofFrames(engine: RentafenEngine, srv: FakeRentafenServer, shot: suspend (String) -> Unit) {
    // No change status, so the first frame has no request to show.
    srv.setChangeStatus(null)
    srv.setJourneyStage("booked")
    engine.selectPane(TripPane.DOCUMENTS); engine.refresh()
    shot("22a-journey-change-no-request")

    // The request sheet, empty, and filled in on the time it is for.
    engine.openEditTrip()
    changeRequestProofFramesThemed(shot, engine, "22b-journey-change-edit-sheet-request-button")
    engine.openChangeSheet(); engine.setChangeValue("11:00")
    changeRequestProofFramesThemed(shot, engine, "22c-journey-change-sheet-time")
    // The other two change kinds.
    engine.setChangeKind("passengers"); shot("22c2-journey-change-sheet-passengers")
    engine.setChangeKind("other"); shot("22c3-journey-change-sheet-something-else")
    // A time value that cannot be used is refused.
    engine.setChangeKind("time"); engine.setChangeValue("half ten"); engine.sendChangeRequest()
    shot("22c4-journey-change-sheet-refused-value")
    engine.setChangeValue("11:00"); engine.sendChangeRequest()
    changeRequestProofFramesThemed(shot, engine, "22d-journey-change-sent")

    // The operator has taken it on.
    srv.setChangeStatus("with_operator"); engine.loadChange()
    changeRequestProofFramesThemed(shot, engine, "22e-journey-change-with-operator")

    // An answer in hand: the yes, the yes at a higher price, and agreeing to it.
    srv.setChangeStatus("answered"); srv.setChangeCan(true); srv.setChangeDiff(0.0); engine.loadChange()
    changeRequestProofFramesThemed(shot, engine, "22f-journey-change-answered-yes")
    // Only the price difference changes here; the answered status and the yes from the line above
    // still hold.
    srv.setChangeDiff(1250.0); engine.loadChange()
    shot("22f2-journey-change-answered-yes-price-up")
    engine.changeAction("agree")
    changeRequestProofFramesThemed(shot, engine, "22g-journey-change-agreed")

    // The agreed change once it has been applied.
    srv.setChangeApplied(true); engine.loadChange(); shot("22g2-journey-change-applied")

    // The no, and a yes answered with keep.
    srv.setChangeStatus("answered"); srv.setChangeCan(false); srv.setChangeApplied(false); engine.loadChange()
    changeRequestProofFramesThemed(shot, engine, "22h-journey-change-answered-no")
    // Sets status, yes and a zero difference again after the refusal, so that keep answers a plain
    // yes.
    srv.setChangeStatus("answered"); srv.setChangeCan(true); srv.setChangeDiff(0.0); engine.loadChange()
    engine.changeAction("keep")
    shot("22i-journey-change-kept")
    // Clears the request afterwards, so whatever runs next starts from the same no-request state
    // this function assumes at its start.
    srv.setChangeStatus(null); engine.loadChange()
}
