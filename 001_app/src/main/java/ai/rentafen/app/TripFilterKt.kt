@file:JvmName("TripFilterKt")

package ai.rentafen.app

/**
 * Lifecycle `status` values that mean the trip is over regardless of dates ([tripIsPast] below).
 */
val PAST_TRIP_STATUSES = setOf("completed", "cancelled", "declined", "expired")

/**
 * Journey stages at which the trip is finished.
 */
val PAST_JOURNEY_STAGES = setOf("landed", "closed")

/**
 * Whether a trip reads as over:
 *  1. its lifecycle status is one of [PAST_TRIP_STATUSES] -> past, regardless of dates;
 *  2. its journey stage (from [journey], else the trip's own) is one of [PAST_JOURNEY_STAGES] -> past;
 *  3. otherwise past only when the return date (or the departure date when there is none) lies
 *     before [today], so a trip ending today still counts as upcoming.
 * A trip with NO parseable date and no ended status or stage is treated as NOT past.
 */
fun tripIsPast(trip: TripView, journey: JourneyView?, today: Day): Boolean {
    // Status is lowercased before the lookup, so the set must stay lowercase; a null status never
    // matches.
    if (trip.status?.lowercase() in PAST_TRIP_STATUSES) return true
    val stage = journey?.stage ?: trip.journeyStage
    // Stage is compared as-is, without trimming or lowercasing.
    if (stage in PAST_JOURNEY_STAGES) return true
    // An unparseable return date falls back to the departure date, just like a missing one.
    val end = Day.parse(trip.returnDate) ?: Day.parse(trip.departureDate) ?: return false
    // Strictly before: with end day 100, today 100 is still upcoming and today 101 is past.
    return end.epochDay < today.epochDay
}

/**
 * The trips [filter] admits, in the input order (filtering preserves it).
 * [journeys] maps a trip id to its journey; a missing journey just falls back to the trip's own
 * journey stage, then to dates alone - see [tripIsPast].
 */
fun tripsUnder(
    filter: TripFilter,
    trips: List<TripView>,
    journeys: Map<String, JourneyView>,
    today: Day,
): List<TripView> = when (filter) {
    TripFilter.ALL -> trips
    // UPCOMING and PAST are exact complements, so each trip lands in exactly one.
    TripFilter.UPCOMING ->
        trips.filter { !tripIsPast(it, journeys[it.id], today) }
    TripFilter.PAST -> trips.filter { tripIsPast(it, journeys[it.id], today) }
}
