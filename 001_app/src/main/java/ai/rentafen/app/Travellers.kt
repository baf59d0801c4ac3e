/*
 * Builds the traveller panel's state from a server reply, turning each traveller object into a
 * TravellerView and skipping entries that are not objects or lack a traveller_index.
 */
package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

data class Travellers(
    val tripId: String?,
    val pax: Int,
    val list: List<TravellerView>,
    val canAddInApp: Boolean,
    val leadName: String?,    // prefill.full_name
    val weightsNeeded: Boolean = false,
) {
    /**
     * Counts complete travellers only.
     */
    val ready: Int get() = list.count { it.complete }

    companion object {
        fun from(o: JsonObject): Travellers {
            val tripId = o.str("trip_id")
            // A reply without passengers_on_trip counts as one passenger.
            val pax = o.int("passengers_on_trip") ?: 1
            val list = o.arr("travellers").mapNotNull { (it as? JsonObject)?.let(TravellerView::from) }
            val canAddInApp = o.bool("can_add_in_app") ?: false
            val leadName = o.obj("prefill")?.str("full_name")
            val weightsNeeded = o.bool("weights_needed") ?: false
            return Travellers(tripId, pax, list, canAddInApp, leadName, weightsNeeded)
        }
    }
}
