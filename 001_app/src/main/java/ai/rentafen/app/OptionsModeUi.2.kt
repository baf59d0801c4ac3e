package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.seq1.kit.ui.Strokes

/**
 * A single "next" line between hairlines: a status dot (voice colour when [clients] is set),
 * then [text] with a short leading "label:" part emphasised.
 */
@Composable
fun OptionsNextLine(text: String, clients: Boolean) {
    val t = LocalVType.current
    Box(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp)
            .probe("options-next"),
    ) {
        // Both hairlines sit inside the 16dp horizontal padding, so they are inset from the edges
        // rather than full-bleed.
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(Strokes.hairline)
                .background(V.line),
        )
        // Merging descendants makes the dot and text one accessibility node, labelled only by the
        // description below.
        Row(
            Modifier
                .fillMaxSize()
                .testTag("rentafen-options-next")
                .semantics(mergeDescendants = true) {
                    contentDescription = text.replace("\u2192", "").trim()
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(if (clients) V.voice else V.t3),
            )
            Spacer(Modifier.width(8.dp))
            // Only a non-empty prefix of at most 24 characters before ':' counts as a label.
            val lead = text.substringBefore(":", "").takeIf { it.isNotEmpty() && it.length <= 24 }
            BasicText(
                buildAnnotatedString {
                    if (lead != null) {
                        withStyle(SpanStyle(color = V.t1, fontWeight = FontWeight.Medium)) {
                            // The colon is added back because substringBefore drops it. The
                            // leading space of the rest stays with the plain part.
                            append("$lead:")
                        }
                        // Both splits use the first ':', so "Next: call 10:30" renders as "Next:"
                        // emphasised, then " call 10:30".
                        append(text.substringAfter(":"))
                    } else {
                        append(text)
                    }
                },
                style = t.sans(12.5.sp, V.t2, lineHeight = 1.3f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(Strokes.hairline)
                .background(V.line),
        )
    }
}
