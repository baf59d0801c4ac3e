package ai.rentafen.app

import java.time.Instant
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class FakeRentafenServer : AutoCloseable {

    /** The one trip code this fake serves. */
    private val tripId: String

    /** Whether a cancellation request has been sent. Drives the cancel screen's request block. */
    @Volatile private var cancelRequested = false

    /** Whether a withdrawal (of an enquiry) has been sent. Drives the withdrawn block. */
    @Volatile private var enquiryWithdrawn = false

    /** Whether the team is looking after the trip (the cancel screen shows the hold notice). */
    @Volatile private var cancelHold = false

    /**
     * The change-request state, kept flat. The sheet and the trip-status card are both read
     * from THIS state, so they can never disagree. [changeStatus] is null before a request is
     * made (no card); "withdrawn" hides the card again.
     */
    @Volatile private var changeStatus: String? = null
    @Volatile private var changeKind = "other"
    @Volatile private var changeCurrent: String? = null
    @Volatile private var changeRequested: String? = null
    @Volatile private var changeNote: String? = null
    @Volatile private var changeCan: Boolean? = null
    @Volatile private var changeAnswer: String? = null
    @Volatile private var changeDiff: Double? = null     // all-in, GBP: positive = up
    @Volatile private var changeApplied = false          // operator applied the change to the contract
    @Volatile private var changeHold = false

    /** Per-model figure pairs, keyed by the model field of an option row. */
    private val FAKE_MODEL_FIGURES: Map<Any?, Pair<Int, Int>>

    /**
     * The trip-status change-request card, derived from the same flat state the sheet
     * reads (so the two cannot disagree). Null when no request has been made or it was withdrawn.
     */
    private fun changeCard(): JsonObject? {
        val st = changeStatus ?: return null
        if (st == "withdrawn") return null                 // a withdrawn request shows no card
        val kind = changeKind
        // For "other", the note is the whole summary. For other kinds, whichever of current and
        // requested are set are joined with an arrow. The result is empty when neither is set.
        val fromTo = if (kind == "other") changeNote ?: "Something else"
            else listOfNotNull(
                changeCurrent?.let { changeShow(kind, it) },
                changeRequested?.let { changeShow(kind, it) },
            ).joinToString(" → ")
        // The operator's answer wins over the requested value. A value that changeShow cannot
        // render becomes an empty string, so the head still reads.
        val answer = if (kind == "other") changeAnswer ?: fromTo
            else (changeAnswer ?: changeRequested)?.let { changeShow(kind, it) ?: "" } ?: ""
        // The keep label names the current value only for typed kinds that have one.
        val keep = changeCurrent?.takeIf { kind != "other" }?.let { "Keep ${changeShow(kind, it)}" } ?: "Keep things as they are"
        val noun = when (kind) {
            "date" -> "date"; "time" -> "time"; "passengers" -> "number of passengers"
            else -> "change"
        }
        return buildJsonObject {
            put("request_id", "cr-fake-1"); put("kind", kind); put("status", st); put("from_to", fromTo)
            put("note", changeNote); put("marker", "RENTAFEN-CHANGE-REQUEST-2026-11-22")
            when {
                st == "sent" || st == "with_operator" -> {
                    put("head", "Change requested · $fromTo")
                    putJsonArray("steps") {
                        // The steps come from ChangeRequest.steps for the current status, and the
                        // operator-reply step is always added last.
                        ChangeRequest.steps(st).forEach { add(JsonPrimitive(it)) }; add(JsonPrimitive("The operator replies to you"))
                    }
                    putJsonArray("actions") {
                        add(buildJsonObject { put("key", "withdraw"); put("label", "Withdraw request") })
                        add(buildJsonObject { put("key", "add_note"); put("label", "Add something for the operator") })
                    }
                }
                // This check must stay before the plain "answered" branch. A changeCan of false or
                // null falls through to the "cannot" wording.
                st == "answered" && changeCan == true -> {
                    put("head", if (kind == "other") "The operator can make this change" else "The operator can do $answer")
                    val diff = changeDiff
                    // A difference under £0.5 either way counts as no change. Otherwise it is
                    // rounded and shown without a sign, with the default locale's grouping. For
                    // example, -1234.6 gives "The price comes down by £1,235, all in."
                    val price = if (diff == null || kotlin.math.abs(diff) < 0.5) "No change to the price."
                        else (if (diff > 0) "The price goes up" else "The price comes down") +
                            " by £${String.format("%,d", kotlin.math.abs(kotlin.math.round(diff)).toLong())}, all in."
                    put("body", "$price The operator updates your contract; nothing changes until you agree.")
                    // A null difference is written as JSON null, not as 0.
                    put("price_difference_all_in", diff); put("currency", "GBP")
                    putJsonArray("actions") {
                        add(buildJsonObject { put("key", ChangeRequest.A_AGREE); put("label", "Agree to the change") })
                        add(buildJsonObject { put("key", "add_note"); put("label", "Add something for the operator") })
                        add(buildJsonObject { put("key", ChangeRequest.A_KEEP); put("label", keep) })
                    }
                }
                st == "answered" -> {
                    put("head", if (kind == "other") "The operator cannot make this change" else "The operator cannot do $answer")
                    put("body", "Your trip stays as it is. You can ask for something else.")
                    putJsonArray("actions") { add(buildJsonObject { put("key", ChangeRequest.A_KEEP); put("label", "Keep things as they are") }) }
                }
                // This check must stay before the plain "agreed" branch, or an applied change
                // would keep showing as still being updated.
                st == "agreed" && changeApplied -> {
                    put("head", "Your trip is updated · $answer")
                    put("body", "The operator has updated your contract.")
                    putJsonArray("actions") { add(buildJsonObject { put("key", "add_note"); put("label", "Add something for the operator") }) }
                }
                st == "agreed" -> {
                    put("head", "Change agreed · $answer")
                    put("body", "The operator is updating your contract. Your trip shows the new $noun once it is done.")
                    putJsonArray("actions") { add(buildJsonObject { put("key", "add_note"); put("label", "Add something for the operator") }) }
                }
                else -> {
                    put("head", "Your trip stays as it is"); put("body", "You kept your booking unchanged.")
                    putJsonArray("actions") { add(buildJsonObject { put("key", ChangeRequest.A_REQUEST_MORE); put("label", ChangeRequest.LABEL_REQUEST_MORE) }) }
                }
            }
        }
    }

    /**
     * The full trip-status change block: the change sheet or null, the change-request card or
     * null, and a hold notice. All derived from the SAME flat state, so driving the flow
     * updates both at once consistently.
     */
    private fun changeBlock(): JsonObject = buildJsonObject {
        put("trip_id", tripId)
        // The sheet and card are read from the same fields in one pass, so one response never
        // mixes states.
        put("sheet", changeSheet() ?: JsonNull)
        put("card", changeCard() ?: JsonNull)
        // The hold notice is explicitly null, not left out, when no hold is set.
        put("hold_notice", if (changeHold) JsonPrimitive(HOLD_NOTICE) else JsonNull)
        put("marker", "RENTAFEN-CHANGE-REQUEST-2026-11-22")
    }

    /**
     * A traveller cancellation/withdrawal screen, derived from the booking's state. Honours
     * [cancelHold], a sent cancellation request and a withdrawn enquiry.
     */
    private fun cancelScreen(): JsonObject = buildJsonObject {
        val exit = cancelExit()
        put("v", 1); put("trip_id", tripId); put("exit", exit)
        put("route_label", "London Luton → Nice")
        // The hold overrides everything. Even with an exit or a sent request, the screen is
        // unavailable and shows no tiers, request or withdraw block.
        if (cancelHold) {
            put("hold", true); put("hold_notice", HOLD_NOTICE); put("available", false)
        } else {
            put("hold", false)
            // available when there's an exit block OR a cancellation request exists.
            put("available", exit != null || cancelRequested)
            if (exit == "cancel") putJsonObject("cancel") {
                put("policy_text", "Cancelling earlier costs less; the rules also depend on your operator percentage after the paperwork is settled.")
                put("tiers", buildJsonArray {
                    add(buildJsonObject {
                        put("key", CancelTiers.FREE); put("label", "Up to 30 days before")
                        put("jurisdictionLabel", "EU/CRD")
                        // The amount passed to the blurb and the all_in_gbp value must stay the
                        // same number for each tier.
                        put("blurb", CancelTiers.blurb(CancelTiers.FREE, 8470)); put("all_in_gbp", 8470)
                    })
                    add(buildJsonObject {
                        put("key", CancelTiers.LATE); put("label", "7 days before")
                        put("jurisdictionLabel", "EU/CRD")
                        put("blurb", CancelTiers.blurb(CancelTiers.LATE, 12705)); put("all_in_gbp", 12705)
                    })
                    add(buildJsonObject {
                        put("key", CancelTiers.TOO_LATE); put("label", "Inside the last 3 days")
                        put("jurisdictionLabel", "EU/CRD")
                        put("blurb", CancelTiers.blurb(CancelTiers.TOO_LATE, 21175)); put("all_in_gbp", 21175)
                    })
                })
            }
            if (cancelRequested) putJsonObject("request") {
                put("sent", true); put("progress_text", CancelRequest.PROGRESS)
            }
            // The withdraw block appears when the exit is "withdraw" or once a withdrawal has been
            // sent, even if the exit is something else.
            if (exit == "withdraw" || enquiryWithdrawn) putJsonObject("withdraw") {
                put("consequence_text", CancelWithdra.lastTime)
            }
        }
    }

    private fun fakeStatusLine(ends: Instant): JsonObject = buildJsonObject {
        putJsonObject("hold") {
            // Instant.toString gives ISO-8601 in UTC, for example "2026-01-01T10:00:00Z".
            put("ends_at", ends.toString())
            put("remaining_text", "Held for a while")
        }
    }

    /** The itinerary-option shape the fake serves. */
    private fun optionJson(f: List<Any?>): JsonObject = buildJsonObject {
        putJsonArray("legs") {
            add(buildJsonObject {
                put("from", "LTN")
                put("to", "NCE")
                put("date", FakeDay.iso(FakeDay.DEP))
                // The departure is always 10:00 UTC on the fixed departure day.
                put("depart_at", FakeDay.iso(FakeDay.DEP) + "T10:00:00Z")
                // Index 10 must hold an Int and index 13 a list of Strings. Anything else throws
                // ClassCastException.
                put("flight_time_min", f[10] as Int)
            })
        }
        putJsonArray("badges") {
            add(JsonPrimitive("All-in price for the whole aircraft"))
            (f[13] as List<*>).forEach { add(JsonPrimitive(it as String)) }
        }
        putJsonArray("includes") { add(JsonPrimitive("Return flight")) }
        putJsonArray("excludes") { }
        // The detail screen's fact rows, served as a generic label/text list.
        putJsonArray("facts") {
            detailFacts(f).forEach { (l, t) ->
                add(buildJsonObject {
                    put("label", l)
                    put("text", t)
                })
            }
        }
    }

    private companion object {
        const val HOLD_NOTICE = "The Rentafen team is looking after this trip personally and will be in touch."
    }
}
