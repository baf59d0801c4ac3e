/*
 * Two private composables for a secure screen: a one-line summary row pairing a label with a
 * value, and a fixed-height card that crossfades between the operator's phonetic text and a
 * holding message. Both read typography from LocalVType.current.
 */
package ai.rentafen.app

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.seq1.kit.ui.motionTween

/**
 * The tag becomes the row's test tag, so rows need distinct tags for tests to find each one.
 */
@Composable
private fun SumRow(label: String, value: String, tag: String) {
    val t = LocalVType.current
    // Label takes the remaining width and ellipsises; value keeps its natural width.
    Row(
        Modifier.fillMaxWidth().testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(
            label,
            modifier = Modifier.weight(1f),
            style = t.sans(13.5.sp, V.T2, lineHeight = 1.3f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Having no weight, the value is measured first and the label gets what is left; a long
        // value is clipped at one line, not ellipsised.
        BasicText(value, style = t.sans(13.5.sp, V.T1, lineHeight = 1.3f), maxLines = 1)
    }
}

/** Fixed-height slot that crossfades on whether the operator is shown. */
@Composable
private fun SecureOperatorLine(sec: SecureView) {
    val t = LocalVType.current
    // The fixed height keeps surrounding layout still when the texts swap, and clipping before the
    // background gives the fill rounded corners.
    Box(
        Modifier.fillMaxWidth().height(SECURE_OPERATOR_HEIGHT)
            .probe("secure-operator")
            .clip(RoundedCornerShape(V.RCard))
            .background(V.S1),
        contentAlignment = Alignment.TopStart,
    ) {
        // Animates only when operatorShown changes, using motionTween(240).
        Crossfade(
            sec.operatorShown, animationSpec = motionTween(240),
            label = "secure-operator",
        ) { shown ->
            if (shown) {
                BasicText(
                    sec.operatorPhonetic, modifier = Modifier.fillMaxWidth().padding(12.dp),
                    style = t.sans(13.sp, V.T2, lineHeight = 1.45f),
                )
            } else {
                // Padding and text size match the other branch, so the text does not jump during
                // the fade.
                BasicText(
                    "Holding your number.",
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    style = t.sans(13.sp, V.T3, lineHeight = 1.45f),
                )
            }
        }
    }
}
