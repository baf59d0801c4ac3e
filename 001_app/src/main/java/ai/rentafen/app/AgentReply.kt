/*
 * Renders an agent reply in Compose. parseReply turns the raw text into paragraph and bullet
 * blocks whose lines and items are lists of runs, and annotated turns each run list into styled
 * text. Link clicks reach the opener held in LocalOpenLink, which does nothing until
 * ProvideOpenLink supplies one higher in the tree. PopIn separately wraps content in the Entrance
 * animation.
 */
package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Opens a link. Falls back to a no-op until a real opener is provided. */
val LocalOpenLink = staticCompositionLocalOf<(String) -> Unit> { {} }

/**
 * Builds styled text from runs: plain text, bold, and links shown without
 * their "https://" prefix that hand the full URL to [link] when clicked.
 */
private fun annotated(runs: List<Run>, link: (String) -> Unit) =
    buildAnnotatedString {
        runs.forEach { r ->
            when (r.kind) {
                Run.Kind.TEXT -> append(r.text)
                Run.Kind.BOLD -> withStyle(SpanStyle(V.t1, fontWeight = FontWeight.SemiBold)) { append(r.text) }
                Run.Kind.LINK -> withLink(
                    LinkAnnotation.Clickable(
                        tag = "rentafen-link",
                        linkInteractionListener = { link(r.text) },
                        styles = TextLinkStyles(
                            SpanStyle(replyLink, textDecoration = TextDecoration.Underline),
                        ),
                    ),
                ) { append(r.text.removePrefix("https://")) }
            }
        }
    }

// Colour of links in agent replies.
val replyLink = V.link

/** Renders the agent's reply as paragraphs and bullet lists. */
@Composable
fun AgentReply(
    text: String,
    streaming: Boolean,
    color: Color,
    modifier: Modifier = Modifier,
) {
    val t = LocalVType.current
    // The opener is read once here and passed into annotated for every run, so clicks use the
    // nearest ProvideOpenLink value; without one they do nothing.
    val open = LocalOpenLink.current
    // The blocks are parsed again whenever either text or streaming changes, so each new chunk and
    // the end of streaming both produce a fresh block list.
    val blocks = remember(text, streaming) { parseReply(text, streaming) }
    // An empty block list emits nothing, not even an empty Column, so no space is taken.
    if (blocks.isEmpty()) return
    val base = t.sans(15.5.sp, color, lineHeight = 1.5f)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        blocks.forEach { block ->
            when (block) {
                is ReplyBlock.Paragraph -> BasicText(
                    buildAnnotatedString {
                        // The lines of a paragraph are joined with single newlines into one
                        // BasicText, so the 10.dp gap between blocks never falls between them.
                        block.lines.forEachIndexed { i, line ->
                            if (i > 0) append('\n')
                            append(annotated(line, open))
                        }
                    },
                    style = base,
                )
                is ReplyBlock.Bullets -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    block.items.forEach { item ->
                        Row {
                            // Each bullet is a 5.dp round dot with 4.dp before and 9.dp after it,
                            // so each item's text starts 18.dp in from the row's start.
                            Box(
                                Modifier
                                    .padding(start = 4.dp, top = 10.dp, end = 9.dp)
                                    .size(5.dp)
                                    .clip(CircleShape)
                                    .background(V.t3),
                            )
                            // Each item goes through annotated on its own, so bold and link spans
                            // never cross from one item into the next.
                            BasicText(annotated(item, open), style = base)
                        }
                    }
                }
            }
        }
    }
}

/** Entrance animation for a reply bubble as it appears. */
@Composable
fun PopIn(enabled: Boolean = true, content: @Composable () -> Unit) {
    Entrance(enabled, 300, 8.dp, 0.98f, content = content)
}

/** Provides the link-opener used by agent text. */
@Composable
fun ProvideOpenLink(open: (String) -> Unit, content: @Composable () -> Unit) {
    // Only content composed inside this call sees the opener; anything outside still gets the
    // no-op default.
    CompositionLocalProvider(LocalOpenLink provides open, content = content)
}
