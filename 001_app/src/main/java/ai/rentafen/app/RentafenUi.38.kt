/*
 * Compose pieces for the agent chat and the sign-in handoff. AgentStatusLine cycles status phrases
 * on a timer. AgentTurn lays out one reply: the text, or a fixed placeholder while a live reply is
 * still empty, then its cards, then the rating. The rating goes into the last card's footer when
 * that card is framed, and below the cards otherwise. HandoffScreen cross-fades from email entry
 * to code entry as the animated fold follows whether st.signInEmail is set.
 */
package ai.rentafen.app

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
private fun AgentStatusLine(busy: Boolean, idle: String) {
    // Tick counter that only grows. The shown phrase is i % MARK_STATUS.size, so with three
    // phrases i = 4 shows phrase 1.
    var i by remember { mutableStateOf(0) }
    Box(modifier = Modifier.semantics { contentDescription = if (busy) "Working on your reply" else idle }) {
        // The loop advances whether busy is true or false. A change of busy restarts the effect
        // but does not reset i.
        LaunchedEffect(busy) { while (true) { delay(2400); i++ } }
        // With reducedMotion the tween lasts 0 ms, so the phrase swaps without a fade.
        Crossfade(targetState = i % MARK_STATUS.size, animationSpec = tween(if (reducedMotion) 0 else 450), modifier = Modifier.probe("thinking"), label = "status") { k -> Text(MARK_STATUS[k], color = RentafenTokens.Dim, fontSize = 12.sp, fontStyle = FontStyle.Italic, maxLines = 1) }
    }
}

@Composable
private fun AgentTurn(r: AgentItem.Reply, latest: Boolean, first: Boolean, rating: TurnRating?, engine: RentafenEngine, platform: RentafenPlatform, onAction: (String, String) -> Unit) {
    val pending = engine.state.agentBusy
    val state = engine.state.mark
    AgentTurnRow(first) {
        // Remembered without a key, so pop keeps the value r.live had when this turn first
        // composed, even after the reply stops being live.
        val pop = remember { r.live }
        // The 44 dp slot holds space for an empty live reply. An empty reply that is not live
        // draws no text area at all.
        if (r.text.isEmpty() && r.live) {
            // Empty live turn: hold the slot, with the wordmark while the reply is pending.
            Box(Modifier.height(44.dp).fillMaxWidth().probe("thinking-slot")) {
                if (!MARK_GLYPH && pending) {
                    AgentWordmark(18.dp, state, modifier = Modifier.padding(top = 3.dp).probe("thinking-word"))
                }
            }
        } else if (r.text.isNotEmpty()) {
            PopIn(pop) { AgentReplyText(r) }
        }
        // True only when there is a rating and the last card passes cardIsFramed. With no cards,
        // lastOrNull() is null and the result is false.
        val footerInCard = rating != null && r.cards.lastOrNull()?.let { cardIsFramed(it) } == true
        r.cards.forEachIndexed { i, c ->
            Spacer(Modifier.height(12.dp))
            // Only the last card gets a footer. rating!! cannot throw here because footerInCard
            // already requires a non-null rating.
            val footer: (@Composable () -> Unit)? = if (footerInCard && i == r.cards.lastIndex) { { AgentTurnFooter(engine, rating!!, platform) } } else null
            CompositionLocalProvider(LocalCardFooter provides footer) { AgentCardContent(pop, c, onAction) }
        }
        // The thumbs row only shows when it ISN'T about to ride in a card's footer.
        if (rating != null && !footerInCard) TurnRatingRow(engine, rating, platform, compact = false)
    }
}

@Composable
fun HandoffScreen(st: AppState, engine: RentafenEngine) {
    var email by remember { mutableStateOf(st.signInEmail ?: "") }
    var code by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Runs 0 → 1 once a sign-in email is stored, and back to 0 when it is cleared.
    val fold by animateFloatAsState(if (st.signInEmail != null) 1f else 0f, label = "fold")
    Column(Modifier.fillMaxWidth().padding(24.dp)) {
        // The email step fades out over the first half of the fold, the code step in over the second.
        Box(Modifier.fillMaxWidth()) {
            // Alpha is 1 − 2·fold clamped to 0..1. At fold 0.25 it is 0.5, and from fold 0.5 on it
            // is 0, though the field stays composed.
            Column(Modifier.graphicsLayer { alpha = (1f - fold * 2f).coerceIn(0f, 1f) }) {
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    modifier = Modifier.semantics { contentDescription = "Email" },
                    keyboardActions = KeyboardActions(onDone = { scope.launch { engine.sendSignInCode(email) } }),
                )
                if (st.signInEmail != null) {
                    // Restores the field to the stored address before engine.changeEmail(), so
                    // edits made after sending are dropped.
                    TextButton(onClick = {
                        email = st.signInEmail ?: email
                        engine.changeEmail()
                    }) { Text("Change email") }
                }
            }
            // The code step is composed only past the midpoint. Its alpha is 2·fold − 1, so fold
            // 0.75 gives 0.5.
            if (fold > 0.5f) Column(Modifier.graphicsLayer { alpha = (fold * 2f - 1f).coerceIn(0f, 1f) }) {
                CodeField(
                    value = code,
                    onValueChange = { code = it },
                    onComplete = { scope.launch { engine.verifySignInCode(it) } },
                )
                TextButton(onClick = {
                    email = st.signInEmail ?: email
                    engine.changeEmail()
                }) { Text("Change email") }
            }
        }
    }
}
