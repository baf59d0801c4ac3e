package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

/**
 * The wallet response for one trip: the lead traveller's passport
 * state, the trip's documents, its checklist and whether money
 * details are visible.
 */
data class Wallet(
    val tripId: String?,
    val passportOnFile: Boolean,
    /** When the lead traveller's passport was uploaded, if known. */
    val passportUploaded: String?,
    val docs: List<TripDoc>,
    /** The selected trip's checklist. */
    val checklist: List<CheckItem> = emptyList(),
    /** The trip id the caller asked for. */
    val forTrip: String? = null,
    /** Whether the trip's money details are shown, as the server reports it. */
    val moneyVisible: Boolean? = null,
) {
    companion object {
        fun from(o: JsonObject, tripId: String?): Wallet {
            val trips = o.arr("trips").mapNotNull { it as? JsonObject }
            // The requested trip, or the first one when it is not listed.
            val t: JsonObject? =
                trips.firstOrNull { it.str("trip_id") == tripId }
                    ?: trips.firstOrNull()
            // Entries that are not objects or have no kind are dropped. A missing available flag
            // counts as false, while on_file stays null so the passport fallback below can apply.
            val docs = (t?.arr("documents") ?: emptyList()).mapNotNull {
                val d = it as? JsonObject ?: return@mapNotNull null
                TripDoc(
                    kind = d.str("kind") ?: return@mapNotNull null,
                    status = d.str("status"),
                    available = d.bool("available") ?: false,
                    onFile = d.bool("on_file"),
                    uploaded = d.str("uploaded"),
                )
            }
            // If several passport documents are listed, only the first is used.
            val passport = docs.firstOrNull { it.kind == "passport_lead_traveller" }
            // When no trip is listed, tripId falls back to the requested id. passportOnFile
            // prefers the document's on_file, then the top-level passport_on_file, then false.
            return Wallet(
                tripId = t?.str("trip_id") ?: tripId,
                passportOnFile = passport?.onFile ?: o.bool("passport_on_file") ?: false,
                passportUploaded = passport?.uploaded,
                docs = docs,
                checklist = (t?.arr("checklist") ?: emptyList())
                    .mapNotNull { (it as? JsonObject)?.let { c -> CheckItem.from(c) } },
                forTrip = tripId,
                moneyVisible = t?.bool("money_visible"),
            )
        }
    }
}
