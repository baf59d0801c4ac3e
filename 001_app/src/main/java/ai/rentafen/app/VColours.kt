package ai.rentafen.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The appearance state the whole app reads: the animated Night→Day fraction
 * and the Blue recolour toggle.
 */
internal object VColours {
    /**
     * Until this is assigned, readers see fraction 0, meaning Night.
     */
    internal var day: Animatable<Float, AnimationVector1D>? = null
    /**
     * Compose state, so readers recompose when the toggle flips.
     */
    var blue by mutableStateOf(false)
        internal set

    /** Animated 0f..1f — the Night→Day position. */
    val dayFraction: Float get() = day?.value ?: 0f

    /** The live palette: Night (or Blue when on), blended toward Day by the
     *  day fraction. */
    val current: VPalette
        get() {
            // Blue replaces only the Night end; at full Day, Blue changes nothing.
            val night = if (blue) VPalette.blue else VPalette.night
            val t = day?.value ?: 0f
            // Endpoints return a palette without blending; t = 0.25 blends a quarter toward Day.
            return if (t == 0f) night
            else if (t == 1f) VPalette.day
            else night.lerpTo(VPalette.day, t)
        }
}
