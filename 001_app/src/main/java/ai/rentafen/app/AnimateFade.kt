/*
 * Suspends while animating the shared fade value to 1f for day or 0f for night, using the caller's
 * spec.
 */
package ai.rentafen.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FiniteAnimationSpec

internal suspend fun animateFade(
    p: Animatable<Float, AnimationVector1D>,
    day: Boolean,
    spec: FiniteAnimationSpec<Float>
) {
    p.animateTo(if (day) 1f else 0f, spec)
}
