/*
 * Turns JSON card objects into Compose cards inside a CardFrame, each showing its text lines and
 * clickable action labels. Call-offer cards get their tap handler from LocalCallCardTap, which
 * must be provided higher in the tree, and report the action id with the whole card object.
 * Empty-leg and change cards instead call the onAction passed to them with the action id and
 * label. The live-status card reuses SimpleCard, and money formats an amount as a currency symbol
 * plus a grouped whole number.
 */
package ai.rentafen.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import kotlinx.serialization.json.JsonObject
import kotlin.math.floor

/** Handler a call-offer card's action buttons invoke with the action id and the card's data. */
val LocalCallCardTap: ProvidableCompositionLocal<((action: String, card: JsonObject) -> Unit)?> =
    staticCompositionLocalOf { null }

@Composable
private fun CallOfferCard(d: JsonObject) {
    // If no handler is provided the value stays null, so the buttons still render but clicks do
    // nothing.
    val tap = LocalCallCardTap.current
    // Only entries carrying both an id and a label become actions.
    val actions = arr(d, "actions").mapNotNull { el ->
        val a = el as? JsonObject ?: return@mapNotNull null
        val id = str(a, "id") ?: return@mapNotNull null
        str(a, "label")?.let { CardAction(id, it) }
    }
    val t = LocalVType.current
    Box(Modifier.probe("thread-call-offer-card")) {
        CardFrame {
            actions.forEach { action ->
                BasicText(action.label, Modifier.clickable { tap?.invoke(action.id, d) })
            }
        }
    }
}

@Composable
private fun EmptyLegCard(d: JsonObject, onAction: (String, String) -> Unit) {
    CardFrame {
        str(d, "line")?.let { BasicText(it) }
        // An entry that is not an object, or lacks an id or label, is skipped without rendering
        // anything.
        arr(d, "actions").forEach { el ->
            val a = el as? JsonObject ?: return@forEach
            val id = str(a, "id") ?: return@forEach
            val label = str(a, "label") ?: return@forEach
            BasicText(label, Modifier.clickable { onAction(id, label) })
        }
    }
}

@Composable
private fun ChangeCard(d: JsonObject, onAction: (String, String) -> Unit) {
    val t = LocalVType.current
    CardFrame {
        str(d, "line")?.let { BasicText(it) }
        arr(d, "actions").forEach { el ->
            val a = el as? JsonObject ?: return@forEach
            val id = str(a, "id") ?: return@forEach
            val label = str(a, "label") ?: return@forEach
            BasicText(label, Modifier.clickable { onAction(id, label) })
        }
    }
}

@Composable
private fun LiveStatusCard(d: JsonObject) {
    // The title falls back from line to label to a fixed message.
    SimpleCard("Live", str(d, "line") ?: str(d, "label") ?: "Your trip is on track", null, null, V.voice)
}

@Composable
private fun SimpleCard(
    eyebrow: String,
    title: String,
    meta: String?,
    note: String?,
    eyebrowColor: Color = V.t3,
) {
    CardFrame {
        BasicText(eyebrow, style = TextStyle(color = eyebrowColor))
        BasicText(title)
        meta?.let { BasicText(it) }
        note?.let { BasicText(it) }
    }
}

fun money(v: Double, currency: String): String {
    // An unlisted code is shown uppercased with a trailing space, so "jpy" becomes "JPY ".
    val sym = when (currency.uppercase()) { "EUR" -> "€"; "CHF" -> "CHF "; "GBP" -> "£"; "USD" -> "$"; else -> "${currency.uppercase()} " }
    // Rounds half away from zero before grouping thousands.
    val whole = if (v < 0.0) -floor(-v + 0.5) else floor(v + 0.5)
    // Only the rounded whole amount is shown: 2.5 becomes 3, -2.5 becomes -floor(3.0) = -3, and
    // 2.4 becomes floor(2.9) = 2.
    return sym + thousands(whole.toLong())
}
