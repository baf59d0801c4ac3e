/*
 * Supplies the app's typography through a composition local. RentafenTheme builds a serif family
 * and a sans family from variable font resources and provides them as a VType, which its content
 * reads through LocalVType.
 */
package ai.rentafen.app

import ai.rentafen.app.res.Res
import ai.rentafen.app.res.inter_tight
import ai.rentafen.app.res.playfair_display
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import org.jetbrains.compose.resources.Font

/**
 * No default value: reading LocalVType outside RentafenTheme throws, so every composable that uses
 * it must sit inside RentafenTheme.
 */
val LocalVType = staticCompositionLocalOf<VType> { error("RentafenTheme not set") }

@Composable
fun RentafenTheme(content: @Composable () -> Unit) {
    // Each Font entry sets the variable font's weight axis to match its declared FontWeight, for
    // example Medium to 500.
    val serif = FontFamily(
        Font(Res.font.playfair_display, FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
        Font(Res.font.playfair_display, FontWeight.Medium, variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    )
    // Only the sans family also covers SemiBold at 600.
    val sans = FontFamily(
        Font(Res.font.inter_tight, FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
        Font(Res.font.inter_tight, FontWeight.Medium, variationSettings = FontVariation.Settings(FontVariation.weight(500))),
        Font(Res.font.inter_tight, FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
    )
    // LocalVType is static, so providing a different VType recomposes all of content, not just the
    // composables that read it.
    CompositionLocalProvider(LocalVType provides VType(serif, sans), content)
}
