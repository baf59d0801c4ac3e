package ai.rentafen.app

// A trip beat: which trip, whether it switched, and when (monotonic ms).
internal class TripBeat(val tripId: String?, val switched: Boolean, val at: Long = monoMs())
