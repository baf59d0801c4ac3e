/*
 * Private composables draw the text parts of a card: an eyebrow, a title, a meta line, a figure
 * with an optional unit, and a note, each taking its style from LocalVType. Eyebrow, Title, Meta
 * and Note draw nothing when cardCopy returns null for their string. Meta and Note show the text
 * that cardCopy returns, while Eyebrow and Title show the string they were given. Figure draws its
 * value through FitLine, and Title hands its styled text to FitHeading.
 */
package ai.rentafen.app

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun Eyebrow(s: String, c: Color = V.T3) {
    if (cardCopy(s) == null) return
    val v = LocalVType.current
    BasicText(s.uppercase(), style = v.eyebrow(c))
    Spacer(Modifier.height(10.dp))
}

@Composable
private fun Title(s: String) {
    if (cardCopy(s) == null) return
    val v = LocalVType.current
    val annotated = buildAnnotatedString {
        // Splitting on "→" drops the arrows, so each one is put back between parts in a smaller
        // sans style; "A→B" becomes "A", a styled "→", then "B".
        s.split("→").forEachIndexed { i, part ->
            if (i > 0) withStyle(v.sans(20.sp, V.T3).toSpanStyle()) { append("→") }
            append(part)
        }
    }
    FitHeading(annotated, v.serif(24.sp), 18.sp)
}

@Composable
private fun Meta(s: String) {
    cardCopy(s)?.let { text ->
        Spacer(Modifier.height(4.dp))
        val v = LocalVType.current
        BasicText(
            text, style = v.sans(13.sp, V.T2, lineHeight = 1.4f),
            overflow = TextOverflow.Ellipsis, maxLines = 2
        )
    }
}

@Composable
private fun Figure(s: String, unit: String?) {
    val v = LocalVType.current
    Spacer(Modifier.height(10.dp))
    // 22f is the smallest font size, in sp, that FitLine may shrink the figure to.
    FitLine(s, v.serif(32.sp), 22f)
    unit?.let {
        BasicText(
            it, style = v.sans(12.sp, V.T3, lineHeight = 1.3f),
            overflow = TextOverflow.Ellipsis, maxLines = 1
        )
    }
}

@Composable
private fun Note(s: String) {
    cardCopy(s)?.let { text ->
        Spacer(Modifier.height(12.dp))
        val v = LocalVType.current
        BasicText(
            text, style = v.sans(12.sp, V.T3, lineHeight = 1.4f),
            overflow = TextOverflow.Ellipsis, maxLines = 3
        )
    }
}

/** Figure that shrinks once (to [min]) rather than wrapping or ellipsizing. */
@Composable
fun FitLine(s: String, style: TextStyle, min: Float) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Keying on s makes a new string start again at full size.
        var scale by remember(s) { mutableFloatStateOf(1f) }
        BasicText(
            s, style = style.copy(fontSize = style.fontSize * scale),
            maxLines = 1, onTextLayout = { r ->
                if (r.didOverflowWidth && scale > (min / style.fontSize.value))
                    scale = min / style.fontSize.value
            }
        )
    }
}
