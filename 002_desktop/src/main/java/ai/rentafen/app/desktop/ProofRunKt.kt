package ai.rentafen.app.desktop

import ai.rentafen.app.FakeRentafenServer
import ai.rentafen.app.TripPane
import ai.rentafen.app.RentafenEngine

// Frame names collected from the client-call proof run.
val clientCallFrameNames: MutableList<String> = ArrayList<String>()

/**
 * Drives one scripted ask-the-operator journey and captures a named frame at each stage; callers
 * must pass an option id that openOptionDetail accepts.
 */
suspend fun u10ProofFrames(engine: RentafenEngine, srv: FakeRentafenServer, xlsId: String, wheel: (Int) -> Unit, shot: suspend (String) -> Unit) {
    // Start from a clean operator state.
    srv.operatorQuestions.clear()
    srv.operatorHold = false
    engine.selectPane(TripPane.OPTIONS)
    engine.refresh()
    engine.openOptionDetail(xlsId)
    u10ProofFramesThemed(shot, engine, "22a-journey-option-detail-no-operator-line")
    engine.startAskOperator(xlsId)
    u10ProofFramesThemed(shot, engine, "22b-journey-ask-operator-armed")
    engine.send("How many seats does it have?")
    wheel(60)
    u10ProofFramesThemed(shot, engine, "22b2-journey-ask-about-answered-by-rentafen")
    wheel(-80)
    engine.send("Is there room for two golf bags and a pushchair?")
    wheel(60)
    u10ProofFramesThemed(shot, engine, "22c-journey-operator-question-asked")
    wheel(-80)
    // The answer only shows after refresh and reloading the agent messages.
    srv.operatorAnswers("Yes, the hold takes up to six standard bags and a folded pushchair.")
    engine.refresh()
    engine.openAgent()
    engine.loadMessages()
    wheel(60)
    u10ProofFramesThemed(shot, engine, "22d-journey-operator-answered")
    wheel(-80)
    engine.closeAgent()
    engine.selectPane(TripPane.OPTIONS)
    engine.openOptionDetail(xlsId)
    u10ProofFramesThemed(shot, engine, "22e-journey-option-detail-after-answer")
    engine.closeOptionDetail()
    // The operator is put on hold for the next question.
    srv.operatorHold = true
    engine.refresh()
    engine.openOptionDetail(xlsId)
    engine.startAskOperator(xlsId)
    engine.send("Can our dog come in the cabin?")
    wheel(60)
    shot("22f-journey-ask-operator-held")
    wheel(-80)
    engine.closeAgent()
    // Reset hold and questions so the client-call run starts clean.
    srv.operatorHold = false
    srv.operatorQuestions.clear()
    engine.refresh()
    engine.selectPane(TripPane.DOCUMENTS)
    // Appends without clearing, so repeated runs accumulate names.
    clientCallFrameNames.addAll(clientCallProofFrames(engine, srv, wheel, shot))
    engine.refresh()
    engine.selectPane(TripPane.DOCUMENTS)
}
