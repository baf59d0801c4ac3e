/*
 * Draws a one-line text label in a rounded, translucent box whose placement comes from the
 * caller's modifier.
 */
package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun PhotoTag(text: String, modifier: Modifier) {
    val t = LocalVType.current
    // Modifier order matters: the outer 10dp padding sits outside the clip and background, so it
    // stays unfilled, while the inner 8dp horizontal padding lies inside the fill and keeps text
    // off the rounded ends.
    Box(
        modifier
            .padding(10.dp)
            .height(20.dp)
            .clip(RoundedCornerShape(V.rPill))
            .background(V.ink.copy(alpha = 0.78f))
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A single line keeps the text within the fixed 20dp height.
        BasicText(text, style = t.sans(size = 11.sp, color = V.t1, letterSpacingEm = 1f), maxLines = 1)
    }
}
