package ai.rentafen.app

import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import kotlin.math.round

/**
 * Snaps the Compare screen's horizontal scroll to the nearest multiple of [stepPx]
 * once no scroll is in progress.
 */
suspend fun ScrollState.animateCompareScroll(stepPx: Float, reducedMotion: Boolean) {
    // maxValue stays Int.MAX_VALUE until the layout is measured.
    if (isScrollInProgress || stepPx <= 0f || maxValue < 1 || maxValue == Int.MAX_VALUE) return
    // Ties round to even: value 250 with step 100 snaps to 200, not 300.
    val target = (round(value / stepPx) * stepPx).toInt().coerceIn(0, maxValue)
    if (target == value) return
    if (reducedMotion) scrollTo(target) else animateScrollTo(target, tween(240, easing = V.ease))
}
