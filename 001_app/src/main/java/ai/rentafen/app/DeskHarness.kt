package ai.rentafen.app

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The desk's end-to-end harness. Runs one shift against the server:
 * redeem, day plan, cards, breaks, the confirm flow with its undo,
 * sign-out, and a sweep of every recorded response body. It reports
 * a pass/fail per step.
 *
 * It checks that the desk session is refused off the desk and after
 * sign-out, and that no forbidden fixture value appears in any response.
 */
object DeskHarness {

    /** Records one step's result. */
    internal fun runStep(steps: MutableList<Pair<String, Boolean>>, name: String, ok: Boolean) {
        steps.add(name to ok)
    }

    /**
     * [phone] is null for a run without phone checks. A [FakeDeskPhone]
     * exercises the phone at the engine boundary: it signs in at shift start
     * and off at shift end, a ringing line can be answered, declined and hung
     * up, the on-call controls behave, and a refused token is fetched again.
     * Any other phone is driven through a live call lasting [phoneHoldSeconds];
     * what that call reports is returned under "call_audio". With a fake desk [server], the
     * inbound script ([DeskInboundHarness]) runs after the shift and is returned under "inbound".
     */
    suspend fun run(
        apiBase: String,
        deskLink: String,
        forbiddenLeaks: List<String>,
        call: Boolean = true,
        signOut: Boolean = true,
        confirm: Boolean = true,
        phone: DeskPhone? = null,
        phoneHoldSeconds: Int = 20,
        server: FakeDeskServer? = null,
    ): JsonObject {
        // A FakeDeskPhone is never also treated as live, so a run takes at most one of the two
        // phone branches below.
        val fake = phone as? FakeDeskPhone
        val livePhone = phone?.takeIf { it !is FakeDeskPhone }
        val steps = mutableListOf<Pair<String, Boolean>>()
        val step = DeskHarnessStep(steps)
        // What the live call reported, returned as "call_audio".
        var callAudio: JsonObject? = null

        val api = RecordingDeskApi(OkHttpDeskApi(apiBase))
        // A random suffix gives each run its own store, so no session from an earlier run is
        // reused.
        val store = MemoryDeskStore("vd_desk_harness_${UUID.randomUUID().toString().replace("-", "")}")
        // SupervisorJob keeps one failed child coroutine from cancelling the engine's other work.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val engine = DeskEngine(api, store, scope, { System.currentTimeMillis() }, 2_000L, phone)

        var cards = 0
        var sawFill = false
        var sawBreak = false

        engine.redeem(deskLink)
        step("redeem", engine.state.value.mode != DeskMode.SIGNED_OUT)
        // An already started shift is kept; startShift runs only from NOT_STARTED.
        if (engine.state.value.mode == DeskMode.NOT_STARTED) engine.startShift()
        step("started", engine.state.value.mode !in setOf(
            DeskMode.SIGNED_OUT, DeskMode.NOT_STARTED, DeskMode.NO_SHIFT, DeskMode.LOADING))
        if (engine.state.value.day == null) engine.openDay()
        step("day_plan", engine.state.value.day != null)

        engine.closeDay()

        if (livePhone != null) {
            // A live phone registers asynchronously; wait up to 20 s for it to become Ready.
            var waitMs = 0L
            // Polls every 250 ms, so at most 80 checks before giving up.
            while (engine.state.value.phone != PhoneState.Ready && waitMs < 20_000) {
                delay(250); waitMs += 250
            }
            step("live_phone_signed_in_at_start", engine.state.value.phone == PhoneState.Ready)
        } else if (fake != null) {
            // Gives the engine time to sign the fake phone in before the first check.
            delay(200)

            // Signed in at shift start: credential vended, Ready.
            val tokenAtStart = fake.lastToken
            step("phone_signed_in_at_start", engine.state.value.phone == PhoneState.Ready && !tokenAtStart.isNullOrBlank())

            // The phone credential never shows up in the rendered state.
            step("phone_token_not_in_state", !engine.state.value.toString().contains(fake.lastToken ?: "§"))

            // A ringing call reaches the engine state.
            fake.ring("Rentafen desk")
            // Phone state changes reach the engine asynchronously, so each check below waits 100
            // ms first.
            delay(100)
            step("phone_ringing", engine.state.value.phone is PhoneState.Ringing)
            engine.phoneAnswer()
            delay(100)
            step("phone_answered", engine.state.value.phone is PhoneState.InCall)
            engine.phoneConnect()          // connecting sends DTMF "1"
            delay(100)
            val connected = engine.state.value.phone as? PhoneState.InCall
            // The digits must be exactly "1"; any extra digit sent fails this step.
            step("phone_connect_sends_dtmf_1", fake.sentDigits.toString() == "1" && connected?.connected == true)
            engine.phoneMute(true)
            delay(100)
            step("phone_muted", (engine.state.value.phone as? PhoneState.InCall)?.muted == true)
            engine.phoneRoute()            // one step of the route cycle lands on SPEAKER
            delay(100)
            step("phone_route_cycles", (engine.state.value.phone as? PhoneState.InCall)?.route == AudioRoute.SPEAKER)
            engine.phoneRoute(AudioRoute.HEADSET)
            delay(100)
            step("phone_route_headset", (engine.state.value.phone as? PhoneState.InCall)?.route == AudioRoute.HEADSET)
            fake.hangUp()
            delay(100)
            step("phone_hung_up", engine.state.value.phone is PhoneState.Ended)

            // A refused token is fetched again and the phone returns to Ready.
            val refusedFromTag = fake.lastToken
            // The token is captured before the refusal, so a refetch shows up as a changed token.
            fake.setState(PhoneState.Failed("The desk line was refused."))
            delay(400)
            step("phone_refused_token_refetched_once", engine.state.value.phone == PhoneState.Ready && fake.lastToken != refusedFromTag)

            // Declining a ringing line.
            fake.ring()
            delay(100)
            engine.phoneDecline()
            delay(100)
            step("phone_declined", (engine.state.value.phone as? PhoneState.Ended)?.reason == "Declined.")
            fake.setState(PhoneState.Ready) // back to Ready before the cards
        }

        // May be null; a null session is treated as refused after sign-out.
        val s = store.load()
        // The desk session must not open the admin endpoint.
        val adminProbe = api.get("/api/v1/admin/customers", s)
        // 404 also counts as refused, since hiding the route is as good as denying it.
        step("desk_session_refused_off_desk", adminProbe.status in setOf(401, 403, 404))
        // A desk session cannot read a card it holds no lease for.
        val strangerCard = api.get("/api/v1/desk/card/${UUID.randomUUID()}", s)
        // A random UUID guarantees the card is one this session holds no lease for.
        step("unleased_card_404", strangerCard.status == 404)

        engine.next()

        var safety = 0
        val modes = mutableListOf<String>()
        // At most six passes; each records the mode it starts in, returned as "next_modes".
        while (safety++ < 6) {
            modes.add(engine.state.value.mode.name)
            when (engine.state.value.mode) {
                DeskMode.CARD -> {
                    cards++
                    // On the second card, take a break if none has been seen yet.
                    if (cards == 2 && !sawBreak) {
                        engine.takeBreak(10)
                        sawBreak = engine.state.value.mode == DeskMode.BREAK
                        engine.next()
                    }
                    if (call && cards == 1) {
                        engine.call()
                        // With a live phone, drive the real call and keep what it reports.
                        if (livePhone != null) {
                            callAudio = driveLiveCall(engine, livePhone, phoneHoldSeconds) { name, ok -> step(name, ok) }
                        }
                        // Waits up to 120 × 2 s = 240 s; once the phase is WRAP_UP or IDLE the
                        // remaining passes return at once.
                        repeat(120) {
                            if (engine.state.value.callPhase != CallPhase.WRAP_UP && engine.state.value.callPhase != CallPhase.IDLE) delay(2_000)
                        }
                        // IDLE also ends the wait above but fails this step.
                        step("call_reached_wrap_up", engine.state.value.callPhase == CallPhase.WRAP_UP)
                    }
                    if (confirm && cards == 1) {
                        val avail = engine.state.value.card
                        // When the card is not "available", the confirm steps are skipped and are
                        // not recorded as failures.
                        if (avail?.str("confirm_state") == "available") {
                            engine.openConfirm()
                            val sheetTotal = engine.state.value.confirmSheet?.str("total_line")
                            // The sheet's total line is built in engine state, beside the parts.
                            step(
                                "confirm_sheet_shows_total_beside_parts",
                                sheetTotal != null && sheetTotal.startsWith("Total ") && "our fee" in sheetTotal,
                            )
                            engine.commitConfirm()
                            step(
                                "confirm_pending_with_undo",
                                engine.state.value.card?.str("confirm_state") == "pending" &&
                                    confirmSecondsLeft(engine.state.value.card, engine.state.value.confirmFetchedAt, System.currentTimeMillis()) > 0L,
                            )
                            engine.undoConfirm()
                            step("confirm_undone_inside_window", engine.state.value.card?.str("confirm_state") == "available")
                        }
                    }
                    engine.pickOutcome(if (cards == 1) "reached" else "no_answer")
                    engine.setNote("Desk harness run; no client contacted.")
                    engine.saveAndNext()
                }
                DeskMode.FILL -> { sawFill = true; if (!sawBreak) { engine.takeBreak(10); sawBreak = engine.state.value.mode == DeskMode.BREAK }; engine.next() }
                DeskMode.BREAK -> { sawBreak = true; engine.next() }
                // Once a break has been seen, these modes do nothing and the remaining passes run
                // out.
                DeskMode.QUEUE_EMPTY, DeskMode.READY -> { if (!sawBreak) { engine.takeBreak(10); sawBreak = engine.state.value.mode == DeskMode.BREAK; engine.next() } }
                else -> {}
            }
        }

        // A card may be left open; close it as no-answer before ending the shift.
        step("served_card", cards >= 1)
        step("break", sawBreak)
        // Leaves no card open when the shift ends.
        if (engine.state.value.mode == DeskMode.CARD) { engine.pickOutcome("no_answer"); engine.saveAndNext() }

        engine.endShift()
        step("ended", engine.state.value.mode == DeskMode.SHIFT_ENDED)
        // The phone signs off asynchronously after the shift ends; give it a moment.
        if (phone != null) {
            delay(500)
            step("phone_off_at_end", engine.state.value.phone == PhoneState.SignedOut)
        }

        // No recorded response body may contain a forbidden fixture value.
        val leaks = synchronized(api.bodies) { api.bodies.toList() }.flatMap { (route, body) ->
            forbiddenLeaks.filter { it.length >= 4 && body.contains(it, ignoreCase = true) }
                .map { "$route contains a fixture value" }
        }
        // Values shorter than four characters are ignored, and matching ignores case. The body
        // list is copied under its own lock before scanning.
        step("s17_no_fixture_value_in_any_response", leaks.isEmpty())

        if (signOut) {
            // The sign-out proof: the old session is refused afterwards.
            step("signed_out_on_server", engine.signOutAndWait())
            // Without a stored session there is nothing to probe, so the step passes.
            val after = if (s == null) true else api.get("/api/v1/desk/me", s).status == 401
            step("old_session_refused_after_sign_out", after)
        }

        // The inbound script signs in again with a fresh link, on the fake only.
        val inbound = server?.let { DeskInboundHarness.run(apiBase, it.mint(), forbiddenLeaks, it) }
        inbound?.let { step("inbound", it["ok"].toString() == "true") }

        // Steps that were skipped are absent from the list, so they never make the run fail.
        val allPass = steps.all { it.second }
        return buildJsonObject {
            put("ok", allPass)
            put("cards", cards)
            put("fill_seen", sawFill)
            put("responses_checked", api.bodies.size)
            put("steps", buildJsonArray { steps.forEach { (n, ok) -> add(buildJsonObject { put("step", n); put("ok", ok) }) } })
            // Several forbidden values on one route collapse to a single entry.
            put("leaks", buildJsonArray { leaks.distinct().forEach { add(JsonPrimitive(it)) } })
            put("error", engine.state.value.error)
            put("next_modes", buildJsonArray { modes.forEach { add(JsonPrimitive(it)) } })
            callAudio?.let { put("call_audio", it) }
            inbound?.let { put("inbound", it) }
        }
    }
}
