package ai.rentafen.app

/** The trip a [TripSwitch] first showed; [switched] latches once another trip has been shown. */
internal class FirstTrip(val id: String?) { var switched = false }
