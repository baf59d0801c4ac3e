package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

/**
 * One bookable aircraft option in a search result.
 */
data class TripOption(
    val id: String,
    val label: String,
    val aircraftType: String?,
    val category: String?,
    val year: Int?,
    val refurbished: String?,
    val seats: Int?,
    val photoUrl: String?,
    val price: Double?,
    val currency: String,
    val heldLabel: String?,
    val heldStatus: String?,
    val flightTimeMin: Int?,
    val included: List<String>,
    val notIncluded: List<String>,
    val notes: List<String>,
    val legFrom: String?,
    val legTo: String?,
    val legDate: String?,
    val departAt: String?,
    val recommended: Boolean,
    val recommendedReason: String?,
    val arrivedAt: String? = null,
    /** JUST IN: server-set flag for a newly surfaced option. Lapsed availability is separate
     *  and rides [heldStatus]. */
    val justIn: Boolean = false,
    /** Set when the operator declined this exact aircraft. */
    val declined: OptionDeclined? = null,
    /** Server-rendered, currency-correct price string ("Approx £24,000 exc VAT"). When present
     *  it is used verbatim instead of the app formatting [price]+[currency]. */
    val serverPriceText: String? = null,
    /** Server-built caption for this aircraft's photo. */
    val photoNote: String? = null,
    /** Structured per-option aircraft facts as (label, displayText) pairs. */
    val detailFacts: List<Pair<String, String>> = emptyList()
) {
    /** Currency-correct price string. Prefers the server-rendered [serverPriceText]; falls back
     *  to formatting [price] in its own [currency]. */
    val priceText: String?
        get() = serverPriceText ?: price?.let { money(it, currency) }

    /** "Built 2004, cabin 2019" — assembled defensively. */
    val builtText: String?
        get() {
            // A blank or whitespace-only value counts as absent, so no "cabin" suffix is ever
            // printed without a value.
            val refurb = refurbished?.trim()?.takeIf { it.isNotEmpty() }
            return when {
                // Year takes precedence. 2004 with "2019" gives "Built 2004, cabin 2019", "2019"
                // alone gives "Cabin refurbished 2019", and neither gives null.
                year != null ->
                    "Built $year" + (refurb?.let { ", cabin $it" } ?: "")
                refurb != null -> "Cabin refurbished $refurb"
                else -> null
            }
        }

    /** Tidied category, e.g. "super_midsize" → "Super midsize". */
    val categoryText: String?
        get() {
            val c = category ?: return null
            // Only underscores are replaced and only the first character is uppercased, so the
            // other words keep their server casing.
            val word = c.replace('_', ' ')
            return word.replaceFirstChar { it.uppercase() }
        }

    /** "5h 12m" built from flight_time_min. */
    val flightTimeText: String?
        get() {
            val mins = flightTimeMin ?: return null
            // Zero or negative minutes give null instead of "0h 00m".
            if (mins <= 0) return null
            val h = mins / 60
            val m = mins % 60
            // Minutes are padded to two digits but hours are not: 312 gives "5h 12m" and 65 gives
            // "1h 05m".
            return "${h}h ${m.toString().padStart(2, '0')}m"
        }

    /** True when held_status == "lapsed". */
    val lapsed: Boolean get() = heldStatus == "lapsed"

    companion object {
        fun from(o: JsonObject?): TripOption? {
            if (o == null) return null
            // An entry without option_id yields null rather than an option with a made-up id, so
            // callers must drop nulls.
            val id = o.str("option_id") ?: return null
            // Identity (origin/destination/date) lives on the first leg.
            val leg = o.arr("legs").firstOrNull() as? JsonObject
            // Missing currency falls back to "GBP", and a missing or false recommended or just_in
            // becomes false.
            return TripOption(
                id = id,
                label = o.str("label") ?: o.str("aircraft_type") ?: "Aircraft",
                aircraftType = o.str("aircraft_type"),
                category = o.str("category"),
                year = o.int("year"),
                // cabin_refurbished may arrive as a string ("2019") or a number.
                refurbished = o.str("cabin_refurbished") ?: o.int("cabin_refurbished")?.toString(),
                seats = o.int("seats"),
                photoUrl = o.str("photo_url"),
                price = o.num("price"),
                currency = o.str("currency") ?: "GBP",
                heldLabel = o.str("held_label"),
                heldStatus = o.str("held_status"),
                flightTimeMin = o.int("flight_time_min"),
                included = o.strs("included"),
                notIncluded = o.strs("not_included"),
                notes = o.strs("notes"),
                legFrom = leg?.str("from"),
                legTo = leg?.str("to"),
                legDate = leg?.str("date"),
                departAt = leg?.str("depart_at"),
                recommended = o.bool("recommended") == true,
                recommendedReason = o.str("recommended_reason"),
                arrivedAt = o.str("arrived_at"),
                justIn = o.bool("just_in") == true,
                declined = OptionDeclined.from(o.obj("declined")),
                photoNote = o.str("photo_note"),
                // The server's already-rendered, currency-correct price.
                serverPriceText = o.str("price_text"),
                // Typed detail facts; entries with a blank label or text are skipped.
                detailFacts = o.arr("detail_facts").mapNotNull { f ->
                    val x = f as? JsonObject ?: return@mapNotNull null
                    // Whitespace-only values count as blank, and a fact is kept only when both its
                    // label and its text survive.
                    val l = x.str("label")?.takeIf { it.isNotBlank() }
                    val t = x.str("text")?.takeIf { it.isNotBlank() }
                    if (l == null || t == null) null else l to t
                },
            )
        }
    }
}
