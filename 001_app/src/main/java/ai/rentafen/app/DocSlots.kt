package ai.rentafen.app

import androidx.compose.ui.unit.dp

/**
 * Fixed sizes reserved for the document view's bar, line and actions, so the layout does not shift
 * when their content arrives.
 */
object DocSlots {
    /** The bar. */
    val bar = 56.dp

    /** One line. */
    val line = 44.dp

    /** The actions row. */
    val actions = 76.dp
}
