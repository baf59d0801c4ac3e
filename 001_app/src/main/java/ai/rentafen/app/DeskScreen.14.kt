/*
 * Draws the app-thread block from the thread that getAppThread finds in the desk UI state, and
 * draws nothing when there is no thread. The thread's JSON supplies the question, the messages,
 * the hints and the labels, and the fields of DeskUi carry the reply text, the sending flag and
 * the notice. Typing goes to engine.replyChanged instead of local state, so the field shows
 * whatever st.reply holds. The send button launches engine.sendAppReply in a coroutine scope tied
 * to this composition.
 */
package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// This part of the desk screen's top-level functions draws the app-thread block: the question
// or status line, the thread's messages, and the reply field with its send button.
@Composable
private fun AppThreadBlock(engine: DeskEngine, st: DeskUi) {
    val t = LocalVType.current
    // With no app thread the function returns before any layout, so the caller's space stays
    // empty.
    val th = getAppThread(st) ?: return
    val scope = rememberCoroutineScope()
    // A non-null question object changes both the eyebrow and the one-line status below it.
    val q = th.obj("question")

    Column(Modifier.fillMaxSize()) {
        Eyebrow(if (q != null) "Waiting in the app for the team" else "Their app thread")
        Spacer(Modifier.height(4.dp))
        // One line: the client's question if there is one, else how the reply will be signed.
        Box(Modifier.fillMaxWidth().height(20.dp)) {
            // If the question has no summary, the line falls back to signed_as even when a
            // question exists. For example, a summary of "late fee" gives "They asked: late fee",
            // and with neither value the fixed 20dp box stays blank so the layout does not shift.
            val line = q?.str("summary")?.let { "They asked: $it" }
                ?: th.str("signed_as")?.let { "Your reply shows as $it" }
            if (line != null) {
                BasicText(line, style = t.sans(12.sp, V.t2, lineHeight = 1.3f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }

        // Entries that are not JSON objects are dropped without notice.
        val lines = th.arr("lines").mapNotNull { it as? JsonObject }
        val scroll = rememberScrollState()
        // The effect is keyed on the message count, so each added message scrolls the list to the
        // bottom, while edits that keep the same count do not scroll it.
        LaunchedEffect(lines.size) { scroll.scrollTo(scroll.maxValue) }
        Column(
            Modifier.fillMaxWidth().height(132.dp)
                .clip(RoundedCornerShape(V.rCard)).background(V.s1)
                .border(1.dp, V.line, RoundedCornerShape(V.rCard))
                .verticalScroll(scroll).padding(horizontal = 12.dp, vertical = 8.dp)
                .probe("desk-thread-lines"),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (lines.isEmpty()) {
                BasicText("No messages in the app yet.",
                    style = t.sans(12.sp, V.t3))
            }
            for (l in lines) {
                // Any other or missing sender is shown as rentafen.
                val who = when (l.str("from")) {
                    "client" -> "Client"
                    "team" -> teamReplyLabel(l.str("name"))
                    else -> "rentafen"
                }
                Column {
                    BasicText(who, maxLines = 1,
                        style = t.sans(11.sp, V.t3, FontWeight.Medium, 1.2f))
                    // Missing text shows as an empty line, and client messages use the stronger t1
                    // colour so they stand out from replies.
                    BasicText(l.str("text") ?: "", maxLines = 3,
                        style = t.sans(13.sp, if (l.str("from") == "client") V.t1 else V.t2,
                            lineHeight = 1.35f), overflow = TextOverflow.Ellipsis)
                }
            }
        }
        Spacer(Modifier.height(8.dp))

        // can_reply must be exactly true, so a missing or false value disables replying. A send in
        // progress also disables it, which blocks a second send while the first is pending.
        val canReply = th.bool("can_reply") == true && !st.replySending
        Box(
            Modifier.fillMaxWidth().height(56.dp)
                .clip(RoundedCornerShape(10.dp)).background(V.s2)
                .padding(horizontal = 12.dp, vertical = 6.dp).probe("desk-reply"),
        ) {
            // The Box stacks this hint beneath the text field, so it acts as a placeholder only
            // while the reply is empty.
            if (st.reply.isEmpty()) {
                BasicText(th.str("reply_hint") ?: "Reply in their app thread", maxLines = 1,
                    style = t.sans(13.sp, V.t3), overflow = TextOverflow.Ellipsis)
            }
            // The field is controlled: it shows st.reply and forwards each edit to the engine, so
            // text appears only once the engine stores it back.
            BasicTextField(
                st.reply,
                onValueChange = { engine.replyChanged(it) },
                modifier = Modifier.fillMaxSize().semantics {
                    contentDescription = "Reply in their app thread" }, enabled = canReply,
                textStyle = t.sans(13.sp),
                maxLines = 2, cursorBrush = SolidColor(V.t1),
            )
        }
        Spacer(Modifier.height(6.dp))

        Row(
            Modifier.fillMaxWidth().height(40.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // "Sending…" takes precedence over replyNotice, and when neither applies this weighted
            // space stays empty.
            Box(Modifier.weight(1f)) {
                (if (st.replySending) "Sending…" else st.replyNotice)?.let { note ->
                    BasicText(note, Modifier.a11yLive().probe("desk-reply-notice"),
                        maxLines = 2,
                        style = t.sans(12.sp, V.t2, lineHeight = 1.25f),
                        overflow = TextOverflow.Ellipsis)
                }
            }
            Box(Modifier.probe("desk-reply-send")) {
                // Enabling needs canReply plus non-blank text, so a whitespace-only reply cannot
                // be sent. The launched send belongs to the remembered scope and is cancelled if
                // this block leaves composition.
                Pill(
                    th.str("reply_label") ?: "Send in the app",
                    primary = true, enabled = canReply && st.reply.isNotBlank(),
                ) { scope.launch { engine.sendAppReply() } }
            }
        }
    }
}
