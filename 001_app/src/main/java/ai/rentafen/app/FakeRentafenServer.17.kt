/*
 * Holds a fake server's mutable state and the helpers that fill kotlinx.serialization JSON
 * builders with its canned response bodies. Each helper writes into a JsonObjectBuilder or
 * JsonArrayBuilder handed in by the caller, usually from inside a buildJsonObject, putJsonArray or
 * putJsonObject block, so the caller owns the object being built. The state-reading helpers take
 * the server as a parameter and read its fields rather than this instance's. pushToken and
 * passportOnFile set checklist done flags, flightDay picks the meeting-point variant, journeyStage
 * feeds stageReached, and addedTripSessions with secondTripStage decide whether the new trip is
 * listed.
 */
package ai.rentafen.app

import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * A fake Rentafen server that answers HTTP exchanges with JSON bodies.
 */
class FakeRentafenServer : AutoCloseable {
    @Volatile private var passportOnFile = false
    /**
     * While this is null, stageReached returns false for every target stage.
     */
    @Volatile private var journeyStage: String? = null
    /**
     * Only whether it is null is read here: a non-null token marks allow_flight_updates done.
     */
    @Volatile private var pushToken: String? = null
    /** Session tokens whose trip list also holds the new trip. */
    private val addedTripSessions = ConcurrentHashMap.newKeySet<String>()
    /**
     * flightBrief compares it to brief_fbo; any other value, null included, gives the pending
     * meeting point.
     */
    @Volatile private var flightDay: String? = null
    /**
     * Any non-null value lists the new trip for every session in addTripsForSession, whatever
     * addedTripSessions holds.
     */
    @Volatile private var secondTripStage: String? = null

    /**
     * The url is built from getBase of the server passed in, not of this instance.
     */
    private fun newTripBody(server: FakeRentafenServer, bld: JsonObjectBuilder) {
        bld.put("url", server.getBase() + "/api/v1/trip-hero/GVA")
        bld.put("source", "destination")
        bld.put("alt", "Lake Geneva with the Alps behind")
    }

    private fun expiredError(builder: JsonObjectBuilder) {
        builder.put("error", "expired: this link has been used or has expired.")
    }

    private fun invalidEmailError(builder: JsonObjectBuilder) {
        builder.put("error", "invalid: enter the email address on your booking")
    }

    /**
     * Joins the code and text with a colon and a space, the same shape as the fixed errors: c =
     * not_found and s = gone give not_found: gone.
     */
    private fun refuseWithCode(c: String, s: String, builder: JsonObjectBuilder) {
        builder.put("error", "$c: $s")
    }

    private fun readOnlyError(builder: JsonObjectBuilder) {
        builder.put("error", "read_only: a snapshot replay never writes")
    }

    /**
     * Unlike the one-field errors, this puts the bare code in error and the readable text in a
     * separate message field.
     */
    private fun nobodyFreeError(builder: JsonObjectBuilder) {
        builder.put("error", "nobody_free")
        builder.put(
            "message",
            "Nobody is free just now. You can book a time or keep chatting.",
        )
    }

    private fun ringOverError(builder: JsonObjectBuilder) {
        builder.put("error", "ring_over")
        builder.put(
            "message",
            "That call-back is no longer ringing. You can book another time from the call card.",
        )
    }

    /**
     * Prefixes any message, so m = bad date gives invalid: bad date.
     */
    private fun invalidError(m: String, builder: JsonObjectBuilder) {
        builder.put("error", "invalid: $m")
    }

    private fun invalidChannelError(builder: JsonObjectBuilder) {
        builder.put("error", "invalid: contact channel must be email, chat or phone")
    }

    private fun stepUpEmailError(builder: JsonObjectBuilder) {
        builder.put(
            "error",
            "step_up_required: For your security, enter a fresh code from your email before changing your sign-in email.",
        )
    }

    private fun confirmDeleteError(builder: JsonObjectBuilder) {
        builder.put("error", "invalid: Confirm that you want to delete your account.")
    }

    private fun stepUpDeleteError(builder: JsonObjectBuilder) {
        builder.put(
            "error",
            "step_up_required: For your security, enter a fresh code from your email before deleting your account.",
        )
    }

    /**
     * Builds the same code: text string as refuseWithCode.
     */
    private fun refuseWithCodeAndMessage(c: String, m: String, builder: JsonObjectBuilder) {
        builder.put("error", "$c: $m")
    }

    private fun refuseWithCodeAndSnippet(c: String, s: String, builder: JsonObjectBuilder) {
        builder.put("error", "$c: $s")
    }

    private fun notFoundError(builder: JsonObjectBuilder) {
        builder.put("error", "not_found")
    }

    private fun deskDeviceError(builder: JsonObjectBuilder) {
        builder.put("error", "invalid: desk_device must be the desk device id (vd_ form)")
    }

    /**
     * Every call writes the same four fixed fields.
     */
    private fun agentBody(builder: JsonObjectBuilder) {
        builder.put("agent_id", "5a3e0000-0000-4000-8000-00000000a9e7")
        builder.put("display_name", "Sam")
        builder.put("voice", "male")
        builder.put("is_canary", true)
    }

    /**
     * Adds nothing, so a putJsonArray block that calls it yields an empty array.
     */
    private fun emptyArrayFirst(builder: JsonArrayBuilder) {
    }

    private fun emptyArraySecond(builder: JsonArrayBuilder) {
    }

    /**
     * Appends whatever getNewTrip returns as a single element.
     */
    private fun addNewTrip(server: FakeRentafenServer, builder: JsonArrayBuilder) {
        builder.add(server.getNewTrip())
    }

    /**
     * Adds a single step whose done rule is the same as the third step of addThreeSteps.
     */
    private fun addPushStep(server: FakeRentafenServer, builder: JsonArrayBuilder) {
        builder.add(
            buildJsonObject {
                put("key", "allow_flight_updates")
                put("done", server.pushToken != null)
            },
        )
    }

    /**
     * The base trip always comes first. The new trip follows as a second element when this
     * exchange's tok value is in addedTripSessions or secondTripStage is non-null. Once
     * secondTripStage is set, a session that added the trip and one that did not both get two
     * trips.
     */
    private fun addTripsForSession(server: FakeRentafenServer, ex: HttpExchange, builder: JsonArrayBuilder) {
        builder.add(server.getTrip())
        if (server.tok(ex) in server.addedTripSessions || server.secondTripStage != null) {
            builder.add(server.getNewTrip())
        }
    }

    /**
     * Emits three steps in a fixed order; only the first is always done, and the other two follow
     * passportOnFile and pushToken.
     */
    private fun addThreeSteps(server: FakeRentafenServer, builder: JsonArrayBuilder) {
        builder.add(
            buildJsonObject {
                put("key", "documents_in_wallet")
                put("done", true)
            },
        )
        builder.add(
            buildJsonObject {
                put("key", "add_missing_passports")
                put("done", server.passportOnFile)
            },
        )
        builder.add(
            buildJsonObject {
                put("key", "allow_flight_updates")
                put("done", server.pushToken != null)
            },
        )
    }

    private fun notOnAccountError(builder: JsonObjectBuilder) {
        builder.put("error", "not_found: That trip is not on this account.")
    }

    /**
     * Each entry maps a key to a label and text pair and is emitted in list order; the departs
     * text is FakeDay.dowFull(FakeDay.DEP) followed by , 10:00 UTC.
     */
    private fun flightBriefLines(builder: JsonArrayBuilder) {
        listOf(
            "route" to ("Route" to "London Luton to Nice"),
            "departs" to ("Departs" to (FakeDay.dowFull(FakeDay.DEP) + ", 10:00 UTC")),
            "aircraft" to ("Aircraft" to "Citation XLS"),
            "passengers" to ("Passengers" to "4"),
        ).forEach { (k, lt) ->
            builder.add(
                buildJsonObject {
                    put("key", k)
                    put("label", lt.first)
                    put("text", lt.second)
                },
            )
        }
    }

    /**
     * This variant, chosen when flightDay is brief_fbo, adds a maps_url that the pending variant
     * leaves out.
     */
    private fun meetingPointConfirmed(builder: JsonObjectBuilder) {
        builder.put("label", "Meeting point")
        builder.put(
            "text",
            "Signature Flight Support, London Luton. The operator has not confirmed an arrive-by time yet.",
        )
        builder.put("confirmed", true)
        builder.put(
            "maps_url",
            "https://www.google.com/maps/search/?api=1&query=Signature%20Flight%20Support%2C%20London%20Luton",
        )
    }

    /**
     * Has no maps_url and sets confirmed to false.
     */
    private fun meetingPointPending(builder: JsonObjectBuilder) {
        builder.put("label", "Meeting point and arrive-by time")
        builder.put("text", "The operator has not confirmed these yet.")
        builder.put("confirmed", false)
    }

    /**
     * True when the current stage's position in JOURNEY_STAGES is at or after the position of s.
     * For a list a, b, c with journeyStage b, a and b are reached and c is not. A name absent from
     * the list has index -1, so an unknown s counts as reached by any non-null stage.
     */
    private fun stageReached(server: FakeRentafenServer, s: String): Boolean {
        val stage = server.journeyStage
        return stage != null &&
            JOURNEY_STAGES.indexOf(stage) >=
            JOURNEY_STAGES.indexOf(s)
    }

    /**
     * The fields are written in a fixed order; only the handling object varies, by flightDay.
     */
    private fun flightBrief(server: FakeRentafenServer, builder: JsonObjectBuilder) {
        builder.put("available", true)
        builder.put("title", "Your flight brief")
        builder.put("headline", "London Luton to Nice")
        builder.putJsonArray("lines") {
            flightBriefLines(this)
        }
        builder.put("aircraft_now", "The aircraft is at London Luton.")
        if (server.flightDay == "brief_fbo") {
            builder.putJsonObject("handling") {
                meetingPointConfirmed(this)
            }
        } else {
            builder.putJsonObject("handling") {
                meetingPointPending(this)
            }
        }
        builder.put("bring", "Each passenger's passport.")
    }

    /**
     * operator_confirmed is always true here, and the new departure time appears only inside the
     * text, not as its own field.
     */
    private fun delayConfirmed(builder: JsonObjectBuilder) {
        builder.put("outcome", "delay_confirmed")
        builder.put("title", "An update on your flight")
        builder.put("operator_confirmed", true)
        builder.put(
            "text",
            "An update on your flight: the operator has confirmed a delay. The new departure time is 11:30 UTC. Your broker can help with any changes to your plans.",
        )
    }

    /**
     * Both push_platform and push_token are named in the one error string.
     */
    private fun pushRequiredError(builder: JsonObjectBuilder) {
        builder.put(
            "error",
            "invalid: push_platform (fcm or apns) and push_token are required to allow updates",
        )
    }

    /**
     * Each Triple supplies key, label and placeholder, and the four topics are emitted in list
     * order.
     */
    private fun feedbackTopics(builder: JsonArrayBuilder) {
        listOf(
            Triple("flight", "The flight", "How was the flight itself?"),
            Triple(
                "crew",
                "Aircraft and crew",
                "The aircraft, the cabin and the crew",
            ),
            Triple(
                "operator",
                "For the operator",
                "Anything the operator could do better. The team can pass it on.",
            ),
            Triple("rentafen", "For Rentafen", "Anything we could do better next time"),
        ).forEach { (k, l, p) ->
            builder.add(
                buildJsonObject {
                    put("key", k)
                    put("label", l)
                    put("placeholder", p)
                },
            )
        }
    }
}
