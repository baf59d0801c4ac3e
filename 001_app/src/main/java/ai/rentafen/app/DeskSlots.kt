/*
 * Exposes each slot size as a read-only Dp on a singleton object that is created once on first
 * access, with maxWidth kept alongside them.
 */
package ai.rentafen.app

import androidx.compose.ui.unit.dp

/** Fixed sizes of the desk's layout slots. */
object DeskSlots {
    val bar = 56.dp
    val status = 28.dp
    val who = 80.dp
    val they = 80.dp
    val trip = 176.dp
    val goal = 124.dp
    val call = 64.dp
    val live = 120.dp
    val confirm = 44.dp
    val notes = 252.dp
    val thread = 300.dp
    val next = 64.dp
    val maxWidth = 760.dp
}
