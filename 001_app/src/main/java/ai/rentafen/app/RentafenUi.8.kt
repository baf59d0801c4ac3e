/*
 * Maps each Tab to a display label and a stroke/fill glyph pair, and draws a tab icon that blends
 * the two glyphs by a selection fraction.
 */
package ai.rentafen.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * This is an exhaustive when with no else, so a new Tab value won't compile until it gets a label
 * here and glyphs below.
 */
private fun Tab.getLabel(): String = when (this) {
    Tab.TRIPS -> "Trips"
    Tab.WALLET -> "Wallet"
    Tab.ACCOUNT -> "Account"
    Tab.DESK -> "Desk"
}

/**
 * The first element of the pair is the unselected stroke glyph and the second is the selected fill
 * glyph; TabIcon destructures them in that order.
 */
private fun Tab.getGlyphs(): Pair<ImageVector, ImageVector> = when (this) {
    Tab.TRIPS -> RentafenTabGlyphs.trips
    Tab.WALLET -> RentafenTabGlyphs.wallet
    Tab.ACCOUNT -> RentafenTabGlyphs.account
    Tab.DESK -> RentafenTabGlyphs.desk
}

/**
 * Tab icon that crossfades the stroke (unselected) and fill (selected) glyph versions by [on].
 *
 * Rendered as two overlaid Image layers of the same size and tint.
 */
@Composable
private fun TabIcon(tab: Tab, color: Color, on: Float) {
    val (stroke, fill) = tab.getGlyphs()
    val tint = ColorFilter.tint(color)
    Box(Modifier.size(22.dp)) {
        Image(
            imageVector = stroke,
            contentDescription = null,
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer { alpha = 1f - on },
            colorFilter = tint
        )
        // The fill is drawn second, so it sits above the stroke; the two alphas always sum to 1,
        // e.g. on = 0.25 gives stroke 0.75 and fill 0.25.
        Image(
            imageVector = fill,
            contentDescription = null,
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer { alpha = on },
            colorFilter = tint
        )
    }
}
