package ai.rentafen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * Labels for runs of consecutive agent items: the caption above a run's first
 * reply and the rail mark drawn beside it.
 */

/** The agent's role, shown next to its wordmark. */
internal const val AGENT_ROLE = "Charter adviser"

/** Left gutter the rail mark occupies; zero when [MARK_GLYPH] is off. */
internal val AGENT_GUTTER: Dp = if (MARK_GLYPH) 32.dp else 0.dp

/** Size of the rail mark drawn beside a run's first turn. */
internal val AGENT_RUN_MARK: Dp = 22.dp

/** Caption for a conversation handed over to the team. */
internal const val HANDOVER_CAPTION = "The Kestrel team will pick this up"

/** Whether the current row opens an agent run; true unless provided otherwise. */
internal val LocalAgentRunStart: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

/** Whether this row was spoken by an agent: a live reply, or a stored message
 *  that is neither the user's own, a broker's, nor the operator's. */
internal fun ThreadRow.isAgent(): Boolean = when (this) {
    is ThreadRow.Live -> item is AgentItem.Reply
    is ThreadRow.Stored -> !message.mine && !message.broker && message.from != "operator"
}

/**
 * Keys of the agent rows that open a new run.
 *
 * [introFirst]: the thread counts as starting right after an agent turn, so a
 * leading agent row does not open a run.
 *
 * [separated]: keys of rows that reset the run, so an agent row among them
 * always opens a new one.
 */
internal fun agentRunStarts(
    rows: List<ThreadRow>,
    introFirst: Boolean = true,
    separated: Set<String> = emptySet(),
): Set<String> {
    // Starting with prevAgent true means a leading agent row opens no run. For rows agent a, user
    // b, agent c, agent d this yields {c}; with introFirst false it yields {a, c}.
    var prevAgent = introFirst
    val out = HashSet<String>()
    for (r in rows) {
        val agent = r.isAgent()
        // The reset has to come before the check below, so that an agent row in separated always
        // opens a run even right after another agent row.
        if (r.key in separated) prevAgent = false
        if (agent && !prevAgent) out += r.key
        // Any non-agent row breaks the run, so the next agent row opens a new one.
        prevAgent = agent
    }
    return out
}

/**
 * An agent's name row: the wordmark, coloured by [state], followed on the
 * same baseline by [role].
 *
 * [wordmark] is the wordmark's size in dp.
 */
@Composable
internal fun AgentNameRow(role: String, modifier: Modifier = Modifier, wordmark: Dp = 18.dp, state: MarkState? = null) {
    val t = LocalVType.current
    // The wordmark's baseline is taken from its measured height.
    Row(modifier, Arrangement.Start, Alignment.Top) {
        // A measured height of 48px puts this line at 36px, and the role's baseline is aligned to
        // it.
        AgentWordmark(wordmark, state, V.t1, modifier = Modifier.alignBy { (it.measuredHeight * WORDMARK_BASELINE).roundToInt() })
        Spacer(Modifier.width(8.dp))
        BasicText(
            role,
            Modifier.alignByBaseline(),
            t.sans(12.sp, V.t3, lineHeight = 1.2f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
/** Fraction of the wordmark's height at which its baseline sits. */
internal const val WORDMARK_BASELINE = 0.75f


/**
 * One agent turn: [content] in a full-width column past [AGENT_GUTTER], with
 * an optional [caption] on its own line above it.
 *
 * On a [first] turn, when [MARK_GLYPH] is on, the rail mark is drawn in the
 * gutter, centred on the caption's line, or on [firstLine] when there is no
 * caption. The mark takes no height, so the content's layout is unchanged.
 */
@Composable
internal fun AgentRunTurn(
    first: Boolean,
    state: MarkState,
    caption: String? = null,
    firstLine: Dp = 23.dp,
    content: @Composable () -> Unit,
) {
    val t = LocalVType.current
    Box(Modifier.fillMaxWidth(), Alignment.TopStart) {
        // The caption sits on its own line above the content and pushes it down.
        Column(
            Modifier.fillMaxWidth().padding(start = AGENT_GUTTER),
            Arrangement.Top,
            Alignment.Start,
        ) {
            if (caption != null) {
                // The fixed CAPTION_LINE height is what the mark's offset is computed from. The
                // two must stay equal for the mark to stay centred.
                BasicText(
                    caption, Modifier.height(CAPTION_LINE),
                    t.sans(12.sp, V.t3, lineHeight = 1.3f),
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
                // The caption pushes the content down by 16 + 4 = 20dp.
                Spacer(Modifier.height(4.dp))
            }
            content()
        }
        if (first && MARK_GLYPH) {
            // Centre the mark on the caption's line when there is one, else on
            // the content's first line.
            RentafenAgentMark(
                AGENT_RUN_MARK,
                state,
                modifier = Modifier.zeroHeight(((if (caption != null) CAPTION_LINE else firstLine) - AGENT_RUN_MARK) / 2),
            )
        }
    }
}

/** Height of the caption's line. */
private val CAPTION_LINE = 16.dp

/** Lays out its content with zero height, drawn at a vertical offset of [dy]. */
private fun Modifier.zeroHeight(dy: Dp): Modifier = layout { measurable, constraints ->
    val p = measurable.measure(constraints.copy(minHeight = 0, maxHeight = Constraints.Infinity))
    // Reporting zero height keeps the mark out of the Box's height, so only the column sizes the
    // turn and the mark may spill past it. The unbounded maxHeight keeps the mark from being
    // squeezed to fit.
    layout(p.width, 0) { p.place(0, dy.roundToPx()) }
}
