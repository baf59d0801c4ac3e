/*
 * Renders the e-signature screen as a vertical stack: a top bar with a close button and title, a
 * step indicator, a stage-dependent body, a status line, an action area and a paper-signing
 * footer. All of it is read from the EsignState passed in, and a change of e.stage cross-fades the
 * body and the action area over 240 ms. Input goes back to the engine: close calls closeEsign, the
 * footer launches esignBodyAction, and the actions pane gets the same remembered coroutine scope.
 * While e.busy is true, the close button and the footer ignore taps.
 */
package ai.rentafen.app

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import net.seq1.kit.ui.motionTween

@Composable
private fun EsignBody(engine: RentafenEngine, e: EsignState, platform: RentafenPlatform) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    // imePadding shrinks the column when the keyboard opens, so only the weighted body loses
    // height while the fixed-height slots keep their size.
    Column(Modifier.fillMaxSize().imePadding()) {
        Row(
            Modifier.fillMaxWidth().height(EsignSlots.bar).padding(horizontal = 6.dp).probe("esign-bar"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.hitTarget(44.dp).clip(CircleShape).testTag("rentafen-esign-close")
                    .semantics {
                        role = Role.Button; contentDescription = "Close"
                    }
                    .clickable(enabled = !e.busy) { engine.closeEsign() },
                contentAlignment = Alignment.Center,
            ) { CloseGlyph() }
            BasicText(
                "Sign the contract",
                Modifier.a11yHeading().weight(1f).testTag("rentafen-esign-title"),
                t.sans(16.sp, V.T1, FontWeight.Medium, lineHeightMul = 1.2f)
                    .copy(textAlign = TextAlign.Center),
                maxLines = 1,
            )
            // This empty 44 dp box matches the close button's width, so the weighted title stays
            // centred across the whole bar instead of being pushed right.
            Box(Modifier.size(44.dp))
        }
        EsignSteps(esignStepIndex(e.stage))
        Box(
            Modifier.weight(1f).fillMaxWidth().probe("esign-body"),
            contentAlignment = Alignment.TopStart,
        ) {
            // The pane takes the lambda's stage rather than e.stage, so during the fade the
            // outgoing content keeps drawing its old stage while the incoming one draws the new
            // stage.
            Crossfade(
                e.stage,
                Modifier.fillMaxSize(),
                motionTween(240, V.Ease),
                label = "esign-stage",
            ) { stage ->
                EsignStagePane(e, platform, engine, stage)
            }
        }
        Box(
            Modifier.fillMaxWidth().height(EsignSlots.line).padding(horizontal = 24.dp).probe("esign-line"),
            contentAlignment = Alignment.Center,
        ) {
            // esignLine can return null, and the empty string keeps the text in place inside its
            // fixed-height slot so the layout below does not move.
            BasicText(
                esignLine(e) ?: "",
                Modifier.testTag("rentafen-esign-line"),
                t.sans(13.sp, V.T2, lineHeightMul = 1.35f)
                    .copy(textAlign = TextAlign.Center),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
        Box(
            Modifier.fillMaxWidth().height(EsignSlots.actions).padding(horizontal = 20.dp).padding(bottom = 12.dp)
                .probe("esign-actions"),
            contentAlignment = Alignment.Center,
        ) {
            Crossfade(
                e.stage,
                Modifier.fillMaxSize(),
                motionTween(240, V.Ease),
                label = "esign-actions",
            ) { stage ->
                EsignActionsPane(e, scope, engine, stage)
            }
        }
        Box(
            Modifier.fillMaxWidth().height(EsignSlots.foot).padding(horizontal = 20.dp).probe("esign-foot"),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The paper option is offered only before the result stage and not when the reason is
            // "already_signed".
            val paper = e.stage != EsignStage.RESULT && e.reason != "already_signed"
            Row(
                Modifier.graphicsLayer { alpha = if (paper) 1f else 0f }
                    .clip(RoundedCornerShape(V.RPill))
                    .testTag("rentafen-esign-paper")
                    .clickable(enabled = paper && !e.busy) {
                        // The scope comes from rememberCoroutineScope and is cancelled when
                        // EsignBody leaves composition, which cancels this action too.
                        scope.launch { esignBodyAction(engine) }
                    }
                    .padding(horizontal = 10.dp, vertical = 6.dp)
                    .semantics {
                        role = Role.Button
                        // One description covers both text pieces, so accessibility services read
                        // the whole sentence as a single button label.
                        contentDescription = "Prefer paper? Print, sign and scan it instead"
                    },
                verticalAlignment = Alignment.Top,
            ) {
                BasicText("Prefer paper? ", style = t.sans(13.sp, V.T3, lineHeightMul = 1.3f), maxLines = 1)
                BasicText(
                    "Print, sign and scan it instead",
                    style = t.sans(13.sp, V.T1, FontWeight.Medium, lineHeightMul = 1.3f),
                    maxLines = 1,
                )
            }
        }
    }
}
