package ai.rentafen.app

import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import java.util.Locale

/**
 * Observation hooks for layout tests. Nothing here changes what the composables
 * render; callers only subscribe.
 */
object LayoutProbe {
    var sink: ((String, List<Int>) -> Unit)? = null

    /** Called when a tag's live count drops to zero. */
    var gone: ((String) -> Unit)? = null

    var meter: ((String, Float) -> Unit)? = null

    // Live count per tag.
    private val live = HashMap<String, Int>()

    internal fun enter(tag: String) {
        live[tag] = (live[tag] ?: 0) + 1
    }

    internal fun leave(tag: String) {
        // A leave with no matching enter gives n=0, so gone still fires for that tag.
        val n = (live[tag] ?: 1) - 1
        if (n <= 0) live.remove(tag) else live[tag] = n
        if (n <= 0) gone?.invoke(tag)
    }
}

/**
 * A [Modifier] that tags a layout node as `rentafen-<tag>`, registers it with [LayoutProbe] while
 * it is composed, and (when [LayoutProbe.sink] is set) emits its window bounds as
 * (tag, [x, y, w, h] in px).
 */
fun Modifier.probe(tag: String): Modifier = composed {
    // Keyed on tag, so a tag change leaves the old tag before entering the new one.
    DisposableEffect(tag) { LayoutProbe.enter(tag); onDispose { LayoutProbe.leave(tag) } }
    // This fires on every reposition, so the sink can get the same tag many times.
    testTag("rentafen-$tag").onGloballyPositioned { c ->
        LayoutProbe.sink?.let { s ->
            val r = c.boundsInWindow()
            // toInt truncates toward zero: a left edge of 12.7 px is reported as 12.
            s(tag, listOf(r.left.toInt(), r.top.toInt(), r.width.toInt(), r.height.toInt()))
        }
    }
}

/** A tag-safe slug: lowercased, every non-alphanumeric run turned into one dash, dashes trimmed,
 *  at most 40 chars, and "x" when nothing is left. */
fun tagSlug(s: String?): String =
    (s ?: "").lowercase(Locale.ROOT)
        .map { if (it.isLetterOrDigit()) it else '-' }
        .joinToString("")
        .replace(Regex("-+"), "-")
        .trim('-')
        .take(40)
        .ifEmpty { "x" }

/** [probe] in call form, as most screens write it: `probe(modifier, tag)`; a null tag tags nothing. */
@JvmName("probeOf")
fun probe(m: Modifier, tag: String?): Modifier = if (tag == null) m else m.probe(tag)
