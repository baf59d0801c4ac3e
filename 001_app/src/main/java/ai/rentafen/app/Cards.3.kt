package ai.rentafen.app

import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max

private val CARD_SHAPE = RoundedCornerShape(24.dp)
private val CARD_BUTTON_CORNER = 12.dp

internal val CARD_BUTTON_HEIGHT = 40.dp
internal val CARD_ACTION_GAP = 14.dp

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
    // Converting keeps the leading proportional as the size steps down. At 24sp with a 32sp line
    // height this gives 1.333em, so an 18sp step gets 24sp lines. Any other unit pair is passed
    // through unchanged.
    val scaled =
        if (lineHeight.isSp && style.fontSize.isSp) {
            style.copy(
                lineHeight = TextUnit(lineHeight.value / style.fontSize.value, TextUnitType.Em)
            )
        } else {
            style
        }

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
 * This wraps a plain string so callers without styled spans share the same fitting rules.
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

/**
 * The tallest a card is allowed to be, as a fraction of the window a [CardStage] gives it. The
 * one the low-end login card ([CameraMarkOnly]) lays itself to, so its line of italic in a boxed
 * "IA" reads at this fraction of its height. Binding it there is what keeps the sized lead's em
 * from reaching up into the title: that word line sizes itself as a fraction of the same height,
 * and the two ran into each other otherwise.
 */
const val CARD_HEIGHT_FRACTION = 0.62f

/** The same number in pixels, for the layouts that size themselves in `BoxWithConstraints`. */
@Composable fun cardMaxHeight(): Dp = LocalConfiguration.current.screenHeightDp.dp * CARD_HEIGHT_FRACTION

/**
 * Balance and elevation are one tool in tension: a card needs a scrim to be read against a
 * photo behind it, and depth to stay distinct when it is set against its own background. Flat
 * against untinted nothingness reads as flat. But the raised shadow and the glass tint compound,
 * and together they flood the whole card (login's own shadow carries a spot for the same
 * reason). So the depth here is barely there: enough to separate a card from its surface, never
 * enough to climb the frosted wash.
 */
@Composable
fun CardStage(
    background: Photo?,
    backdropKen: Ken? = null,
    backdropDim: Float = 0.28f,
    backdropHaze: Float = 0f,
    column: Boolean = true,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The constraints scope wraps the stage, and the column inside is centred in it.
    BoxWithConstraints(
        modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
    ) {
        // Without a photo, the stage shows only the theme background colour.
        if (background != null) {
            // Crop to fill, or the backdrop comes out squashed against whatever the window is.
            Image(
                painter = painterResource(background.res),
                contentDescription = null,
                modifier =
                    Modifier.fillMaxSize()
                        .kenBurns(
                            backdropKen ?: background.usage.ken,
                            backdropDim,
                            backdropHaze,
                        ),
                contentScale = ContentScale.Crop,
            )
        }
        // The card holds its width and grows with its content (the select card sizes to its
        // dropdown); clamp it to the stage so it never outgrows the window, and let everything
        // scroll inside if the window is smaller than the card. The height cap keeps a card that
        // lays itself to the window's height (the low-end mark) short of the title's line.
        Column(
            modifier =
                Modifier.align(Alignment.Center)
                    .fillMaxHeight(1f)
                    .heightIn(max = cardMaxHeight())
                    .then(if (column) Modifier.widthIn(max = 460.dp).fillMaxWidth() else Modifier)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 22.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The shadow follows the same 24dp card shape as the fill, so the depth matches the
            // rounded outline.
            Box(
                Modifier.fillMaxWidth()
                    .shadow(10.dp, CARD_SHAPE)
            ) {
                // Frost-tinted, so the photo behind reads as itself and the dim iris belongs to
                // the backdrop alone. Near-opaque rather than genuinely translucent: a blur would
                // need the same API 32 cut `RenderEffect` uses, and one shared card with two
                // implementations is how any name on it gets spoken twice.
                // Solid, top-lit, one edge. On pre-31 the ink made translucent reads as absent,
                // camera and card, so the presence is built opaque there. It also sits well at any
                // scale: a gradient tall enough to cover the card keeps dimming what should not be.
                val pre31 = Build.VERSION.SDK_INT < 31
                val light = MaterialTheme.colorScheme.surface
                val seamBrush =
                    Brush.verticalGradient(
                        listOf(
                            NoctaliaAccentSubtle.copy(alpha = 0.65f),
                            MaterialTheme.colorScheme.surface,
                        )
                    )
                val seamRim = GemBorder.copy(alpha = 0.7f)
                // Before API 31 the fill is plain opaque surface; from 31 on it is the frosted
                // glass fill in the same shape.
                val bookFill =
                    if (pre31) Modifier.matchParentSize().background(light, CARD_SHAPE)
                    else frostedFill(CARD_SHAPE, GlassSurface)
                // Children draw in order, so the fill goes first, then the edge layer, then the
                // card's content on top.
                Box(
                    modifier = bookFill,
                    content = {},
                )
                Box(
                    modifier =
                        Modifier.fillMaxWidth()
                            .then(
                                if (pre31) {
                                    // Tinted at every scale: a bare 1dp line is proven invisible
                                    // at 14x the title's size, and the tab reads as gone.
                                    Modifier.drawWithContent {
                                        drawContent()
                                        // This draws 1dp strips over the drawn content: the
                                        // gradient down the left edge, and the rim colour down the
                                        // right, each at full height.
                                        drawRect(seamBrush, topLeft = Offset.Zero, size = Size(1.dp.toPx(), size.height))
                                        drawRect(seamRim, topLeft = Offset(size.width - 1.dp.toPx(), 0f), size = Size(1.dp.toPx(), size.height))
                                    }
                                } else {
                                    Modifier.glassEdges(seamRim, Draw.None, 0.dp, showSeam = true)
                                }
                            )
                )
                // Each card fills the width it is given; the column constrains it, the stage does not.
                content()
            }
        }
    }
}

/** A button inside a card: recessed while inactive, a soft pressed state around its label. */
@Composable
fun CardButton(
    label: String,
    solid: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The button keeps one interaction source across recompositions, shared by the tap feedback
    // and `clickable`, so both react to the same presses.
    val source = remember { MutableInteractionSource() }
    // Press state is only followed for labelled buttons, so a blank button never switches to the
    // pressed tint.
    val pressed = label.isNotBlank() && source.collectIsPressedAsState().value
    MotionTapFeedback(interaction = source, stub = CardButtonOuterVisual(cornerDp = CARD_BUTTON_CORNER))
    Box(
        modifier =
            Modifier.height(CARD_BUTTON_HEIGHT)
                .fillMaxWidth(1f)
                .semantics { contentDescription = "Triggerbutton: $label" }
                .a11yClickable("triggerbutton", label)
                .clip(RoundedCornerShape(CARD_BUTTON_CORNER))
                .background(
                    when {
                        // Solid wins over pressed: a solid button keeps the accent fill while
                        // held, and its press shows only through `MotionTapFeedback`.
                        solid -> NoctaliaAccent
                        pressed -> MaterialTheme.colorScheme.surfaceVariant
                        else -> MaterialTheme.colorScheme.surface
                    },
                )
                .clickable(interactionSource = source, indication = null, enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // No label, no glyph: the Box above still paints so the press and focus states read,
        // but nothing is drawn into an empty widget. A bare widget speaks for itself.
        if (label.isNotBlank()) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 1,
                modifier = Modifier.padding(horizontal = CARD_ACTION_GAP),
                color = if (solid) NoctaliaOnAccent else MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

/**
 * A card's actions in one row across its full width, below a gap of [top]. One action fills the
 * card; several split the width evenly, the leftmost being the solid one when [primary] is set.
 * Nothing is drawn when there are no actions.
 */
@Composable
fun CardActions(
    actions: List<CardAction>,
    primary: Boolean = true,
    top: Dp = 14.dp,
    onAction: (key: String, words: String) -> Unit,
) {
    // With no actions, even the top spacer is skipped, so an action-less card gains no trailing
    // space.
    if (actions.isEmpty()) return
    // A zero or negative `top` adds no spacer at all.
    if (top > 0.dp) Spacer(Modifier.height(top))
    Layout(
        modifier = Modifier.fillMaxWidth(),
        content = {
            actions.forEachIndexed { index, action ->
                CardButton(
                    label = action.label,
                    solid = primary && index == 0,
                    onClick = { onAction(action.key, action.words) },
                )
            }
        },
        measurePolicy =
            remember {
                // The gap is read inside the policy on each measure, so the remembered policy
                // keeps using the current density.
                MeasurePolicy { measurables, constraints ->
                    val gapPx = CARD_ACTION_GAP.roundToPx()

                    // The gaps are subtracted before dividing, so n buttons plus n-1 gaps fit the
                    // width exactly. For example, with 360px and three buttons at a 42px gap, each
                    // is (360-84)/3 = 92px and they start at 0, 134 and 268.
                    val buttonWidth =
                        if (measurables.size == 1) {
                            // A lone action takes the whole width, with no gap to subtract.
                            constraints.maxWidth.coerceAtLeast(0)
                        } else {
                            // Subtract (n-1) gaps BEFORE dividing.
                            (
                                (constraints.maxWidth - gapPx * (measurables.size - 1))
                                    .coerceAtLeast(0) / measurables.size
                            ).coerceAtLeast(0)
                        }

                    val childConstraints =
                        Constraints(
                            minWidth = buttonWidth,
                            maxWidth = buttonWidth,
                            minHeight = 0,
                            maxHeight = constraints.maxHeight,
                        )

                    val placeables = measurables.map { it.measure(childConstraints) }
                    // The row is as tall as its tallest button. It is never empty here, because
                    // empty action lists return before `Layout`.
                    val height = placeables.fold(0) { acc, p -> max(acc, p.height) }

                    // The row claims the full width. Integer division can leave up to n-1 spare
                    // pixels, and they fall to the right of the last button.
                    layout(constraints.maxWidth, height) {
                        var x = 0
                        for (p in placeables) {
                            p.place(x, 0)
                            // Each button starts one gap past the right edge of the one before it.
                            x += p.width + gapPx
                        }
                    }
                }
            },
    )
}
