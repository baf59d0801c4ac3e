/*
 * Draws both sides of a chat transcript: a user message as a right-aligned rounded bubble, and an
 * agent reply as a run turn with a state mark. The reply's text and tail stay hidden while the
 * reply is live and has no text, no cards and no error.
 */
package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun UserBubble(text: String) {
  val t = LocalVType.current
  Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
    // Caps the bubble at 78% of the row, so long messages wrap while staying right-aligned.
    Box(Modifier.fillMaxWidth(0.78f), contentAlignment = Alignment.CenterEnd) {
      BasicText(
        text,
        modifier =
          Modifier
            .clip(RoundedCornerShape(18.dp, 18.dp, 4.dp, 18.dp))
            .background(V.s3)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        style = t.sans(15.sp, V.t1, lineHeight = 1.45f),
      )
    }
  }
}

@Composable
private fun AgentTurn(
  r: AgentItem.Reply,
  latest: Boolean,
  first: Boolean,
  rating: TurnRating,
  engine: RentafenEngine,
  platform: RentafenPlatform,
  onAction: (String, String) -> Unit,
) {
  val t = LocalVType.current
  val pending = r.live && !r.error && r.text.isEmpty() && r.cards.isEmpty()
  // One shared mark signals the state of the whole turn: thinking while the latest reply is
  // pending, error or idle once the latest reply has finished, still otherwise.
  val state =
    when {
      pending && latest -> MarkState.THINKING
      // This check runs before the error check, so an errored reply that is not the latest shows
      // STILL rather than ERROR.
      !latest || r.live -> MarkState.STILL
      r.error -> MarkState.ERROR
      else -> MarkState.IDLE
    }
  AgentRunTurn(first = first, state = state, handover = if (r.handover) "The Harbor team will pick this up" else null) {
    // A pending turn shows only its mark, and blank text skips the markdown block entirely.
    if (!pending) {
      r.text.takeIf { it.isNotEmpty() }?.let { MarkdownText(it) }
    }
    if (!pending) {
      ReplyTail(r, rating, engine, platform, onAction)
    }
  }
}
