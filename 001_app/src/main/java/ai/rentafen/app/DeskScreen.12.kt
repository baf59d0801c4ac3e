package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

@Composable
private fun LivePanel() {
    val t = LocalVType.current
    // Height comes before padding, so the 8.dp vertical inset is taken out of DeskSlots.live
    // rather than added to it.
    Box(
        Modifier
            .fillMaxWidth()
            .height(DeskSlots.live)
            .padding(vertical = 8.dp)
            .probe("desk-live"),
        contentAlignment = Alignment.TopStart
    ) {
        // Clip precedes background so the fill follows the rounded corners; padding comes last so
        // only the content is inset.
        Box(
            Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(V.rCard))
                .background(V.s1)
                .border(1.dp, V.line, RoundedCornerShape(V.rCard))
                .padding(12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Eyebrow("Live")
        }
    }
}
