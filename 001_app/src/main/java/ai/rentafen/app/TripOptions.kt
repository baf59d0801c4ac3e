package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

/** Up to 5 options for a trip, with the recommended one. */
data class TripOptions(
    val tripId: String?,
    val state: String,
    val options: List<TripOption>,
    val recommendedId: String?,
    val recommendedReason: String?,
    val moreAvailable: Int,
    val optionsVersion: String? = null,
) {
    /** The recommended option: matched by id, else the first one flagged as recommended. */
    val pick: TripOption? get() = options.firstOrNull { it.id == recommendedId } ?: options.firstOrNull { it.recommended }
    /**
     * False for "preparing" even when the payload carried options.
     */
    val ready get() = options.isNotEmpty()

    companion object {
        fun from(o: JsonObject?): TripOptions? {
            o ?: return null
            // Unparseable and blank-id options are dropped before the cap of 5, so they never take
            // a slot.
            val opts = o.arr("options").mapNotNull { TripOption.from(it as? JsonObject) }
                .filter { it.id.isNotBlank() }.take(5)
            // Without a shortlist_state, the state is inferred: "none" if no valid options remain,
            // otherwise "ready".
            val state = o.str("shortlist_state") ?: if (opts.isEmpty()) "none" else "ready"
            return TripOptions(
                tripId = o.str("trip_id"),
                // "preparing" means no options yet, even if a list arrived.
                state = state,
                options = if (state == "preparing") emptyList() else opts,
                recommendedId = o.str("recommended_option_id"),
                recommendedReason = o.str("recommended_reason"),
                moreAvailable = o.int("more_available") ?: 0,
                optionsVersion = o.str("options_version"),
            )
        }
    }
}
