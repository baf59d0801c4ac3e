package ai.rentafen.app

import androidx.compose.runtime.MutableState

/** Redeem the sign-in link currently held in [link]. */
internal suspend fun redeemLink(engine: DeskEngine, link: MutableState<String>) {
    // Reads the link text once, at call time; later edits aren't seen.
    engine.redeem(link.value)
}
