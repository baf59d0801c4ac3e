package ai.rentafen.app

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import net.seq1.kit.ui.motionTween

private val MicRing = Color(0x574879EF)

/**
 * The dictation mic, as a Compose view of [DictationController]: a tap
 * toggles dictation. It is clickable only while idle or recording, and it is
 * dimmed while transcribing.
 */
@Composable
fun MicButton(
    dict: DictationController,
    reduced: Boolean,
) {
    val recording = dict.phase == DictationPhase.RECORDING
    // One 0→1 progress over 240 ms, shared by the ring, glyph and dot layers so they change
    // together.
    val rec by animateFloatAsState(
        if (recording) 1f else 0f,
        label = "mic-rec",
        animationSpec = motionTween(240, V.ease),
    )
    // Tracks dict.level over 140 ms so each new level eases in rather than jumping.
    val lvl by animateFloatAsState(
        dict.level,
        // a very short linear tween, not a bare snap — cheap smoothing
        label = "mic-level",
        animationSpec = motionTween(140, LinearEasing),
    )
    // Fades to 0.45 only while transcribing, when the button also stops taking taps.
    val dim by animateFloatAsState(
        if (dict.phase == DictationPhase.TRANSCRIBING) 0.45f else 1f,
        label = "mic-dim",
        animationSpec = motionTween(240, V.ease),
    )
    // Order matters: the dim layer comes first so it fades the whole button, and the clip sits
    // before clickable so the press indication stays inside the circle. Taps are ignored in any
    // phase other than IDLE or RECORDING.
    Box(
        Modifier
            .size(44.dp)
            .probe("mic")
            .graphicsLayer { micButtonDimLayer(dim, this) }
            .clip(CircleShape)
            .clickable(
                enabled = dict.phase == DictationPhase.IDLE || recording,
                role = Role.Button,
            ) { dict.toggle() }
            .semantics { micButtonSemantics(recording, this) },
        contentAlignment = Alignment.Center,
    ) {
        // the ring, driven by the recording state and the live level
        Box(
            Modifier
                .size(36.dp)
                .graphicsLayer { micButtonRingLayer(rec, lvl, this) }
                .clip(CircleShape)
                .background(V.voiceSoft)
                .border(1.dp, MicRing, CircleShape),
        )
        // mic glyph
        Canvas(
            Modifier
                .size(20.dp)
                .graphicsLayer { micButtonDotLayer(rec, this) },
        ) {
            micButtonCanvas(this)
        }
        // the inner dot
        Box(
            Modifier
                .size(12.dp)
                .graphicsLayer { micButtonInnerLayer(rec, this) }
                .clip(RoundedCornerShape(3.dp))
                .background(V.t1),
        )
    }
}
