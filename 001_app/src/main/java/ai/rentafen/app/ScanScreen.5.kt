/*
 * Two private composables for the scan screen: one shows a centered mark with a title and body,
 * the other shows an upload bar with a short status line. Explain fills the whole space and
 * centers its content both ways. UploadProgress fills the width only and stacks its bar above the
 * line. It reads the reduceMotion setting to choose between a sliding bar and a fixed one.
 */
package ai.rentafen.app

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.seq1.kit.ui.reduceMotion

/**
 * Centered mark, heading and body text explaining the current scan state.
 */
@Composable
private fun Explain(title: String, body: String) {
    val t = LocalVType.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The mark always uses MarkState.IDLE, so every title and body shows the same still mark.
        RentafenAppMark(40.dp, MarkState.IDLE)
        Spacer(Modifier.height(16.dp))
        // The title is limited to one line and the body to four; text beyond these limits is cut
        // off instead of growing the column.
        BasicText(
            text = title,
            modifier = Modifier.a11yHeading(),
            style = t.serif(24.sp).copy(textAlign = TextAlign.Center),
            maxLines = 1,
        )
        Spacer(Modifier.height(8.dp))
        BasicText(
            text = body,
            style = t.sans(14.sp, V.t2, lineHeight = 1.45f).copy(textAlign = TextAlign.Center),
            maxLines = 4,
        )
    }
}

/**
 * A 4dp indeterminate bar sized to the container, above the reassuring line.
 * The sweep repeats every 1100ms; with Reduce Motion on, the bar holds still.
 */
@Composable
private fun UploadProgress() {
    val t = LocalVType.current
    // The infinite transition is built even when still is true; that branch just never reads
    // progress.
    val still = reduceMotion()
    val transition = rememberInfiniteTransition(label = "scan-upload")
    // With RepeatMode.Restart, progress climbs linearly from 0 to 1 and then jumps back to 0, so
    // the bar slides left to right and reappears at the left edge.
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1100, easing = LinearEasing), RepeatMode.Restart),
        label = "scan-upload-p",
    )
    Column(
        modifier = Modifier.fillMaxWidth().testTag("rentafen-scan-uploading"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // BoxWithConstraints exposes maxWidth, so the bar's width and its travel follow the track;
        // the clip rounds the track and trims the bar to it.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(V.s3),
        ) {
            if (still) {
                // The still bar is a fixed 72dp wide and centered, whatever the track width.
                Box(
                    modifier = Modifier.align(Alignment.Center).size(width = 72.dp, height = 4.dp).background(V.accent),
                )
            } else {
                // On a 300dp track the bar is 96dp and its offset runs from 0 to 204dp, so its
                // right edge ends exactly at the track end.
                val barWidth = maxWidth * 0.32f
                Box(
                    modifier = Modifier
                        .offset(x = (maxWidth - barWidth) * progress)
                        .width(barWidth)
                        .height(4.dp)
                        .background(V.accent),
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        // The message is held to one line.
        BasicText(
            text = "Uploading. You can close this; it carries on.",
            style = t.sans(12.5.sp, V.t3, lineHeight = 1.3f),
            maxLines = 1,
        )
    }
}
