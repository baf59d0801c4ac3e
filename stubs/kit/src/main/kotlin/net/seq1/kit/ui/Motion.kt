// Stand-in for the outside kit net.seq1.kit, written from the project's callers (only the members they use).
package net.seq1.kit.ui

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The process-wide motion switch: `set(true)` reduces motion (tweens snap), `set(false)` restores it. */
object KitMotion {
    internal var reduced by mutableStateOf(false)

    fun set(reduced: Boolean) { this.reduced = reduced }
}

/** True while motion is reduced; recomposes when it changes. */
@Composable
fun reduceMotion(): Boolean = KitMotion.reduced

/** A tween of [durationMillis] after [delayMillis]; a snap when motion is reduced. */
@Composable
fun <T> motionTween(
    durationMillis: Int,
    easing: Easing = FastOutSlowInEasing,
    delayMillis: Int = 0,
): FiniteAnimationSpec<T> =
    if (reduceMotion()) snap() else tween(durationMillis, delayMillis, easing)
