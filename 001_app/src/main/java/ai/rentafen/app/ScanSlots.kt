/*
 * Fixed dp sizes for the scan layout's bar, line, controls and shutter.
 */
package ai.rentafen.app

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object ScanSlots {
    val bar: Dp = 56.dp
    val line: Dp = 44.dp
    val controls: Dp = 132.dp
    val shutter: Dp = 76.dp
}
