/*
 * Draws one row of a numbered step list as a fixed-height Compose row. The step's state string
 * sets the row's look: "current" gets a soft background, semibold label and voice-coloured meta,
 * "done" and other values get quieter colours, and `stepStateWords` turns the same state into
 * words for the accessibility description. The index `i` is zero-based, and the row shows it as `i
 * + 1`.
 */
package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every row has this height, whatever its text, so the label and sub-line are each clipped to one
 * line to fit.
 */
private val SECURE_STEP_HEIGHT = 60.dp

// One step row: its numbered dot, its label, its sub-line and, when present, its meta text.
@Composable
private fun SecureStepRow(i: Int, s: SecureStep) {
    val t    = LocalVType.current
    // Only the exact string "current" counts as the highlighted step. An unknown state is styled
    // like "done" for the label but read out as "to do".
    val cur  = s.state == "current"

    // For example, i = 0 with label "Verify" and state "done" gives "Step 1: Verify, done".
    Row(
        Modifier
            .fillMaxWidth()
            .height(SECURE_STEP_HEIGHT)
            .background(if (cur) V.voiceSoft else Color.Transparent)
            .padding(horizontal = 12.dp)
            .testTag("rentafen-secure-step-" + s.key)
            .semantics { contentDescription = "Step ${i + 1}: ${s.label}, ${stepStateWords(s.state)}" },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StepDot(n = i + 1, state = s.state)
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the text column all the width the meta leaves, so a long label is
        // ellipsized instead of pushing the meta off the row.
        Column(Modifier.weight(1f)) {
            BasicText(
                text  = s.label,
                style = t.sans(
                    14.sp,
                    if (s.state == "todo") V.t2 else V.t1,
                    if (cur) FontWeight.SemiBold else FontWeight.Medium,
                    lineHeight = 1.25f,
                ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            BasicText(
                text  = s.sub,
                style = t.sans(12.sp, V.t3, lineHeight = 1.25f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // With empty meta, both the spacer and the text are left out, so the column reaches the
        // row's end padding.
        if (s.meta.isNotEmpty()) {
            Spacer(Modifier.width(8.dp))
            BasicText(
                text  = s.meta,
                style = t.sans(
                    12.5.sp,
                    when (s.state) {
                        "current" -> V.voice
                        "done"    -> V.t2
                        else      -> V.t3
                    },
                    FontWeight.Medium, lineHeight = 1.2f,
                ),
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

// Spoken words for a step state.
fun stepStateWords(state: String): String = when (state) {
    "done"    -> "done"
    "current" -> "now"
    else      -> "to do"
}
