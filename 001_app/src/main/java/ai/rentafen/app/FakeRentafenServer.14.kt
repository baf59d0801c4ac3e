package ai.rentafen.app

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Holds the live trip and session state that the companion's JSON builders read through a server
 * reference.
 */
class FakeRentafenServer : AutoCloseable {

    companion object {
        /**
         * The booked flag switches every display value between two fixed trips. The route row
         * keeps its own lock message whatever stageLock is. The return date falls back to a
         * one-way lock, so with booked false and stageLock null, route and return date come out
         * locked while the other four rows are editable.
         */
        private fun editSheetRows(booked: Boolean, stageLock: String?): JsonArray = buildJsonArray {
            add(
                editSheetField(
                    key = "route", label = "Route", tap = "route",
                    display = if (booked) "LTN to NCE" else "LTN to GVA", input = "route",
                    lock = "A different route is a new trip. Use New trip.",
                )
            )
            add(
                editSheetField(
                    key = "departure_date", label = "Departure date", tap = "departure date",
                    display = if (booked) FakeDay.dowLong(FakeDay.DEP) else FakeDay.dowLong(FakeDay.DEP + 31),
                    input = "date", lock = stageLock,
                )
            )
            add(
                editSheetField(
                    key = "return_date", label = "Return date", tap = "return date",
                    display = if (booked) FakeDay.dowLong(FakeDay.RET) else null,
                    input = "date", lock = stageLock ?: "One way. Ask rentafen to add a return.",
                )
            )
            add(
                editSheetField(
                    key = "passengers", label = "Passengers", tap = "passengers",
                    display = if (booked) "4" else "2", input = "number", lock = stageLock,
                )
            )
            add(
                editSheetField(
                    key = "aircraft_category", label = "Aircraft", tap = "aircraft",
                    display = if (booked) "Midsize Jet" else "Light Jet",
                    input = "choice", lock = stageLock,
                )
            )
            add(
                editSheetField(
                    key = "special_requests", label = "Special requests", tap = "special requests",
                    display = null, input = "text", lock = stageLock,
                )
            )
        }

        /**
         * A row counts as editable exactly when lock is null. A null display or lock is written as
         * a JSON null rather than dropped. The change_message ends open for the user's value, so
         * tap "passengers" gives "Change my trip: passengers to ".
         */
        private fun editSheetField(
            key: String,
            label: String,
            tap: String,
            display: String?,
            input: String,
            lock: String?,
        ): JsonObject = buildJsonObject {
            put("key", key)
            put("label", label)
            put("display", display)
            put("input", input)
            put("editable", lock == null)
            put("lock", lock)
            put("change_message", "Change my trip: $tap to ")
        }

        /**
         * Exactly one button carries the voice style. When the call is free, call_now takes it and
         * book drops to secondary. Otherwise book is the only button and takes voice.
         */
        private fun callOfferCardButtons(server: FakeRentafenServer): JsonArray = buildJsonArray {
            if (server.callFree) {
                add(buildJsonObject {
                    put("id", "call_now")
                    put("label", "Call now")
                    put("style", "voice")
                })
            }
            add(buildJsonObject {
                put("id", "book")
                put("label", "Book a time")
                put("style", if (server.callFree) "secondary" else "voice")
            })
        }

        private fun contextJsonEmpty(): JsonObject = buildJsonObject { }

        private fun contextJsonEmptyArray(): JsonArray = buildJsonArray { }

        /**
         * Every key is always present. With desk false, desk_shift is "none" whatever the server
         * holds, and desk_agent_name is an explicit null.
         */
        private fun contextJsonDesk(desk: Boolean, server: FakeRentafenServer): JsonObject = buildJsonObject {
            put("desk", desk)
            put("desk_shift", if (desk) server.deskShift else "none")
            if (desk) put("desk_agent_name", "Sam") else put("desk_agent_name", JsonNull)
        }

        private fun profileJsonPrefs(server: FakeRentafenServer): JsonObject = buildJsonObject {
            // Entries are sorted by key because the concurrent map has no defined iteration order,
            // and sorting keeps the output stable between calls.
            server.profilePrefs.entries.sortedBy { it.key }.forEach { (k, v) -> put(k, v) }
        }

        private fun profileJsonDefaults(): JsonObject = buildJsonObject {
            put("travels_with_pets", "no")
            put("appearance_warmth", "default")
        }

        private fun profileJsonAccount(server: FakeRentafenServer): JsonObject = buildJsonObject {
            put("on_file", server.passportOnFile)
            put("trip_id", server.tripId)
            put("manage_in", "wallet")
        }

        // Reads the value of key k from query string q and URL-decodes it; null when absent.
        private fun lookupQueryParam(q: String, k: String): String? =
            Regex("""(?:^|&)$k=([^&]*)""").find(q)?.groupValues?.get(1)?.let { java.net.URLDecoder.decode(it, "UTF-8") }

        /**
         * A missing push token is sent as an empty string rather than omitted. The ttl of "3600s"
         * keeps the message for one hour.
         */
        private fun pushPayloadBody(server: FakeRentafenServer, type: String): JsonObject = buildJsonObject {
            put("token", server.pushToken ?: "")
            putJsonObject("data") {
                put("type", type)
                put("trip_id", server.tripId)
            }
            putJsonObject("android") {
                put("priority", "HIGH")
                put("ttl", "3600s")
            }
        }

        /**
         * The Nice-specific hero image comes first and the default one second, both built on the
         * server's base URL.
         */
        private fun tripHeroUrls(server: FakeRentafenServer): JsonArray = buildJsonArray {
            add(JsonPrimitive("${server.base}/api/v1/trip-hero/NCE"))
            add(JsonPrimitive("${server.base}/api/v1/trip-hero/default"))
        }

        /**
         * Only the "options" key yields an entry: a single options_ready item carrying the current
         * option count. Every other key gives an empty array.
         */
        private fun tripOptionsReady(key: String, server: FakeRentafenServer): JsonArray = buildJsonArray {
            if (key == "options") {
                add(buildJsonObject {
                    put("key", "options_ready")
                    put("count", server.optionCount)
                })
            }
        }

        /**
         * Undo is offered only while the state is "pending", with 600 seconds left. Any other
         * state reports 0 and can_undo false.
         */
        private fun tripChosenState(state: String, server: FakeRentafenServer): JsonObject = buildJsonObject {
            put("state", state)
            put("option_id", server.chosenOptionId)
            // the letter follows the chosen option's position among the fixtures
            val letterIndex = server.optionFixtures.indexOfFirst { it[0] == server.chosenOptionId }
            put("option_letter", ('A' + letterIndex).toString())
            put("undo_seconds_left", if (state == "pending") 600 else 0)
            put("can_undo", state == "pending")
            put("can_withdraw", server.withdrawAllowed)
        }

        /**
         * The meta line appears only for "searching". The action_label is null when action is null
         * or has no entry in FAKE_ACTION_LABEL.
         */
        private fun tripSummary(
            key: String,
            eyebrow: String,
            title: String,
            body: String,
            action: String?,
            server: FakeRentafenServer,
        ): JsonObject = buildJsonObject {
            put("key", key)
            put("eyebrow", eyebrow)
            put("title", title)
            put("body", body)
            put("meta", if (key == "searching") "2 options in so far · we will tell you when they are ready" else null)
            put("action", action)
            put("action_label", action?.let { server.FAKE_ACTION_LABEL[it] })
            if (key == "options") {
                // The count picks the noun, so 1 gives "1 option · our pick first ·" and 3 gives
                // "3 options ·".
                put("sub_line",
                    "${server.optionCount} ${if (server.optionCount == 1) "option" else "options"} · our pick first · all-in prices for the whole aircraft")
                put("next_line", "Next: pick one and we ask the operator to confirm it. Nothing is booked.")
                put("option_action_label", "Request confirmation")
            }
            if (key == "chosen") {
                // the operator's answer, when there is one, replaces eyebrow, title and body
                fakeOperatorAnswer(server)?.let { echo ->
                    put("eyebrow", echo["eyebrow"]!!)
                    put("title", echo["title"]!!)
                    put("body", echo["body"]!!)
                }
            }
        }

        private fun tripTextClients(answer: String): JsonObject = buildJsonObject {
            put("clients", true)
            put("text", answer)
        }

        /**
         * With clients false the label is ignored. A label of "Pay deposit" becomes "Over to you:
         * pay deposit", and an empty label gives "Over to you: " with nothing after it.
         */
        private fun tripClientsLabel(clients: Boolean, label: String?): JsonObject = buildJsonObject {
            put("clients", clients)
            val text = when {
                !clients -> "Nothing for you to do now"
                label != null -> {
                    // lowercase the first letter, then prefix
                    val lower = if (label.isEmpty()) label else label[0].lowercase() + label.substring(1)
                    "Over to you: $lower"
                }
                else -> "Over to you"
            }
            put("text", text)
        }

        /**
         * All amounts are fixed text and are not computed from any server state.
         */
        private fun tripDepositCard(): JsonObject = buildJsonObject {
            put("eyebrow", "Deposit")
            put("title", "Your aircraft is confirmed")
            put(
                "body",
                "Next is your deposit of £1,284, part of your £18,400 quoted price, not an extra. Paying it releases your agreement to read and sign.",
            )
            put("pay_label", "Pay £1,284")
            put("question_label", "What it covers")
            put("question_words", "What is the deposit for?")
        }
    }

    private val tripId: String

    /**
     * These fields are read by the companion builders, so volatile makes a write from one thread
     * visible to a builder running on another.
     */
    @Volatile
    private var passportOnFile: Boolean

    @Volatile
    private var optionCount: Int

    /**
     * Matched against the first element of each fixture to find the option letter. It is written
     * out as null in the chosen state when no option is set.
     */
    @Volatile
    private var chosenOptionId: String?

    @Volatile
    private var withdrawAllowed: Boolean

    /**
     * Maps action ids to the labels that tripSummary puts in action_label.
     */
    private val FAKE_ACTION_LABEL: Map<String, String>

    /**
     * The first element of each inner list is the option id. A fixture's position in this list
     * decides its letter.
     */
    private val optionFixtures: List<List<Any>>

    @Volatile
    private var pushToken: String? = null

    /**
     * False by default, so the call card shows only the book button until this is set.
     */
    @Volatile
    private var callFree = false

    /**
     * Reported only when the desk context is built with desk true.
     */
    @Volatile
    private var deskShift: String = "none"

    /**
     * Written concurrently and read by profileJsonPrefs, which emits the entries in sorted key
     * order.
     */
    private val profilePrefs = ConcurrentHashMap<String, String>()

}
