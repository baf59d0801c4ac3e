package ai.rentafen.app

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class FakeRentafenServer : AutoCloseable {
    private val tripId = "trip_demo"

    // Whether the lead traveller's passport page has been uploaded.
    @Volatile private var passportOnFile = false

    // How many of the option fixtures count as found.
    @Volatile private var optionCount = 3
    private val declinedOptions = java.util.concurrent.ConcurrentHashMap<String, String>()

    private val FAKE_PICK_REASON = "Best value for your route."

    private val optionFixtures: List<List<Any>> = emptyList()

    private fun shortlist(): List<Pair<List<Any>, JsonObject>> {
        // take returns every fixture when there are fewer than optionCount. Element 0 of each
        // fixture is its option id string.
        val attempt = optionFixtures.take(optionCount)
        // Declined options move to the end of the list. The pick is the first option that is
        // still live, so declining it promotes the next one.
        val live = attempt.filter { declinedOptions[it[0] as String] == null }
        // pickId is null when every option is declined, so no option is marked as recommended.
        val pickId = live.firstOrNull()?.get(0) as String?
        return (live + attempt.filter { declinedOptions[it[0] as String] != null })
            .mapIndexed { i, f ->
                val id = f[0] as String
                f to buildJsonObject {
                    // The recommendation keys are set below from the current decline state,
                    // not copied from the fixture.
                    optionJson(f, attempt.indexOf(f)).forEach { (key, value) ->
                        if (key !in listOf("recommended", "recommended_reason", "ordinal")) {
                            put(key, value)
                        }
                    }
                    // Ordinal is the 1-based position after declined options move to the end. With
                    // three options and the first declined, the second gets 1 and the declined one
                    // gets 3. optionJson still receives the option's original index in attempt.
                    put("ordinal", i + 1)
                    put("recommended", id == pickId)
                    if (id == pickId) put("recommended_reason", FAKE_PICK_REASON)

                    // The declined tile — null while the option is live.
                    val declinedReason = declinedOptions[id]
                    if (declinedReason != null) {
                        put("declined", buildJsonObject {
                            put("reason", declinedReason)
                            // The timestamp is taken when the list is built, so it changes on
                            // every call.
                            put("declined_at", Instant.now().toString())
                            put("can_undo", true)
                            put("undo_label", "Undo")
                        })
                    } else {
                        put("declined", JsonNull)
                    }
                }
            }
    }

    /**
     * Builds the comparison card. A row with the same answer for every quote is listed as
     * shared instead of being shown as a difference.
     */
    private fun compareCard(ids: List<String>): JsonObject {
        // Which quotes to show. Empty means all.
        val opts = shortlist().filter { ids.isEmpty() || it.second.str("option_id") in ids }

        val allRows = listOf(
            "photo", "aircraft", "price", "included", "held_until", "flight_time", "stops",
            "seats", "range", "cruise_speed", "cabin_height", "baggage", "age", "safety",
        )
        /**
         * The specs are facts about the aircraft type, so several quotes can share one value.
         * They bypass the shared-row rule and stay on their own rows.
         */
        val specRows = setOf("seats", "range", "cruise_speed", "cabin_height", "baggage", "age")
        val labels = mapOf(
            "aircraft" to "Aircraft",
            "price" to "All-in price",
            "included" to "What's included",
            "held_until" to "Held",
            "flight_time" to "Flight time",
            "stops" to "Route",
            "seats" to "Seats",
            "range" to "Range",
            "cruise_speed" to "Cruise speed",
            "cabin_height" to "Cabin height",
            "baggage" to "Luggage",
            "age" to "Built · cabin refreshed",
            "safety" to "Safety rating",
        )
        val head = setOf("photo", "aircraft", "price")

        val shared =
            allRows.filter { row ->
                if (row in head || row in specRows) return@filter false
                // With no quotes, cells is empty and all() is true, so every row outside head and
                // specRows counts as shared.
                val cells = opts.map { compareCardCell(this, it.first, row) }
                // A null cell means no data for that quote, so a row with any null is never shared.
                cells.all { it != null && it == cells[0] }
            }
        val rows =
            allRows.filter { row ->
                if (row in head) true else row !in shared &&
                    // A row with no value for any quote is left out.
                    opts.any { compareCardCell(this, it.first, row) != null }
            }

        return buildJsonObject {
            put("trip_id", tripId)
            put("basis", "quotes")
            put("route_label", "London Luton → Nice")
            // first() throws when no option matches ids, so at least one must match. Without a
            // filter this is the live pick, because shortlist puts it first.
            put("suggested_option_id", opts.first().first[0] as String)
            put("suggestion_reason", "The one we recommended in your options email.")
            putJsonArray("questions") { buildQuestions(this) }
            putJsonArray("options") { buildOptions(opts, this) }
            putJsonObject("grid") { buildGrid(rows, shared, labels, opts, this@FakeRentafenServer, this) }
        }
    }

    @Volatile var passportBytesSeen = 0

    @Volatile var passengersOpen = false

    val travellerScans: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    val savedDetails: MutableMap<Int, Map<String, String>> = ConcurrentHashMap()

    /**
     * Iterating a synchronized list still needs a lock held on the list itself.
     */
    val saveCalls: MutableList<Set<String>> = java.util.Collections.synchronizedList(mutableListOf())

    @Volatile var weightsNeeded = false

    /**
     * Per-traveller details: what is still missing and what is on file.
     */
    private fun travellerJson(i: Int): JsonObject =
        buildJsonObject {
            val saved = savedDetails[i].orEmpty()
            // The lead traveller's scan is tracked separately from the others.
            val scan = if (i == 0) passportOnFile else i in travellerScans
            fun has(field: String, base: Boolean) = hasDetail(saved, field, base)
            val named = has("full_name", i <= 2)
            // Only traveller 1 is passed true as the base for the document fields.
            val filled = i == 1
            val missing =
                buildList {
                    if (!named) add("full_name")
                    // The lead traveller is not asked for these document fields.
                    if (i != 0) {
                        if (!has("date_of_birth", filled)) add("date_of_birth")
                        if (!has("nationality", filled)) add("nationality")
                        if (!has("passport_number", filled)) add("passport_number")
                        if (!has("passport_expiry", filled)) add("passport_expiry")
                    }
                    // Weight is only required while weightsNeeded is set, and its base is always
                    // false.
                    if (weightsNeeded && !has("weight_kg", false)) add("weight_kg")
                    if (!scan) add("passport_photo_page")
                }
            put("traveller_index", i)
            put("lead_traveller", i == 0)
            put("complete", missing.isEmpty())
            putJsonArray("missing") { buildMissing(missing, this) }
            // Seeded names so the tiles read as three people on screen.
            if (named) {
                val masked =
                    saved["full_name"]?.split(' ')?.joinToString(" ") { initialWord(it) }
                        ?: listOf("C******** H***", "T** H***", "A** H***")[i]
                put("name", masked)
            }
            // The lead traveller still shows an expiry, even though they are never asked for one.
            if (has("passport_expiry", filled || i == 0)) {
                // Keeps year and month, so "2031-03-15" becomes "2031-03".
                put("passport_expiry", saved["passport_expiry"]?.take(7) ?: "2031-03")
            }
            if (has("nationality", filled)) put("nationality", saved["nationality"] ?: "GB")
            // Only the last three digits of the passport number are sent.
            if (has("passport_number", false)) {
                // "123456789" is sent as "ending 789".
                put("passport_number", "ending ${saved["passport_number"]?.takeLast(3) ?: "789"}")
            }
            if (has("date_of_birth", false)) put("date_of_birth", "on file")
            if (has("weight_kg", false)) put("weight", "on file")
            // toInt throws NumberFormatException if the saved bags value is not a whole number.
            saved["bags"]?.let { put("bags", it.toInt()) }
            put("passport_photo_page", if (scan) "on file" else "not yet")
        }

}
