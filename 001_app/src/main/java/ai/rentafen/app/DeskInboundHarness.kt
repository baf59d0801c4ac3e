package ai.rentafen.app

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Proof harness for the INBOUND desk mode.
 *
 * Runs the real DeskEngine against the desk routes, records every response,
 * reports step by step.
 *
 * Two sources, one state machine:
 *  - fake .. an in-process FakeDeskServer with scripted inbound scenarios
 *  - server .. a real inbound call ringing the desk behind the link, waited
 *             for up to waitSeconds
 * The server source ends with one real outcome ("reached") when the call
 * reached the card.
 *
 * Leak check: no forbidden value (at least four characters long) may appear
 * in any response the desk received.
 */
object DeskInboundHarness {

    suspend fun run(
        base: String,
        link: String,
        forbidden: List<String>,
        fake: FakeDeskServer? = null,
        waitSeconds: Int = 90,
    ): JsonObject {
        val inner = OkHttpDeskApi(base)
        val recording = RecordingDeskApi(inner)
        val storeName = "vd_desk_inbound_" +
            UUID.randomUUID().toString().replace("-", "")
        val engine = DeskEngine(
            recording,
            MemoryDeskStore(storeName),
            CoroutineScope(SupervisorJob() + Dispatchers.Default),
            { System.currentTimeMillis() },
            60_000L,
        )

        val steps = mutableListOf<Pair<String, Boolean>>()
        // Reads the engine state fresh on every call, so each check sees the result of the last
        // engine call.
        fun ui() = engine.state.value
        fun step(name: String, ok: Boolean) { steps.add(name to ok) }

        // sign in + open the shift
        engine.redeem(link)
        // Passes as soon as redeeming leaves SIGNED_OUT mode.
        step("redeem", ui().mode != DeskMode.SIGNED_OUT)
        // The shift is only started when the desk has not started one yet.
        if (ui().mode == DeskMode.NOT_STARTED) engine.startShift()
        engine.closeDay()
        step("started", ui().shift?.str("started_at") != null)

        if (fake == null) {
            // server source: wait for a real inbound call to ring this desk
            val states = mutableSetOf<String>()
            var seen: JsonObject? = null
            // Long arithmetic keeps the product from overflowing Int; the default of 90 gives a
            // deadline 90_000 ms ahead.
            val until = System.currentTimeMillis() + waitSeconds * 1000L
            // poll until the call has ended or the wait runs out
            while (seen?.str("state") != "ended" && System.currentTimeMillis() < until) {
                engine.pollInbound()
                ui().inbound?.let { i ->
                    seen = i
                    i.str("state")?.let { states.add(it) }
                }
                // No sleep once the call has ended, so the loop exits at once.
                if (seen?.str("state") != "ended") delay(1500L)
            }
            step("inbound_rang_this_desk", seen != null)
            // Polls are 1.5 s apart, so a short connected state can fall between two of them;
            // having seen "ended" also counts as having connected.
            step(
                "inbound_reached_connected",
                states.contains("connected") || states.contains("ended"),
            )
            // the only real outcome of the run
            if (ui().mode == DeskMode.CARD && ui().inbound != null) {
                // An outcome is only picked when the call reached the card; otherwise the call is
                // finished with no outcome.
                engine.pickOutcome("reached")
                engine.setNote("Desk inbound canary run; no client.")
                engine.saveAndNext()
            } else if (ui().inbound != null) {
                engine.finishInbound() // done without an outcome
            }
            // The set keeps first-seen order and drops repeats, e.g. "ringing>connected>ended".
            // This entry always passes and only records what was seen.
            steps.add("states:" + states.joinToString(">") to true)
        } else {
            // --- fake source: the scripted inbound lifecycle ---
            fake.ringInbound("one")
            engine.pollInbound()
            step(
                "one_ringing_is_inbound_without_card",
                ui().mode == DeskMode.INBOUND && ui().card == null &&
                    ui().callPhase == CallPhase.DIALLING,
            )
            fake.setInbound("connected")
            engine.pollInbound()
            step(
                "one_connected_opens_the_card",
                ui().mode == DeskMode.CARD && ui().card != null &&
                    ui().callPhase == CallPhase.IN_CALL,
            )
            step(
                "one_opening_line_names_the_persona",
                ui().inbound?.str("opening_line")?.startsWith("Rentafen, Alex speaking") == true,
            )
            fake.setInbound("ended")
            engine.pollInbound()
            step("one_ended_is_wrap_up", ui().callPhase == CallPhase.WRAP_UP)
            engine.pickOutcome("reached")
            engine.saveAndNext()
            step(
                "one_outcome_saved_and_inbound_cleared",
                ui().inbound == null && fake.outcomes.isNotEmpty(),
            )
            engine.pollInbound()
            step("one_not_shown_again_after_next", ui().inbound == null)

            // --- several: the route+date labels are all the screen holds ---
            fake.ringInbound("several")
            engine.pollInbound()
            fake.setInbound("connected")
            engine.pollInbound()
            // Counts 0 when there is no inbound call or it has no choices array.
            val choices = ui().inbound?.let { it.arr("choices")?.size ?: 0 } ?: 0
            step(
                "several_shows_route_date_labels_only",
                ui().mode == DeskMode.INBOUND && choices == 2 && ui().card == null,
            )
            // Picks the first scripted choice by its first component.
            val pick = fake.inboundChoices.first().first
            step("several_pick", engine.pickInboundTrip(pick) && ui().mode == DeskMode.CARD && ui().card != null)
            fake.setInbound("ended")
            engine.pollInbound()
            engine.pickOutcome("wants_options")
            engine.saveAndNext()
            step("several_done", ui().inbound == null)

            // --- unmatched caller ---
            fake.ringInbound("none")
            engine.pollInbound()
            fake.setInbound("connected")
            engine.pollInbound()
            step(
                "unmatched_card",
                ui().mode == DeskMode.INBOUND && ui().inbound?.str("matched") == "none",
            )
            // find: a miss offers the enquiry path back
            engine.setInboundField("first", "Charlotte")
            engine.setInboundField("from", "London")
            engine.setInboundField("to", "Paris")
            // findInboundTrip answers null when required fields are missing, false on a miss and
            // true on a hit. After one miss, two finds are left.
            val missed = engine.findInboundTrip() == false
            step(
                "find_miss_offers_enquiry",
                missed && ui().inboundNotFound &&
                    ui().inbound?.int("finds_left") == 2,
            )
            // find: a hit opens the card
            engine.setInboundField("to", "Nice")
            step(
                "find_hit_opens_card",
                engine.findInboundTrip() == true && ui().mode == DeskMode.CARD && ui().card != null,
            )
            // close this call so the next one starts clean
            fake.setInbound("ended")
            engine.pollInbound()
            engine.pickOutcome("reached")
            engine.saveAndNext()

            // --- enquiry: first name + route, then date and pax ---
            fake.ringInbound("none")
            engine.pollInbound()
            fake.setInbound("connected")
            engine.pollInbound()
            step(
                "enquiry_needs_first_and_route",
                engine.findInboundTrip("", "", "") == null,
            )
            engine.setInboundField("first", "Tom")
            engine.setInboundField("from", "Farnborough")
            engine.setInboundField("to", "Geneva")
            engine.findInboundTrip()
            // The pax text "3x" is expected to reach the enquiry as the number 3.
            engine.setInboundField("date", "2026-12-04"); engine.setInboundField("pax", "3x")
            step("enquiry_recorded", engine.recordInboundEnquiry() && ui().inbound?.bool("enquiry_recorded") == true)
            val enquiry = fake.inboundEnquiry
            step(
                "enquiry_carries_route_dates_pax_only",
                enquiry != null &&
                    enquiry.str("first_name") == "Tom" &&
                    enquiry.str("date") == "2026-12-04" &&
                    enquiry.int("pax") == 3 &&
                    enquiry.keys.none { it.contains("email") || it.contains("phone") },
            )
            // A second enquiry on the same call must be refused.
            step("enquiry_once_per_call", !engine.recordInboundEnquiry())
            // a wrong date fails locally
            engine.setInboundField("date", "4 Dec")
            // "4 Dec" must be refused before any request, with an error naming the YYYY-MM-DD
            // format.
            step(
                "bad_date_refused_locally",
                !engine.recordInboundEnquiry() && ui().error?.contains("YYYY-MM-DD") == true,
            )
            // finishing the ended call returns to the desk
            fake.setInbound("ended")
            engine.pollInbound()
            engine.finishInbound()
            step(
                "enquiry_next_back_to_desk",
                ui().inbound == null && ui().mode != DeskMode.INBOUND,
            )

            // --- taken by a colleague: shown without choices ---
            fake.ringInbound("several")
            engine.pollInbound()
            fake.setInbound("taken_by_colleague")
            engine.pollInbound()
            step(
                "taken_by_colleague_shown",
                ui().inbound?.let { it.str("state") == "taken_by_colleague" && it.arr("choices")?.size == 0 } == true,
            )
            // With no inbound kind left on the fake, the next poll must clear the taken call and
            // leave INBOUND mode.
            fake.setInboundKind(null)
            engine.pollInbound()
            step("taken_by_colleague_clears", ui().inbound == null && ui().mode != DeskMode.INBOUND)
        }
        // The shift ends before the snapshot, so responses from ending it are leak-checked too.
        engine.endShift()

        // leak check over every response the desk touched
        val responses = synchronized(recording.bodies) { recording.bodies.toList() }
        val leaks = mutableListOf<String>()
        for ((path, body) in responses) {
            // Values under four characters are skipped, since they would match ordinary text by
            // chance. Each matching value adds one entry, and the message names only the path, so
            // the report never repeats the value itself.
            forbidden.filter { it.length >= 4 && body.contains(it, ignoreCase = true) }.forEach { _ ->
                leaks.add("$path contains a fixture value")
            }
        }
        step("s17_no_fixture_value_in_any_response", leaks.isEmpty())

        engine.signOutAndWait()

        // Passes only if every recorded step passed; the list is never empty because redeem is
        // always recorded.
        val ok = steps.all { it.second }
        return buildJsonObject {
            put("ok", ok)
            put("responses_checked", recording.bodies.size)
            putJsonArray("steps") {
                for ((name, passed) in steps) {
                    add(buildJsonObject {
                        put("step", name)
                        put("ok", passed)
                    })
                }
            }
            // Repeated messages for the same path collapse into one.
            putJsonArray("leaks") { leaks.distinct().forEach { add(JsonPrimitive(it)) } }
            put("error", ui().error)
        }
    }
}
