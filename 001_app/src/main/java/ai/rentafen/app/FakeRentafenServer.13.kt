/*
 * Builds a fake server's option comparison card as JSON, plus small traveller and checklist JSON
 * pieces, using kotlinx.serialization builders. Each option arrives as a pair: a positional value
 * list (id at index 0, label at index 1) and its own JSON object. compareCardRoot writes the
 * version, rows, shared rows, row labels, per-option columns and per-row winners into one object
 * builder. Cell text comes from compareCardCell, keyed by row name, and each winner comes from
 * compareCardBestOf. The helpers only append to the builder they are given.
 */
package ai.rentafen.app

import java.util.Locale
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class FakeRentafenServer : AutoCloseable {
    // Per-model stats for the compare-card spec rows: model -> Pair(range_nm, cruise_speed_kts).
    private val FAKE_MODEL_FIGURES: Map<Any?, Pair<Int?, Int?>> = emptyMap()

    private fun compareCardRowsArray(rows: List<String>, o: JsonArrayBuilder) {
        for (r in rows) o.add(JsonPrimitive(r))
    }
    /**
     * Shared rows show one text taken from the first option only; with a non-empty shared list and
     * no options, opts.first() throws NoSuchElementException.
     */
    private fun compareCardSharedArray(
        shared: List<String>,
        labels: Map<String, String>,
        opts: List<Pair<List<Any?>, JsonObject>>,
        server: FakeRentafenServer,
        o: JsonArrayBuilder,
 ) {
        for (r in shared) o.add(
            buildJsonObject {
                put("row", r)
                // A row with no label gets an empty string rather than a null field.
                put("label", labels[r].orEmpty())
                put("text", compareCardCell(server, opts.first().first, r))
            },
        )
    }
    private fun compareCardRowLabels(rows: List<String>, labels: Map<String, String>, o: JsonObjectBuilder) {
        for (r in rows) o.put(r, labels[r].orEmpty())
    }
    private fun compareCardColumns(
        opts: List<Pair<List<Any?>, JsonObject>>,
        rows: List<String>,
        server: FakeRentafenServer,
        o: JsonArrayBuilder,
 ) {
        // f is the positional value list and oj the option's JSON; index 0 and index 1 must be
        // Strings or the casts throw ClassCastException.
        for ((f, oj) in opts) {
            o.add(
                buildJsonObject {
                    put("option_id", f[0] as String)
                    put("label", f[1] as String)
                    // Only an explicit true marks the option recommended; null and false both
                    // write false.
                    put("recommended", bool(oj, "recommended") == true)
                    put("recommended_reason", str(oj, "recommended_reason"))
                    putJsonObject("cells") { compareCardColumnCells(rows, f, server, this) }
                },
            )
        }
    }
    /**
     * Price and flight time favour the lowest value, the other rows the highest; a row key is
     * written only when exactly one option wins.
     */
    private fun compareCardBestByRow(opts: List<Pair<List<Any?>, JsonObject>>, server: FakeRentafenServer, o: JsonObjectBuilder) {
        compareCardBestOf(opts, { compareCardPriceValue(it) }, true)?.let { o.put("price", it) }
        compareCardBestOf(opts, { compareCardFlightTimeValue(it) }, true)?.let { o.put("flight_time", it) }
        compareCardBestOf(opts, { compareCardSeatsValue(it) }, false)?.let { o.put("seats", it) }
        compareCardBestOf(opts, { compareCardCabinHeightValue(it) }, false)?.let { o.put("cabin_height", it) }
        compareCardBestOf(opts, { compareCardBaggageValue(it) }, false)?.let { o.put("baggage", it) }
        compareCardBestOf(opts, { compareCardAgeValue(it) }, false)?.let { o.put("age", it) }
        compareCardBestOf(opts, { compareCardRangeValue(server, it) }, false)?.let { o.put("range", it) }
        compareCardBestOf(opts, { compareCardCruiseSpeedValue(server, it) }, false)?.let { o.put("cruise_speed", it) }
    }
    /**
     * Always the same three suggested questions, in this order.
     */
    private fun compareCardQuestions(o: JsonArrayBuilder) {
        for (q in listOf("Which has more legroom?", "Can we bring skis?", "Is catering included?")) {
            o.add(JsonPrimitive(q))
        }
    }
    /**
     * Appends each option's JSON object unchanged and drops its positional list.
     */
    private fun compareCardOptionValues(opts: List<Pair<List<Any?>, JsonObject>>, o: JsonArrayBuilder) {
        for ((_, oj) in opts) o.add(oj)
    }
    private fun compareCardRoot(
        rows: List<String>,
        shared: List<String>,
        labels: Map<String, String>,
        opts: List<Pair<List<Any?>, JsonObject>>,
        server: FakeRentafenServer,
        o: JsonObjectBuilder,
 ) {
        o.put("v", 3)
        o.putJsonArray("rows") { compareCardRowsArray(rows, this) }

        o.putJsonArray("shared") { compareCardSharedArray(shared, labels, opts, server, this) }

        o.putJsonObject("row_labels") { compareCardRowLabels(rows, labels, this) }

        o.putJsonArray("columns") { compareCardColumns(opts, rows, server, this) }

        o.putJsonObject("best_by_row") { compareCardBestByRow(opts, server, this) }
    }
    /**
     * Maps one row name to display text from the positional list. For example, flight_time reads
     * minutes at index 10, so 135 gives "2h 15m" and 65 gives "1h 05m". Range uses UK grouping, so
     * 3200 gives "3,200 nm". Age adds index 5 after " · " only when it is non-null. Photo and
     * unknown rows give null.
     */
    private fun compareCardCell(server: FakeRentafenServer, f: List<Any?>, r: String): String? = when (r) {
            "flight_time" -> { val m = f[10] as Int; "${m / 60}h ${(m % 60).toString().padStart(2, '0')}m" }
            "aircraft" -> "${f[1]} · ${(f[3] as String).replace('_', ' ')}"
            "stops" -> server.stopsText(f)
            "seats" -> "${f[6]}"
            "age" -> (f[5] as String?)?.let { "${f[4]} · $it" } ?: "${f[4]}"
            "range" -> server.FAKE_MODEL_FIGURES[f[2]]?.first?.let { "%,d nm".format(Locale.UK, it) }
            "cruise_speed" -> server.FAKE_MODEL_FIGURES[f[2]]?.second?.let { "$it kts" }
            "cabin_height" -> "%.2f m".format(f[11] as Double)
            "baggage" -> "%.1f m³".format(f[12] as Double)
            "included" -> (f[13] as List<*>).joinToString(", ")
            "held_until" -> f[8] as String
            "price" -> money(f[7] as Int, "GBP")
            "photo" -> null
            else -> null
        }
    // Option id with the single best value for the row; null when several options tie.
    private fun compareCardBestOf(opts: List<Pair<List<Any?>, JsonObject>>, sel: (List<Any?>) -> Double, low: Boolean): String? {
        // Pairs each option id with its selected value, keeping option order.
        val vs = opts.map { val f = it.first; (f[0] as String) to sel(f) }
        // minOf and maxOf throw NoSuchElementException on an empty list; a NaN value makes b NaN,
        // which matches nothing, so the result is null.
        val b = if (low) vs.minOf { it.second } else vs.maxOf { it.second }
        // Prices 1200, 1500, 1200 with low=true give b=1200 matched twice, so the result is null;
        // 1200, 1500, 1300 give the first option's id.
        return vs.filter { it.second == b }.singleOrNull()?.first
    }
    /**
     * Keeps the first character and stars the rest, so "Smith" becomes "S****"; the coercion turns
     * the empty string's -1 count into 0, avoiding repeat's exception, and yields "".
     */
    private fun travellerJsonMask(w: String) = (w.take(1) + "*".repeat((w.length - 1).coerceAtLeast(0)))
    /**
     * A field counts as present when base is true or the key exists, even with a null saved value.
     */
    private fun travellerJsonHas(saved: Map<String, String?>, f: String, base: Boolean) = base || saved.containsKey(f)
    private fun travellerJsonMissing(missing: List<String>, arr: JsonArrayBuilder) {
        for (m in missing) { arr.add(JsonPrimitive(m)) }
    }
        /** One checklist row; returns whether the row was added. */
        private fun checklistJsonRow(
            arr: JsonArrayBuilder,
            key: String,
            title: String,
            state: String,
            detail: String,
            holder: String? = null,
            action: String? = null,
            label: String? = null,
 ): Boolean {
            // Null holder, action or label are written as JSON null, so every row carries all
            // seven keys; the builder's add result is returned.
            return arr.add(buildJsonObject {
                put("key", key)
                put("title", title)
                put("state", state)
                put("detail", detail)
                put("holder", holder)
                put("action", action)
                put("action_label", label)
            })
        }

}
