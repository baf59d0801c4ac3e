package ai.rentafen.app

/** One point of a signature stroke, normalised to the pad: x and y run 0..1. */
data class InkPoint(val x: Float, val y: Float)
