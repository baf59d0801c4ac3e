package ai.rentafen.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The on-screen keyboard the proofs drive on a host that has none. While [height] is above zero
 * the app paints a panel of that height at the bottom ("proof-keyboard") and lays its screens out
 * above it, as it would above a system keyboard. Snapshot state, so a change recomposes.
 */
object ProofKeyboard {
    var height: Dp by mutableStateOf(0.dp)
}
