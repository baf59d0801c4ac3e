package ai.rentafen.app.desktop

import ai.rentafen.app.AgentItem
import ai.rentafen.app.CallSlot
import ai.rentafen.app.ClientCallState
import ai.rentafen.app.FakeDeskPhone
import ai.rentafen.app.FakeRentafenServer
import ai.rentafen.app.RentafenEngine

// The client-call journey frames, from the offer card to the hang-up and the call-back answer.
// Uses the helpers:
// private suspend fun clientCallProofFramesThemed(names: List<String>, shot: suspend (String) -> Unit, engine: RentafenEngine, name: String)
// private suspend fun clientCallProofFramesUntil(ok: () -> Boolean)
suspend fun clientCallProofFrames(
    engine: RentafenEngine, srv: FakeRentafenServer, wheel: (Int) -> Unit,
    shot: suspend (String) -> Unit,
): List<String> {
    // Frame names in the order they were shot; this list is returned.
    val names = mutableListOf<String>()
    val phone = FakeDeskPhone()
    engine.attachClientPhone(phone)
    srv.callFree = true
    // Clearing the server call state makes this run start with no call in progress. It is cleared
    // again before each later call.
    srv.callState = null
    // The answer is held so the call stays in Finding long enough for the 23b frame. Setting it
    // false at 23c lets the call go through.
    srv.callAnswerHeld = true
    engine.closeStepUp()
    engine.closeAccountSheet()
    engine.openAgent()
    engine.loadMessages()
    // 23a — the client asks to talk; the agent answers with a call offer card.
    engine.send("Could I speak to someone about the return? It might be easier to talk it through.")
    wheel(60)
    clientCallProofFramesThemed(names, shot, engine, "23a-journey-call-offer-card")
    // The card is read from the last agent item, so the reply to the send above must be last in
    // the thread. If no call_offer card is there, the run stops with an error.
    val card = (engine.state.value.agent.lastOrNull() as? AgentItem.Reply)
        ?.cards?.firstOrNull { it.kind == "call_offer" }?.data
        ?: error("no call_offer card in the thread")
    // 23b — Call now: the find screen, while the answer is held.
    engine.callCardTap("call_now", card)
    clientCallProofFramesUntil { engine.clientCall.state.value is ClientCallState.Finding }
    clientCallProofFramesThemed(names, shot, engine, "23b-journey-call-finding")
    // 23c — the answer comes through: in call.
    srv.callAnswerHeld = false
    clientCallProofFramesUntil { engine.clientCall.state.value is ClientCallState.InCall }
    clientCallProofFramesThemed(names, shot, engine, "23c-journey-call-in-call")
    // 23d — muted.
    engine.clientCall.mute = true
    shot("23d-journey-call-muted"); names += "23d-journey-call-muted"
    // Unmuting here keeps the muted state out of every later frame.
    engine.clientCall.mute = false
    // 23e — hang up: the ended line.
    engine.clientCall.hangUp()
    clientCallProofFramesUntil { engine.clientCall.state.value is ClientCallState.Ended }
    clientCallProofFramesThemed(names, shot, engine, "23e-journey-call-ended-line")
    engine.clientCall.dismiss()
    // 23f — nobody free: the sheet.
    srv.callFree = false
    srv.callState = null
    // Starting straight from the card's slots while nobody is free gives the 23f sheet without a
    // new offer.
    engine.clientCall.start(srv.tripId, CallSlot.list(card))
    clientCallProofFramesThemed(names, shot, engine, "23f-journey-call-nobody-free-sheet")
    engine.clientCall.dismiss()
    // 23g — the book-only offer.
    engine.send("Can we talk it through later today?")
    wheel(60)
    clientCallProofFramesThemed(names, shot, engine, "23g-journey-call-offer-book-only")
    val bookOnly = (engine.state.value.agent.lastOrNull() as? AgentItem.Reply)
        ?.cards?.firstOrNull { it.kind == "call_offer" }?.data
        ?: error("no busy call_offer card")
    // 23h — Book: the book sheet.
    engine.callCardTap("book", bookOnly)
    clientCallProofFramesThemed(names, shot, engine, "23h-journey-call-book-sheet")
    engine.clientCall.dismiss()
    // 23r — call-back: a ring comes in.
    srv.callFree = true
    srv.callState = null
    srv.ringRef = "CB12CD34"; srv.ringJoined = false
    srv.callAnswerHeld = true
    engine.clientCall.checkRing()
    clientCallProofFramesUntil { engine.clientCall.state.value is ClientCallState.Ringing }
    clientCallProofFramesThemed(names, shot, engine, "23r-journey-call-back-ringing")
    // 23s — answer the ring: the find screen.
    engine.clientCall.answerRing()
    clientCallProofFramesUntil { engine.clientCall.state.value is ClientCallState.Finding }
    shot("23s-journey-call-back-answered"); names += "23s-journey-call-back-answered"
    // Hang up and wait until the call has left the strip.
    srv.callAnswerHeld = false
    engine.clientCall.hangUp()
    // Waiting until the call is off the strip lets dismiss and closeAgent act on a finished call.
    clientCallProofFramesUntil { !engine.clientCall.state.value.onStrip }
    engine.clientCall.dismiss()
    srv.callState = null
    engine.closeAgent()
    return names
}
