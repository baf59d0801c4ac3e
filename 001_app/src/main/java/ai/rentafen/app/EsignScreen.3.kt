package ai.rentafen.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.seq1.kit.ui.motionTween

/**
 * Stage → the instruction above the action band. Null = no instruction row at all (CONSENT once
 * ticked has none). A non-null [EsignState.line] replaces the stage default.
 */
internal fun esignLine(e: EsignState): String? = e.line ?: when (e.stage) {
    // End of document is checked before specimen, so the specimen notice disappears once the
    // reader reaches the last page.
    EsignStage.READ -> when {
        e.reachedEnd -> "You have reached the end."
        e.specimen -> "Specimen for testing. Not a contract. Read to the last page to continue."
        else -> "Read to the last page to continue."
    }
    // Returning null here removes the instruction row entirely once the box is ticked.
    EsignStage.CONSENT -> if (e.consented) null else "Tick the box to agree."
    EsignStage.SIGN -> when {
        // The name is checked before the ink, so the drawing hint only appears after a valid name
        // is typed.
        !nameOk(e.name) -> "Type your full name."
        inkPixels(e.strokes) < 600 -> "Draw your signature in the box."
        else -> "Your phone asks you to confirm it's you."
    }
    else -> null
}

/**
 * The three steps — the CURRENT step in a voice pill with higher-ink text, completed steps
 * slightly fainter, future steps dim. The row's height is fixed while each step's alpha animates
 * on the graphics layer.
 */
@Composable
private fun EsignSteps(current: Int) {
    val t = LocalVType.current
    Row(
        Modifier
            .fillMaxWidth()
            .height(EsignSlots.steps)
            .padding(horizontal = 20.dp)
            .probe("esign-steps"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each test tag comes from the lowercased label, so renaming a step also renames its tag.
        listOf("Read", "Agree", "Sign").forEachIndexed { i, s ->
            val on = i == current
            // A current value past the last index marks every step complete; a negative one marks
            // all as upcoming.
            val done = current > i
            // Alpha is applied on the graphics layer, so the fade never changes the row's fixed
            // layout.
            val alpha by animateFloatAsState(
                if (on) 1f else if (done) 0.75f else 0.45f,
                animationSpec = motionTween<Float>(240, V.ease),
                label = "esign-step-$i",
            )
            Row(
                Modifier
                    .weight(1f)
                    .height(28.dp)
                    .graphicsLayer { this.alpha = alpha }
                    .clip(RoundedCornerShape(V.rPill))
                    .background(if (on) V.voiceSoft else Color.Transparent)
                    .testTag("rentafen-esign-step-${s.lowercase()}")
                    .semantics {
                        // The "of 3" count is written out by hand and must match the length of the
                        // list above.
                        contentDescription = "step ${i + 1} of 3, $s, " +
                            if (on) "current"
                            else if (done) "complete"
                            else "upcoming"
                    },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText(
                    text = "${i + 1}  $s",
                    style = t.sans(
                        12.5.sp,
                        if (on) V.t1 else V.t2,
                        FontWeight.Medium,
                        1.2f,
                    ),
                    maxLines = 1,
                )
            }
        }
    }
}
