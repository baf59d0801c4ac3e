/*
 * Builds a fake Rentafen server's responses as server-sent events, using canned JSON fragments for
 * quotes, aircraft cards, operator questions and payment screens. Each fragment is a getter that
 * returns an extension lambda on a kotlinx JSON builder, so callers run it inside buildJsonObject
 * or putJsonArray to add entries in place. The only mutable state is turnDelayMs and the
 * operatorQuestions list. writeEvent sends each frame and then pauses.
 */
package ai.rentafen.app

import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class FakeRentafenServer : AutoCloseable {

    /**
     * Volatile so a delay set on another thread is seen by the thread writing events; at 0 there
     * is no pause between events.
     */
    @Volatile
    private var turnDelayMs: Long = 0L

    /**
     * A copy-on-write list lets forEach walk a snapshot while other threads add questions, so
     * building the JSON does not fail on concurrent changes.
     */
    private val operatorQuestions = CopyOnWriteArrayList<FakeQuestion>()

    /**
     * The getter returns a new lambda each time, and the list is read only when that lambda runs,
     * so the output reflects the questions present at that moment.
     */
    private val fillOperatorQuestions: JsonArrayBuilder.() -> Unit
        get() = {
                operatorQuestions.forEach { q ->
                    add(buildJsonObject {
                        put("option_id", q.optionId)
                        put("question", q.question)
                        put("state", q.state)
                        // Any state other than "answered" or "not_sent" falls to the waiting text,
                        // so unknown states still get a line.
                        put(
                            "line",
                            when (q.state) {
                                "answered" -> "The operator replied"
                                "not_sent" -> "This one could not be sent to the operator. It is noted on your trip for the team."
                                else -> "With the operator. Operators usually answer within a few working hours, and we will tell you here."
                            },
                        )
                        // The answer is only shown once the question is answered.
                        put("answer", if (q.state == "answered") q.answer?.let { JsonPrimitive(it) } ?: JsonNull else JsonNull)
                        put("asked_at", q.askedAt)
                        // The key is always present: a null answeredAt becomes an explicit JSON
                        // null rather than being left out.
                        put("answered_at", q.answeredAt?.let { JsonPrimitive(it) } ?: JsonNull)
                    })
                }
            }

    private val addLightJetQuote: JsonArrayBuilder.() -> Unit
        get() = { add(buildJsonObject { put("category", "light_jet"); put("price_low", 6800); put("price_high", 9400); put("currency", "GBP") }) }

    private val addLightJetRecommended: JsonArrayBuilder.() -> Unit
        get() = { add(buildJsonObject { put("category", "light_jet"); put("price_low", 9600); put("price_high", 16400); put("currency", "GBP"); put("budget_band", "recommended") }) }

    /**
     * Uses the same light_jet category as addLightJetQuote, but with the higher 14200 to 18900
     * range.
     */
    private val addJetQuote: JsonArrayBuilder.() -> Unit
        get() = { add(buildJsonObject { put("category", "light_jet"); put("price_low", 14200); put("price_high", 18900); put("currency", "GBP") }) }

    private val addMidsizeRecommended: JsonArrayBuilder.() -> Unit
        get() = { add(buildJsonObject { put("category", "midsize_jet"); put("price_low", 19800); put("price_high", 24600); put("currency", "GBP"); put("budget_band", "recommended") }) }

    private val addHeavyJet: JsonArrayBuilder.() -> Unit
        get() = { add(buildJsonObject { put("category", "heavy_jet"); put("price_low", 26400); put("price_high", 31800); put("currency", "GBP") }) }

    /**
     * Adds three entries in this order, and only the midsize one carries the recommended budget
     * band.
     */
    private val addJetQuotes: JsonArrayBuilder.() -> Unit
        get() = { addJetQuote(); addMidsizeRecommended(); addHeavyJet() }

    // Writes one server-sent event, then waits turnDelayMs before the next one.
    private fun writeEvent(os: OutputStream, name: String, data: JsonObject) {
        // Each frame is an event line, a data line and a blank line that ends it. JsonObject's
        // toString is compact and escapes newlines inside strings, so the data stays on one line.
        os.write("event: $name\ndata: $data\n\n".encodeToByteArray())
        os.flush()
        // The sleep comes after the flush so the client already has this event during the pause;
        // it blocks the calling thread.
        Thread.sleep(turnDelayMs)
    }

    private val addStringItems: JsonArrayBuilder.(List<String>) -> Unit
        get() = { values -> for (value in values) add(JsonPrimitive(value)) }

    /**
     * Only the outer bounds vary: with lo 21000 and hi 34000 you get light_jet 21000 to 26000 and
     * midsize_jet 27000 to 34000.
     */
    private val addEstimateRange: JsonArrayBuilder.(Int, Int) -> Unit
        get() = { lo, hi ->
        add(buildJsonObject { put("category", "light_jet"); put("price_low", lo); put("price_high", 26000); put("currency", "GBP"); put("budget_band", "recommended") })
        add(buildJsonObject { put("category", "midsize_jet"); put("price_low", 27000); put("price_high", hi); put("currency", "GBP") })
    }

    private val addProofCards: JsonArrayBuilder.() -> Unit
        get() = {
        add(buildJsonObject {
            put("aircraft_type", "Citation XLS+")
            put("year", 2019)
            put("price", 21400)
            put("currency", "GBP")
            put("aircraft_profile", buildJsonObject { put("category", "midsize_jet"); put("seats", 8) })
        })
        add(buildJsonObject {
            // The long name exercises long text, and cabin_refurbished is sent as a string, not a
            // number.
            put("aircraft_type", "Embraer Phenom 300E with a very long variant name")
            put("year", 2021)
            put("cabin_refurbished", "2024")
            put("price", 18900)
            put("currency", "GBP")
            put("aircraft_profile", buildJsonObject { put("category", "light_jet"); put("seats", 7) })
        })
    }

    private val addPayOptions: JsonArrayBuilder.() -> Unit
        get() = {
        listOf("today" to "Today", "yesterday" to "Yesterday", "earlier" to "Earlier").forEach { (k, l) ->
            add(buildJsonObject { put("key", k); put("label", l) })
        }
    }

    private val fillPayScreen: JsonObjectBuilder.() -> Unit
        get() = {
        put("eyebrow", "Paying the operator")
        put("headline", "Thank you for letting us know")
        put("body", "We will ask the operator to confirm your payment has arrived and tell you here. A bank transfer can take up to a working day.")
        put("question", "When did you pay?")
        putJsonArray("options") { addPayOptions() }
        put("confirm_label", "Confirm")
        put("note_tool", "app_operator_paid")
    }

    private val addPaymentParts: JsonArrayBuilder.() -> Unit
        get() = { add(JsonPrimitive("Deposit")); add(JsonPrimitive("Balance")) }

    private val fillPayments: JsonObjectBuilder.() -> Unit
        get() = {
        put("label", "Your quoted price")
        put("amount_text", "\u00a318,400")
        putJsonArray("parts") { addPaymentParts() }
    }

}
