/*
 * Turns a trip timeline JSON object into a Timeline of ordered steps plus departure, demo, brief
 * and disruption details.
 */
package ai.rentafen.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

data class Timeline(
    val tripId: String,
    val currentKey: String?,
    val steps: List<Step>,
    val departure: String?,
    val departureTimeKnown: Boolean,
    val demoStage: String? = null,
    val brief: FlightBrief? = null,
    val disruption: DisruptionNotice? = null,
) {
    /**
     * Gives the first step flagged current, or null if none is, even when currentKey is set.
     */
    val current: Step? get() = steps.firstOrNull { it.current }

    companion object {
        fun from(o: JsonObject): Timeline? {
            // Entries that aren't objects or lack a key are dropped; a missing state reads as
            // upcoming.
            val steps = (o["steps"] as? JsonArray ?: emptyList()).mapNotNull { raw ->
                val s = raw as? JsonObject ?: return@mapNotNull null
                Step(
                    key = str(s, "key") ?: return@mapNotNull null,
                    label = str(s, "label").orEmpty(),
                    state = str(s, "state") ?: "upcoming",
                    detail = str(s, "detail"),
                )
            }
            // A missing trip_id makes the whole parse return null; demoStage stays null unless
            // demo is true, then holds the stage text, blank if absent.
            return Timeline(
                tripId = str(o, "trip_id") ?: return null,
                currentKey = str(o, "current_step"),
                steps = steps,
                departure = str(o, "departure"),
                departureTimeKnown = bool(o, "departure_time_known") ?: false,
                demoStage = if (bool(o, "demo") == true) str(o, "demo_stage").orEmpty() else null,
                brief = FlightBrief.from(obj(o, "brief")),
                disruption = DisruptionNotice.from(obj(o, "disruption")),
            )
        }
    }
}
