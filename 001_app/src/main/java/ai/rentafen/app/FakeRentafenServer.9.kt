/*
 * Fakes a chat backend over HTTP: handleTurn answers each chat turn with a server-sent event
 * stream of turn.start, typing, one token event per word, an optional card event and a final done
 * event. The reply and card come from a single ordered when that checks, in turn, a focused
 * operator option, the new_trip screen, per-session state and keywords in the lowercased message.
 * Shared state (recorded requests, trip message history, queued operator questions, counters and
 * the latest turn id) is held in synchronized lists, concurrent sets and @Volatile fields.
 */
package ai.rentafen.app

import com.sun.net.httpserver.HttpExchange
import java.time.Instant
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

// In-memory fake of the Rentafen API. Chat turns are streamed back as server-sent events
// with canned replies picked from the message text.
class FakeRentafenServer : AutoCloseable {

    /**
     * Each request body that passes the down and auth checks is appended here, under a lock on the
     * list itself because it is a plain mutable list.
     */
    private val turns: MutableList<JsonObject> = mutableListOf()

    /**
     * When set, every turn gets a 503 before auth is checked or anything is recorded.
     */
    @Volatile
    private var down = false

    /**
     * Overwritten with a fresh id just before each done event, so it always names the most recent
     * turn streamed.
     */
    @Volatile
    private var latestTurnId: String? = null

    /**
     * Trip message history; each turn with a trip_id appends a client entry then an agent entry
     * while holding this list's lock, so the pair stays adjacent.
     */
    private val messages = Collections.synchronizedList(mutableListOf<JsonObject>())

    /**
     * Queued operator questions, newest first because they are inserted at index 0; an option id
     * and exact trimmed text pair is queued at most once.
     */
    private val operatorQuestions = CopyOnWriteArrayList<FakeQuestion>()

    /**
     * While true, operator-bound questions on a focused option get a holding reply and are not
     * queued.
     */
    @Volatile
    private var operatorHold = false

    /**
     * Counts turns answered through the focused-option branch.
     */
    @Volatile
    private var focusTurns = 0

    /**
     * Read positionally: element 0 is matched against the focused option id and element 2 is cast
     * to String as the aircraft name.
     */
    private val optionFixtures: List<List<Any>>

    /**
     * Session tokens for which the no-trip enquiry branch has run.
     */
    private val enquiredSessions = ConcurrentHashMap.newKeySet<String>()

    /**
     * Session tokens that opened a second trip from the new_trip screen.
     */
    private val addedTripSessions = ConcurrentHashMap.newKeySet<String>()

    /**
     * Counts turns sent while viewing the new_trip screen.
     */
    @Volatile
    private var newTripTurns = 0

    /**
     * Counts those new_trip turns that carried a trip id, from either the request or the viewing
     * object.
     */
    @Volatile
    private var newTripTurnsWithTripId = 0

    /**
     * Chooses between the broker-free and broker-busy wording of the call offer.
     */
    @Volatile
    private var callFree = false

    private fun handleTurn(ex: HttpExchange) {
        // The down check runs before auth, so a downed server answers 503 even to unauthenticated
        // callers.
        if (down) return reply(ex, 503, buildJsonObject { put("error", "down") })
        if (!authed(ex)) return reply(ex, 401, buildJsonObject { put("error", "unauthorised") })
        val req = body(ex)
        synchronized(turns) { turns.add(req) }
        val turnTrip = str(req, "trip_id")
        // Lowercased with Locale.ROOT so keyword matching ignores case without depending on the
        // default locale; a missing message becomes an empty string.
        val msg = (str(req, "message") ?: "").lowercase(Locale.ROOT)
        val session = tok(ex)

        ex.responseHeaders.add("Content-Type", "text/event-stream")
        // A length of 0 makes the response chunked, so events can be streamed without a known
        // length; the Content-Type header has to be added before this call.
        ex.sendResponseHeaders(200, 0)
        // Closing the body on exit ends the event stream for the client.
        ex.responseBody.use { os ->
            sendEvent(os, this, "turn.start", buildJsonObject {
                // The conversation id is a fixed value, identical for every turn.
                put("conversation_id", "c" + "0nv0000-0000-4000-8000-000000000001")
                put("contract_version", "1.0")
                put("held", false)
            })
            sendEvent(os, this, "typing", JsonObject(emptyMap()))

            val viewing = req["viewing"] as? JsonObject
            val newTripChat = viewing?.let { str(it, "screen") } == "new_trip"
            if (newTripChat) {
                newTripTurns++
                if (str(req, "trip_id") == null && (viewing?.let { str(it, "trip_id") } != null)) {
                    newTripTurnsWithTripId++
                } else if (str(req, "trip_id") != null) {
                    newTripTurnsWithTripId++
                }
            }
            // Operator chat: `viewing.focus == option` plus a trip_id.
            val focusOption: String? = viewing?.let { v ->
                if (str(v, "focus") == "option" && turnTrip != null) str(v, "option_id") else null
            }
            val (reply, card) = when {
                // Focus ids missing from the fixtures fall through to the remaining branches.
                focusOption != null && optionFixtures.any { it[0] == focusOption } -> {
                    focusTurns++
                    val aircraft = optionFixtures.first { it[0] == focusOption }[2] as String
                    val specQ = listOf("dog", "pet", "wifi", "wi-fi", "catering", "golf", "ski", "pushchair")
                        .none { msg.contains(it) }
                    when {
                        specQ -> "The $aircraft typically seats up to nine and flies London Luton to Nice " +
                            "without a fuel stop. Those figures are typical for the model, not confirmed " +
                            "for this exact aircraft." to null
                        operatorHold ->
                            "Thank you. One of the team is looking after this trip personally and will be " +
                                "in touch with you directly." to null
                        else -> {
                            // message cannot be null here, since a null message yields an empty
                            // msg, which contains no keyword and takes the specQ branch.
                            val q = str(req, "message")!!.trim()
                            // The duplicate check compares the trimmed original-case text, so
                            // "Dog?" and "dog?" are queued separately.
                            val already = operatorQuestions.any { it.optionId == focusOption && it.question == q }
                            if (!already) operatorQuestions.add(0, FakeQuestion(focusOption, q, "asked"))
                            (if (already)
                                "That question is already with the operator of this aircraft, so it will not " +
                                    "be sent twice. Their answer will show here and on the option."
                            else
                                "That is one for the operator of this aircraft. Your question is with the " +
                                    "team to put to them, and their answer will show here and on the option.") to null
                        }
                    }
                }
                // Checked before the new_trip estimate below, so start, enquiry or book words add
                // a trip instead of quoting.
                newTripChat && !hasNoTrip(session) && (msg.contains("start") || msg.contains("enquiry") || msg.contains("book")) -> {
                    // Opening an enquiry from chat adds a separate trip; Nice stays.
                    addedTripSessions.add(session)
                    "Done. I've started a new enquiry for London to Geneva on Fri 4 Dec for two. " +
                        "Your Nice trip is unchanged." to ("trip" to getNewTrip())
                }
                newTripChat && !hasNoTrip(session) ->
                    "London to Geneva one way usually sits between **£9,600 and £16,400** for a light jet.\n\n" +
                        "**Shall I start an enquiry?**" to ("estimate" to estimate(null, 9600, 16400))
                // The proof text handed on has already been lowercased and trimmed.
                msg.startsWith("proof:") -> proofCard(msg.removePrefix("proof:").trim())
                hasNoTrip(session) && (msg.contains("start") || msg.contains("enquiry") || msg.contains("book")) -> {
                    enquiredSessions.add(session)
                    "Done. I've started your enquiry for London to Geneva on Fri 4 Dec for two. " +
                        "A broker checks it before anything goes to an operator." to ("trip" to getNewTrip())
                }
                hasNoTrip(session) && msg.contains("empty") -> {
                    "There are two empty legs from London this week. Each one is a single fixed flight, so " +
                        "the date and time are the operator's." to ("estimate" to buildJsonObject {
                        put("route", "LTN → GVA"); put("passengers", 2); put("range_low", 6800); put("range_high", 9400)
                        putJsonArray("estimates") { emptyLegEstimates(this) }
                    })
                }
                hasNoTrip(session) && (msg.contains("cost") || msg.contains("price")) ->
                    "London to Geneva one way usually sits between **£9,600 and £16,400** for a light jet.\n\n" +
                        "**Shall I start an enquiry?**" to ("estimate" to buildJsonObject {
                        put("route", "LTN → GVA"); put("passengers", 2); put("range_low", 9600); put("range_high", 16400)
                        putJsonArray("estimates") { costEstimates(this) }
                    })
                // The same keyword also adds standing_alert_saved to the done event.
                msg.contains("alert me") -> "Done. I will email you when an empty leg is listed on London to Geneva." to ("trip" to getTrip())
                msg.contains("speak to") || msg.contains("talk it through") || msg.contains("call me") ->
                    (if (callFree) "Sophie is free now. You can call her here in the app; your number is not used."
                    else "Every broker is busy just now. You can book a time for Sophie to call you here in the app.") to
                        ("call_offer" to callOfferCard())
                msg.contains("broker") || msg.contains("the team") ->
                    "I've asked the Rentafen team to pick this up. They'll reply here and by email." to
                        ("escalate" to buildJsonObject { put("title", "Passed to the Rentafen team"); put("meta", "Someone from the team will reply to you here or by email.") })
                msg.contains("return") || msg.contains("change") ->
                    "Here's the change before anything is sent to the operator.\n\n**Shall I ask them to confirm?**" to
                        ("change" to buildJsonObject {
                            // The proposed day is built from FakeDay.RET - 1 while the current one
                            // uses FakeDay.RET.
                            put("field_label", "Return leg"); put("was", FakeDay.dowShort(FakeDay.RET)); put("now", FakeDay.dowShort(FakeDay.RET - 1))
                            put("meta", "Same aircraft and crew. The operator confirms the new time first.")
                        })
                msg.contains("price") || msg.contains("cost") ->
                    "Recent quotes for this route sit between **£14,200 to £31,800** one way.\n\n" +
                        "- Light: from £14,200\n- Midsize: **£19,800 to £24,600**\n\n**Does that suit your budget?**" to
                        ("estimate" to buildJsonObject {
                            put("route", "LTN → NCE"); put("passengers", 4); put("range_low", 14200); put("range_high", 31800)
                            putJsonArray("estimates") { routeEstimates(this) }
                        })
                else ->
                    "Plan to arrive at Harrods Aviation, Luton about an hour before wheels up. " +
                        "I'll confirm the exact time once the crew file the flight plan." to ("trip" to getTrip())
            }

            for (w in reply.split(" ")) sendEvent(os, this, "token", buildJsonObject { put("text", "$w ") })
            // The event name repeats the card kind, for example card.trip or card.estimate.
            if (card != null) sendEvent(os, this, "card.${card.first}", buildJsonObject {
                put("kind", card.first); put("card", card.second)
            })
            // Turns on a trip are kept in its message history.
            if (turnTrip != null) synchronized(messages) {
                messages.add(buildJsonObject {
                    put("id", "m" + UUID.randomUUID()); put("from", "you"); put("kind", "client")
                    put("text", str(req, "message") ?: ""); put("at", Instant.now().toString())
                })
                messages.add(buildJsonObject {
                    put("id", "m" + UUID.randomUUID()); put("from", "rentafen"); put("kind", "agent")
                    put("text", reply); put("at", Instant.now().toString())
                })
            }
            val turnId = UUID.randomUUID().toString()
            latestTurnId = turnId
            sendEvent(os, this, "done", buildJsonObject {
                put("turn_id", turnId)
                put("text", reply)
                // Latency is reported as a constant, not measured.
                put("latency_ms", 900)
                if (msg.contains("alert me")) put("standing_alert_saved", true)
            })
        }
    }

}
