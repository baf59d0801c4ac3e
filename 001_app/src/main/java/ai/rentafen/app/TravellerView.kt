package ai.rentafen.app

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// One row in the traveller panel, parsed from a traveller object in the server
// reply. Document fields arrive in the server's masked/presence form: some are
// kept as the masked text, others only as whether they are on file.
data class TravellerView(
    val index: Int,          // traveller_index
    val lead: Boolean,       // lead_traveller
    val complete: Boolean,
    val missing: List<String>, // labels of the details still missing
    val maskedName: String?, // null if unknown
    val expiry: String?,
    val nationality: String?,
    val photoOnFile: Boolean,
    val passportMasked: String? = null,
    val dobOnFile: Boolean = false,
    val weightOnFile: Boolean = false,
    val bags: Int? = null,
) {
    // Not complete yet, but some of the traveller's details are already on file.
    val started: Boolean
        get() = !complete && (
            maskedName != null ||
                photoOnFile ||
                expiry != null ||
                nationality != null
            )

    companion object {
        fun from(o: JsonObject): TravellerView? {
            // A traveller with no readable index yields null, so callers drop that row instead of
            // showing it.
            val index = o.int("traveller_index") ?: return null
            // Absent flags count as false, so a missing field never marks a traveller as lead or
            // complete.
            val lead = o.bool("lead_traveller") ?: false
            val complete = o.bool("complete") ?: false
            // Entries that are not plain text values, or are JSON null, are skipped.
            val missing = o.arr("missing")
                .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            // photo, date of birth and weight are reduced to presence flags
            val maskedName = o.str("name")
            val expiry = o.str("passport_expiry")
            val nationality = o.str("nationality")
            // Only the exact text "on file" sets the flag; any other value reads as not on file.
            val photoOnFile = o.str("passport_photo_page") == "on file"
            val passportMasked = o.str("passport_number")
            // Any non-null value counts as on file; the text itself is not kept.
            val dobOnFile = o.str("date_of_birth") != null
            val weightOnFile = o.str("weight") != null
            // Null when the server sends no bag count.
            val bags = o.int("bags")
            return TravellerView(
                index, lead, complete, missing, maskedName, expiry, nationality, photoOnFile,
                passportMasked, dobOnFile, weightOnFile, bags,
            )
        }
    }
}
