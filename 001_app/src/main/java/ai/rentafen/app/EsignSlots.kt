package ai.rentafen.app

import androidx.compose.ui.unit.dp

/** The reserved slot heights of the signing chrome. */
object EsignSlots {
  /**
   * Heights are density-independent pixels, so they scale with screen density.
   */
  val bar = 56.dp
  val steps = 40.dp
  val line = 44.dp
  val actions = 76.dp
  val foot = 40.dp
}
