/*
 * Turns agent card payloads, held as JSON objects, into Compose card views and hands taps back to
 * the caller as action keys and words. AgentCard picks a composable by the card's kind string, and
 * most kinds draw their content inside CardFrame. CardFrame appends the footer from
 * LocalCardFooter, but only under a frame marked last. The text helpers Eyebrow, Title, Meta and
 * Note pass their text through cardCopy and draw nothing, not even their spacing, when it returns
 * null. Buttons go through CardActions and CardButton to each card's onAction, except call-offer
 * cards, which send the whole card to LocalCallCardTap.
 */
package ai.rentafen.app

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.floor
import kotlin.math.max
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import net.seq1.kit.ui.Strokes
import net.seq1.kit.ui.motionTween

/**
 * Bottom action row for the last card. Null by default, in which case no footer is drawn.
 */
val LocalCardFooter = compositionLocalOf<(@Composable () -> Unit)?> { null }
// Height shared by card buttons.
val CARD_BUTTON_HEIGHT = 46.dp
// Gap between card action rows.
val CARD_ACTION_GAP = 8.dp
/** Handler a call-offer card's action buttons invoke with the action id and the card's data. */
val LocalCallCardTap: ProvidableCompositionLocal<((action: String, card: JsonObject) -> Unit)?> =
    staticCompositionLocalOf { null }

/** Switch dispatcher: renders [card] with the card composable for its kind. */
@Composable
fun AgentCard(card: Card, onAction: (label: String, value: String) -> Unit) {
    val d = card.data
    // The kind string chooses the card. "broker" and "escalate" share BrokerCard, and "option" and
    // "quote" share QuoteCard. Any kind not listed here draws nothing, which matches cardIsFramed
    // returning false for it.
    when (card.kind) {
        "aircraft" -> AircraftCard(d)
        "broker", "escalate" -> BrokerCard(d)
        "change" -> ChangeCard(d, onAction)
        "estimate" -> EstimateCard(d, onAction)
        "option", "quote" -> QuoteCard(d, onAction)
        "contract" -> SimpleCard("AGREEMENT", str(d, "title") ?: "Your charter agreement",
            str(d, "status") ?: str(d, "stage"), str(d, "note"))
        "trip" -> TripCard(d, onAction)
        "compare" -> CompareCard(d, onAction)
        "emptyleg" -> EmptyLegCard(d, onAction)
        "livestatus" -> LiveStatusCard(d)
        "call_offer" -> CallOfferCard(d)
        else -> Unit
    }
}

/**
 * The themed card shell every agent card renders inside. When [last] is set and a footer is
 * provided through [LocalCardFooter], it is pinned below a hairline rule.
 */
@Composable
private fun CardFrame(
    last: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The footer is read from the composition local here. It is only drawn when the caller marks
    // this frame as last, so QuoteCard can keep it off every option except the final one.
    val footer = LocalCardFooter.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(V.RCard))
            .background(V.S2)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        content()
        // Without a provided footer, no spacer or rule is drawn either, so the card ends right
        // after its content.
        if (last && footer != null) {
            Spacer(Modifier.height(12.dp))
            Box(Modifier.fillMaxWidth().height(Strokes.hairline).background(V.Line))
            footer()
        }
    }
}

/**
 * Whether [card] draws the shell.
 */
fun cardIsFramed(card: Card): Boolean {
    // An option or quote card counts as framed when it has at least one option or an
    // operator_question object. A compare card counts only when CompareView.from parses its data.
    // Any unknown kind counts as unframed.
    return when (card.kind) {
        "option", "quote" -> arr(card.data, "options").isNotEmpty() || obj(card.data, "operator_question") != null
        "estimate", "broker", "change", "aircraft", "contract", "trip", "emptyleg", "livestatus", "escalate", "call_offer" -> true
        "compare" -> CompareView.from(card.data) != null
        else -> false
    }
}

/** A conversation passed to the team: the escalation's title and what happens next. */
@Composable
private fun BrokerCard(d: JsonObject) {
    SimpleCard("The team", str(d, "title") ?: "Passed to the team", str(d, "meta"), str(d, "note"))
}

/** One framed quote per option the card carries; the footer goes under the last. */
@Composable
private fun QuoteCard(d: JsonObject, onAction: (String, String) -> Unit) {
    // Entries that are not JSON objects are dropped. With no object entries the loop never runs
    // and the card draws nothing.
    val options = arr(d, "options").mapNotNull { it as? JsonObject }
    options.forEachIndexed { i, o ->
        if (i > 0) Spacer(Modifier.height(10.dp))
        // With three options, only the frame at index 2 is last and gets the footer; a 10dp spacer
        // separates each frame from the one before.
        CardFrame(last = i == options.lastIndex) { quoteCardContent(o, onAction) }
    }
}

@Composable
private fun CompareCard(d: JsonObject, onAction: (String, String) -> Unit) {
    // cardIsFramed counts a compare card only when its data parses, so nothing is drawn otherwise.
    val v = CompareView.from(d) ?: return
    val t = LocalVType.current
    CardFrame { compareCardContent(v.columns, v, onAction, t) }
}

@Composable
private fun Eyebrow(s: String, c: Color = V.T3) {
    // Returning before the spacer means a rejected eyebrow leaves no 10dp gap above the title.
    if (cardCopy(s) == null) return
    val v = LocalVType.current
    BasicText(s.uppercase(), style = v.eyebrow(c))
    Spacer(Modifier.height(10.dp))
}

@Composable
private fun Title(s: String) {
    if (cardCopy(s) == null) return
    val v = LocalVType.current
    val annotated = buildAnnotatedString {
        // The title is split on each arrow, and every arrow is restyled in 20sp sans with the T3
        // colour. For "LHR → GVA" the parts are "LHR " and " GVA", with one restyled arrow between
        // them.
        s.split("→").forEachIndexed { i, part ->
            if (i > 0) withStyle(v.sans(20.sp, V.T3).toSpanStyle()) { append("→") }
            append(part)
        }
    }
    // The heading starts at 24sp and steps down to no smaller than 18sp before clipping.
    FitHeading(annotated, v.serif(24.sp), 18.sp)
}

@Composable
private fun Meta(s: String?) {
    // The 4dp spacer is inside the let, so a null or rejected meta line takes no space. Text is
    // cut to two lines with an ellipsis.
    cardCopy(s)?.let { text ->
        Spacer(Modifier.height(4.dp))
        val v = LocalVType.current
        BasicText(
            text, style = v.sans(13.sp, V.T2, lineHeight = 1.4f),
            overflow = TextOverflow.Ellipsis, maxLines = 2
        )
    }
}

@Composable
private fun Figure(s: String, unit: String?) {
    val v = LocalVType.current
    Spacer(Modifier.height(10.dp))
    // A minimum of 22 also becomes minSp, so a 32sp figure that overflows drops once to 22sp.
    FitLine(s, v.serif(32.sp), 22f)
    // The unit caption is optional, and when present it is held to one ellipsized line.
    unit?.let {
        BasicText(
            it, style = v.sans(12.sp, V.T3, lineHeight = 1.3f),
            overflow = TextOverflow.Ellipsis, maxLines = 1
        )
    }
}

@Composable
private fun Note(s: String?) {
    // Like Meta, the note and its 12dp spacer appear only for accepted copy, at up to three lines.
    cardCopy(s)?.let { text ->
        Spacer(Modifier.height(12.dp))
        val v = LocalVType.current
        BasicText(
            text, style = v.sans(12.sp, V.T3, lineHeight = 1.4f),
            overflow = TextOverflow.Ellipsis, maxLines = 3
        )
    }
}

/** Figure that shrinks once (to [min]) rather than wrapping or ellipsizing. */
@Composable
fun FitLine(s: String, style: TextStyle, min: Float = 0f, minSp: Float = min) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The scale is keyed on the text, so new text starts again at full size. Layout checks for
        // overflow and sets the scale to minSp over the base size, for example 22 / 32 = 0.6875,
        // which turns a 32sp line into 22sp. The comparison stops it from shrinking again once it
        // is at that scale.
        var scale by remember(s) { mutableFloatStateOf(1f) }
        BasicText(
            s, style = style.copy(fontSize = style.fontSize * scale),
            maxLines = 1, onTextLayout = { r ->
                if (r.didOverflowWidth && scale > (minSp / style.fontSize.value))
                    scale = minSp / style.fontSize.value
            }
        )
    }
}

/**
 * A heading whose text shrinks to fit: it starts at [style]'s font size and steps down by 1sp,
 * no lower than [min], clipping whatever still does not fit in [maxLines] lines.
 */
@Composable
fun FitHeading(
    text: AnnotatedString,
    style: TextStyle,
    min: TextUnit,
    modifier: Modifier = Modifier,
    maxLines: Int = 2,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
) {
    // An sp line height stays fixed while autosize steps the font down. Restated in em, as a
    // ratio of the font size, the leading scales with the text at every size.
    val lineHeight = style.lineHeight
    // For example, a 30sp line height on 24sp text becomes 1.25em. It then stays 1.25 times
    // whatever size autosize settles on.
    val scaled =
        if (lineHeight.isSp && style.fontSize.isSp) {
            style.copy(
                lineHeight = TextUnit(lineHeight.value / style.fontSize.value, TextUnitType.Em)
            )
        } else {
            style
        }

    // Autosize searches from min up to the style's own font size in 1sp steps. Overflow is
    // clipped, not ellipsized, once even the minimum does not fit.
    BasicText(
        text = text,
        modifier = modifier.a11yHeading(),
        style = scaled,
        maxLines = maxLines,
        overflow = TextOverflow.Clip,
        autoSize = TextAutoSize.StepBased(min, style.fontSize, stepSize = 1.sp),
        onTextLayout = onTextLayout,
    )
}

/**
 * Plain-text overload that wraps the string in an AnnotatedString and passes every other argument
 * through unchanged.
 */
@Composable
fun FitHeading(
    text: String,
    style: TextStyle,
    min: TextUnit,
    modifier: Modifier = Modifier,
    maxLines: Int = 2,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
) = FitHeading(AnnotatedString(text), style, min, modifier, maxLines, onTextLayout)

@Composable
fun CardButton(label: String, solid: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    // Pill button — single line (maxLines = 1, no soft wrap), ellipsized when too long.
    val T = LocalVType.current
    // The test tag is built from tagSlug of the label, so each pill can be found by its text in UI
    // tests.
    Box(
        modifier = Modifier
            .testTag("rentafen-pill-" + tagSlug(label))
            .height(CARD_BUTTON_HEIGHT)
            .graphicsLayer {
                // Disabled pills are drawn at 40% opacity. The clickable further down is also
                // disabled then, so taps are ignored.
                alpha = if (enabled) 1f else 0.40f
                scaleX = 1f; scaleY = 1f
                rotationZ = 0f
            }
            .clip(RoundedCornerShape(V.rPill))
            .background(if (solid) V.t1 else Color.Transparent)
            .border(
                1.dp, if (solid) Color.Transparent else V.line2,
                RoundedCornerShape(V.rPill),
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(
            text = label,
            style = T.sans(14.sp, if (solid) V.ink else V.t1, FontWeight.Medium, 1.2f)
                .copy(textAlign = TextAlign.Center),
            maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
        )
    }
}

/**
 * A card's actions below a gap of [top], laid out by [CardActionMeasurePolicy]: two short labels
 * share a row, otherwise they stack. The first is the solid one when [primary] is set. Nothing is
 * drawn when there are no actions.
 */
@Composable
fun CardActions(
    actions: List<CardAction>,
    primary: Boolean = true,
    top: Dp = 14.dp,
    onAction: (key: String, words: String) -> Unit,
) {
    // Returning before the spacer keeps a card with no actions from ending in an empty gap.
    if (actions.isEmpty()) return
    if (top > 0.dp) Spacer(Modifier.height(top))
    // Each button gets its own lambda that reports that action's key and words. Only index 0 is
    // solid, and only when primary is true.
    Layout(
        modifier = Modifier.fillMaxWidth(),
        content = {
            actions.forEachIndexed { index, action ->
                CardButton(action.label, solid = primary && index == 0) { onAction(action.key, action.words) }
            }
        },
        measurePolicy = CardActionMeasurePolicy,
    )
}

// ════════════════ Trip-search card (route strip + matched flight) ════════════════
@Composable
private fun TripCard(d: JsonObject, onAction: (String, String) -> Unit) {
    // Only the first leg is shown. A missing legs array, or a first entry that is not an object,
    // leaves leg null and falls back to top-level fields.
    val leg = arr(d, "legs").firstOrNull() as? JsonObject
    // The origin tries the leg's airport IATA code, then its ICAO code, then the leg's
    // origin_query, then the card's own origin. The destination below follows the same order.
    val origin = leg?.let { obj(it, "origin_airport")?.let { a -> str(a, "iata_code") ?: str(a, "icao_code") } }
        ?: leg?.let { str(it, "origin_query") } ?: str(d, "origin")
    val destination = leg?.let { obj(it, "destination_airport")?.let { a -> str(a, "iata_code") ?: str(a, "icao_code") } }
        ?: leg?.let { str(it, "destination_query") } ?: str(d, "destination")
    // A date that Day.parse accepts is shown in its short form. Otherwise the leg's free-text
    // date_text is used.
    val date = Day.parse(leg?.let { str(it, "date") } ?: str(d, "departure_date"))?.short
        ?: leg?.let { str(it, "date_text") }
    // For 1 this gives "1 passenger"; for 3 it gives "3 passengers".
    val pax = int_(d, "passengers")?.let { "$it passenger" + if (it == 1) "" else "s" }
    CardFrame { tripCardContent(origin, destination, date, leg, pax, d, onAction) }
}

@Composable
private fun RangeBar(lo: Float, hi: Float, color: Color) {
    // The filled segment animates from 0 to full once it first appears (count-up feel).
    var shown by remember { mutableStateOf(false) }
    // The effect is keyed on Unit, so it runs once when the bar enters composition and flips
    // shown. The fraction then animates from 0 to 1 a single time.
    LaunchedEffect(Unit) { shown = true }
    val barFraction by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = motionTween(420, V.ease, 200),
        label = "bar"
    )
    Row(
        modifier = Modifier.fillMaxWidth().fillMaxHeight(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Weights place the bar between lo and hi. For lo 0.25 and hi 0.75, the row is a 0.25
        // spacer, a 0.5 bar and a 0.25 spacer. Spacers are skipped at the edges because a weight
        // must be positive, and the bar never falls below 0.02, so an empty range still shows a
        // sliver.
        if (lo > 0f) Spacer(Modifier.weight(lo.coerceIn(0.001f, 1f)))
        Box(
            Modifier
                .weight((hi - lo).coerceIn(0.02f, 1f))
                .fillMaxHeight()
                .graphicsLayer { scaleX = barFraction }  // bar grows in as if counting up
                .clip(RoundedCornerShape(3.dp))
                .background(color)
        )
        if (hi < 1f) Spacer(Modifier.weight((1f - hi).coerceIn(0.001f, 1f)))
    }
}

@Composable
private fun CallOfferCard(d: JsonObject) {
    // When no handler is provided, tap is null and the buttons do nothing.
    val tap = LocalCallCardTap.current
    // Only entries carrying both an id and a label become actions.
    val actions = arr(d, "actions").mapNotNull { el ->
        val a = el as? JsonObject ?: return@mapNotNull null
        val id = str(a, "id") ?: return@mapNotNull null
        // Entries missing an id or a label, or that are not objects, are dropped.
        str(a, "label")?.let { CardAction(id, it) }
    }
    val t = LocalVType.current
    Box(Modifier.probe("thread-call-offer-card")) {
        // The adapter drops the handler's second argument and passes the card data instead,
        // through the nullable tap.
        CardFrame { callOfferCardContent(d, actions, { key, card -> tap?.invoke(key, card) }, t) }
    }
}

@Composable
private fun EmptyLegCard(d: JsonObject, onAction: (String, String) -> Unit) {
    CardFrame { emptyLegCardContent(d, onAction) }
}

@Composable
private fun ChangeCard(d: JsonObject, onAction: (String, String) -> Unit) {
    CardFrame {
        // The change card shows its line of text and then any actions that have both an id and a
        // label.
        Meta(str(d, "line"))
        val actions = arr(d, "actions").mapNotNull { el ->
            val a = el as? JsonObject ?: return@mapNotNull null
            CardAction(str(a, "id") ?: return@mapNotNull null, str(a, "label") ?: return@mapNotNull null)
        }
        CardActions(actions, onAction = onAction)
    }
}

@Composable
private fun LiveStatusCard(d: JsonObject) {
    // The title falls back from line, to label, to a fixed sentence. There is no meta line or
    // note, and the eyebrow uses V.voice.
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
        Eyebrow(eyebrow, eyebrowColor)
        Title(title)
        Meta(meta)
        Note(note)
    }
}

fun money(v: Double, currency: String): String {
    // Known codes get a symbol. Any other code is upper-cased and followed by a space, so "sek"
    // with 1000 becomes "SEK 1,000".
    val sym = when (currency.uppercase()) { "EUR" -> "€"; "CHF" -> "CHF "; "GBP" -> "£"; "USD" -> "$"; else -> "${currency.uppercase()} " }
    // Rounds half away from zero before grouping thousands.
    val whole = if (v < 0.0) -floor(-v + 0.5) else floor(v + 0.5)
    return sym + thousands(whole.toLong())
}

/** Thousands-separated form of a whole number, eg 12836 -> "12,836". */
fun thousands(n: Long): String {
    // A comma goes before each digit that has a multiple of three digits left. For "1234567" that
    // happens at i=1 (6 left) and i=4 (3 left), giving "1,234,567". The sign is added back after
    // grouping.
    val s = kotlin.math.abs(n).toString()
    val out = StringBuilder()
    s.forEachIndexed { i, c ->
        if (i > 0 && (s.length - i) % 3 == 0) out.append(',')
        out.append(c)
    }
    return (if (n < 0) "-" else "") + out.toString()
}

// Returns the string only when it is real display copy: null/blank -> null so the card
// collapses the element instead of showing nothing.
fun cardCopy(s: String?): String? {
    // Trimming is only used for the checks. The original, untrimmed string is what gets returned.
    val v = s?.trim().orEmpty()
    if (v.isEmpty()) return null
    // Machine identifiers made only of ASCII letters, digits and underscores (with at least
    // one underscore), like "arrives_15_minutes_early", never paint raw onto a card.
    if ('_' in v && v.all { (it.isLetterOrDigit() && it.code < 128) || it == '_' }) return null
    return s
}

private fun Modifier.cardButtonAlpha(enabled: Boolean) = graphicsLayer { alpha = if (enabled) 1f else 0.4f }

// --- trip card -------------------------------------------------------------------------------

@Composable
private fun ColumnScope.tripCardContent(
    origin: String?,
    dest: String?,
    date: String?,
    leg: JsonObject?,
    pax: String?,
    d: JsonObject,
    onAction: (String, String) -> Unit,
) {
    Eyebrow("Your trip")
    // The title uses whichever endpoints are known. With neither, it falls back to "Your trip".
    Title(listOfNotNull(origin, dest).joinToString("  →  ").ifEmpty { "Your trip" })
    // Missing parts are skipped. If all are missing, the empty string is rejected by cardCopy and
    // no meta line is drawn. Underscores in the trip type become spaces, so "round_trip" reads
    // "round trip".
    Meta(listOfNotNull(date, leg?.str("time"), pax, (leg?.str("type") ?: d.str("trip_type"))?.replace('_', ' ')).joinToString(" · "))
    // The single Change action always sends the same words.
    CardActions(listOf(CardAction("change_trip", "Change", "I'd like to change this trip")), onAction = onAction)
}

@Composable
fun EstimateCard(d: JsonObject, onAction: (String, String) -> Unit) {
    val t = LocalVType.current
    val lo = num(d, "price_low")
    val hi = num(d, "price_high")
    val cur = str(d, "currency") ?: "EUR"
    val rows = arr(d, "categories").mapNotNull { it as? JsonObject }
    // The axis is the highest category price_high. With no rows, or only non-positive highs, it is
    // 1.0, which keeps the division below from dividing by zero.
    val axisMax = rows.maxOfOrNull { num(it, "price_high") ?: 0.0 }?.takeIf { it > 0.0 } ?: 1.0
    // A missing recommended index highlights the first row.
    val recommended = int(d, "recommended") ?: 0
    CardFrame {
        Eyebrow("Estimate", V.voice)
        Title(str(d, "route") ?: "Your route")
        Meta(
            listOfNotNull(
                Day.parse(str(d, "departure_date"))?.short,
                int(d, "passengers")?.let { "$it passengers" }
            ).joinToString(" \u00b7 ")
        )
        // The price range figure needs both bounds; if either is missing, it is left out.
        if (lo != null && hi != null) {
            Figure(money(lo, cur) + " \u2013 " + money(hi, cur), "whole aircraft, from recent quotes")
        }
        Spacer(Modifier.height(12.dp))
        // one bar per category, scaled against the highest price
        rows.forEachIndexed { i, r ->
            val l = (num(r, "price_low") ?: 0.0) / axisMax
            val h = (num(r, "price_high") ?: 0.0) / axisMax
            Row(Modifier.fillMaxWidth().height(28.dp), verticalAlignment = Alignment.CenterVertically) {
                BasicText(
                    str(r, "category")?.replace('_', ' ')?.replaceFirstChar { it.uppercase() } ?: "",
                    modifier = Modifier.width(96.dp).padding(end = 8.dp),
                    style = t.sans(12.sp, V.t2, lineHeight = 1.2f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Box(
                    Modifier.weight(1f).height(6.dp).clip(RoundedCornerShape(3.dp)).background(V.s3)
                ) {
                    // The bar uses V.voice only for the row whose index equals recommended.
                    RangeBar(l.toFloat(), h.toFloat(), if (i == recommended) V.voice else V.t3)
                }
            }
        }
        // Only string primitives count as actions. If there are none, three default labels are
        // used, and at most three are shown, keyed estimate_0 to estimate_2.
        val acts = arr(d, "actions")
            .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            .ifEmpty { listOf("Yes, find me options", "Lower budget", "Pass this to the team") }
        CardActions(acts.take(3).mapIndexed { i, a -> CardAction("estimate_$i", a) }, onAction = onAction)
        Note(str(d, "note") ?: "No operator is contacted until you say yes.")
    }
}

// ── Structured cards ──────────────────────────────────────────────────────────

/**
 * Body of a quote card: category, aircraft type, a meta line, the all-in
 * price when present, and the action chips.
 */
@Composable
private fun ColumnScope.quoteCardContent(o: JsonObject, onAction: (String, String) -> Unit) {
    // The eyebrow comes from the aircraft profile's category with underscores made spaces. It
    // falls back to "Option" when there is no profile or no category.
    val profile = obj(o, "aircraft_profile")
    val category = profile?.let { str(it, "category") }
    Eyebrow((category ?: "Option").replace('_', ' '))
    Title(str(o, "aircraft_type") ?: "Aircraft")

    val year = int(o, "year")
    val refurb = str(o, "cabin_refurbished")
    val seats = profile?.let { int(it, "seats") }
    Meta(
        listOfNotNull(
            year?.toString(),
            refurb?.let { "refurbished $it" },
            seats?.let { "$it seats" },
        ).joinToString(" · ")
    )

    // The price figure appears only when the option has a price. Currency defaults to GBP, and the
    // caption adds the FET exclusion only when excludes_fet is true.
    num(o, "price")?.let { price ->
        val currency = str(o, "currency") ?: "GBP"
        Figure(money(price, currency), "all-in" + if (bool(o, "excludes_fet") == true) ", excluding FET" else "")
    }

    // Without an option_id the first chip falls back to viewing all options.
    val optionId = str(o, "option_id")
    val actions = buildList {
        // With an option_id, the action key becomes "choose_option:" plus that id, for example
        // "choose_option:abc".
        add(if (optionId != null) CardAction("choose_option:$optionId", "Request confirmation") else CardAction("view_options", "See your options"))
        val acName = str(o, "aircraft_type") ?: "this option"
        // The question names the aircraft type when it is known.
        add(CardAction("ask_option", "Ask about it", "Tell me more about the $acName"))
    }
    CardActions(actions, onAction = onAction)
}

/**
 * Body of a compare card: one row per option with its price, the suggested
 * option marked, the reason for the suggestion and a side-by-side action.
 */
@Composable
private fun ColumnScope.compareCardContent(cols: List<CompareColumn>, v: CompareView, onAction: (String, String) -> Unit, t: VType) {
    // The eyebrow counts the columns, with the first letter of the count word upper-cased.
    Eyebrow("${countWord(cols.size).replaceFirstChar { it.uppercase() }} options")
    for (c in cols) {
        Row(Modifier.fillMaxWidth().height(30.dp), verticalAlignment = Alignment.CenterVertically) {
            BasicText(
                c.label,
                modifier = Modifier.weight(1f),
                style = t.sans(14.sp, V.t1, FontWeight.Medium),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The pick label appears only on the column whose optionId equals the suggested id.
            if (c.optionId == v.suggestedId) {
                BasicText(text = "OUR PICK", style = t.eyebrow(V.voice))
                Spacer(Modifier.width(10.dp))
            }
            // A column with no price cell shows a dash instead.
            BasicText(text = c.cells["price"] ?: "—", style = t.serif(17.sp), maxLines = 1)
        }
    }
    Note(v.suggestionReason)
    // The action carries all option ids, comma-separated.
    val ids = v.columns.joinToString(",") { it.optionId }
    // With options a and b, the key is "compare_options:a,b".
    CardActions(listOf(CardAction("compare_options:$ids", "Compare side by side")), onAction = onAction)
}

/**
 * Scales horizontally by the state's value from a transform origin at the left edge, so the layer
 * grows from its start.
 */
private fun rangeBarGraphicsBlock(p: State<Float>, gl: GraphicsLayerScope) {
    gl.scaleX = rangeBarScale(p)
    gl.transformOrigin = TransformOrigin(0f, 0.5f)
}
private fun MutableState<Boolean>.shown(): Boolean = value
private fun MutableState<Boolean>.shown(v: Boolean) { value = v }
private fun rangeBarScale(p: State<Float>): Float = p.value

@Composable
private fun AircraftCard(d: JsonObject) {
    val t = LocalVType.current
    CardFrame {
        // The category has underscores made spaces and falls back to "Aircraft".
        Eyebrow(str(d, "category")?.replace('_', ' ') ?: "Aircraft")
        // Manufacturer and model are joined with a space. When both are missing, the empty title
        // is rejected and not drawn.
        Title(listOfNotNull(str(d, "manufacturer"), str(d, "model")).joinToString(" "))
        Meta(str(d, "description"))
        // Only the specs present in the payload are shown
        val specs = listOfNotNull(
            int_(d, "seats_max")?.let { "Seats" to (int_(d, "seats_min")?.let { lo -> "$lo\u2013$it" } ?: it.toString()) },
            int_(d, "range_nm")?.let { "Range" to "${thousands(it.toLong())} nm" },
            (int_(d, "cruise_speed_kts") ?: int_(d, "cruise_kts"))?.let { "Cruise" to "$it kts" },
            str(d, "flight_time")?.let { "Flight time" to it },
        )
        if (specs.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            // Each spec pair is split into its label and its value for a two-line cell.
            PairedGrid(specs, gap = 0.dp, rowHeight = 44.dp) { (k, v), m ->
                Column(m) {
                    BasicText(
                        k,
                        style = t.sans(12.sp, V.T3, lineHeight = 1.3f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    BasicText(
                        v,
                        style = t.serif(18.sp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
        // Only the first string reason of the recommendation becomes the note.
        Note(
            obj(d, "recommendation")?.let { arr(it, "reasons") }
                ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                ?.firstOrNull()
        )
    }
}

@Composable
internal fun ColumnScope.callOfferCardContent(
    d: JsonObject, actions: List<CardAction>,
    tap: (String, JsonObject) -> Unit, t: VType
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A small dot in front of the eyebrow marks an offer that is available.
        if (d.bool("available") == true) {
            Box(Modifier.size(8.dp).clip(RoundedCornerShape(4.dp)).background(V.voice))
            Spacer(Modifier.width(6.dp))
        }
        BasicText(
            cardCopy(d.str("eyebrow")).orEmpty().uppercase(),
            style = t.eyebrow(if (d.bool("available") == true) V.voice else V.t3),
        )
    }
    cardCopy(d.str("description"))?.let {
        Spacer(Modifier.height(8.dp))
        BasicText(it, style = t.sans(14.sp, V.t2, lineHeight = 1.45f))
    }
    // The remembered lambda stays the same while tap and d are unchanged. The command words are
    // ignored and the whole card goes to tap with the key.
    CardActions(actions, onAction = remember(tap, d) { { key, command -> callOfferCardTap(tap, d, key, command) } })
    Note(d.str("note"))
}

// ── EMPTY LEG ───────────────────────────────────────────────────────────
@Composable
internal fun ColumnScope.emptyLegCardContent(d: JsonObject, onAction: (String, String) -> Unit) {
    Eyebrow("Empty leg", V.signal)
    // Missing codes become empty strings, so the arrow is shown even when neither code is present.
    Title("${d.str("origin_code").orEmpty()}  →  ${d.str("destination_code").orEmpty()}")
    // Meta joins the parsed departure day in short form, the aircraft type and the seat count,
    // skipping any that are missing.
    val when_ = listOfNotNull(Day.parse(d.str("departs_from"))?.let { it.short }, d.str("aircraft_type"), d.int("seats")?.let { "$it seats" })
    Meta(when_.joinToString(" · "))
    // The price row only appears when the card carries a price.
    d.num("price")?.let {
        // Currency defaults to GBP when the card has none.
        Figure(money(it, d.str("currency") ?: "GBP"), "whole aircraft")
    }
    // The single Hold action always sends the same fixed words.
    CardActions(listOf(
        CardAction("hold_emptyleg", "Hold it", "Please hold this empty leg"),
    ), onAction = onAction)
    Note("It can move if the original flight changes.")
}

/** Hands a call-offer action to [tap] with the whole card, which carries its trip and slots. */
private fun callOfferCardTap(tap: (String, JsonObject) -> Unit, d: JsonObject, key: String, command: String) = tap(key, d)
