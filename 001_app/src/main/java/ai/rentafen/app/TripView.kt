package ai.rentafen.app

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Everything the trip screen shows about one trip, in one immutable bundle.
 *
 * Equality is by the fields' own equality, and every field is a scalar, an
 * immutable list or another view, so equal inputs still mean equal state.
 */
data class TripView(
    val id: String,
    val origin: String?,
    val originName: String?,
    val destination: String?,
    val destinationName: String?,
    val departureDate: String?,
    val returnDate: String?,
    val passengers: Int?,
    val tripType: String?,
    val category: String?,
    val status: String?,
    val heroPhotoUrl: String? = null,
    val heroPhotoSource: String? = null,
    val heroPhotoAlt: String? = null,
    val heroFallbackUrls: List<String> = emptyList(),
    val journeyStage: String? = null,
    val agreement: AgreementView? = null,
) {
    /** The place a trip goes, by whichever name it came with. */
    val place: String get() = placeName(destinationName ?: destination ?: "your trip")

    /**
     * What the photo shows, for the screen reader.
     *
     * A destination photo says so, using its own alt text when it has one;
     * when the fallback is in use, the description only names the trip.
     */
    fun heroPhotoDescription(fallback: Boolean = false): String = when {
        // Checked first, so a fallback picture never borrows the destination photo's alt text.
        fallback -> "A picture for your trip to $place"
        // Blank alt text counts as none and gets the generic sentence.
        heroPhotoSource == "destination" -> heroPhotoAlt?.takeIf { it.isNotBlank() }
            ?: "A picture of $place, your destination"
        else -> "The aircraft for your trip to $place"
    }

    companion object {
        /**
         * Returns null when there is nothing to identify; every other field may be absent.
         */
        fun from(trip: JsonObject?): TripView? {
            if (trip == null) return null
            // Without trip_id the caller gets null, just as for a missing trip.
            val id = trip.str("trip_id") ?: return null
            // The hero picture counts only with a known source and a URL.
            val heroPhoto = trip.obj("hero_photo")?.takeIf {
                // An unknown source drops the whole photo, fallback URLs included, so a source is
                // never kept without its url.
                it.str("source") in HERO_SOURCES && it.str("url") != null
            }
            // Airport codes win over the plain origin and destination fields; alt text is kept
            // only for destination photos, and non-string fallback entries are dropped.
            return TripView(
                id = id,
                origin = trip.str("origin_iata") ?: trip.str("origin"),
                originName = trip.str("origin_name"),
                destination = trip.str("destination_iata") ?: trip.str("destination"),
                destinationName = trip.str("destination_name"),
                departureDate = trip.str("departure_date"),
                returnDate = trip.str("return_date"),
                passengers = trip.int_("passengers"),
                tripType = trip.str("trip_type"),
                category = trip.str("aircraft_category"),
                status = trip.str("status"),
                heroPhotoUrl = heroPhoto?.str("url"),
                heroPhotoSource = heroPhoto?.str("source"),
                heroPhotoAlt = heroPhoto?.takeIf { it.str("source") == "destination" }?.str("alt"),
                heroFallbackUrls = heroPhoto?.arr("fallback_urls").orEmpty()
                    // Keep only fallback URLs on the known hero image paths.
                    .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                    .filter { url -> HERO_IMAGE_PATHS.any { url.contains(it) } },
                journeyStage = trip.obj("journey")?.str("stage"),
                agreement = AgreementView.from(trip.obj("journey")?.obj("agreement")),
            )
        }
    }
}
