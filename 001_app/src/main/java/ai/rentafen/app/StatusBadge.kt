package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * A small upper-case badge: the client's own pick on the voice colour, our pick and unmarked
 * badges on the chip colour. [compact] is the tighter rail size.
 */
@Composable
fun StatusBadge(text: String, mark: PickMark?, compact: Boolean = false, modifier: Modifier = Modifier) {
    val t = LocalVType.current
    val yours = mark == PickMark.YOURS
    BasicText(
        text,
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (yours) V.voice else V.chip)
            .padding(horizontal = if (compact) 6.dp else 8.dp, vertical = if (compact) 3.dp else 5.dp),
        style = t.eyebrow(if (yours) V.onVoice else if (mark == null) V.voice else V.t1),
        maxLines = 1,
    )
}
