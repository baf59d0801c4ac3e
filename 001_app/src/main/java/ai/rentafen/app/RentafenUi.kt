package ai.rentafen.app

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Alignment.Companion.BottomCenter
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.password
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import net.seq1.kit.ui.ProvideConsolePalette
import net.seq1.kit.ui.Sizes
import net.seq1.kit.ui.Strokes
import net.seq1.kit.ui.ThemeMode
import net.seq1.kit.ui.consoleThemeMode
import net.seq1.kit.ui.motionTween
import net.seq1.kit.ui.reduceMotion
import org.jetbrains.compose.resources.decodeToImageBitmap
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.horizontalScroll
import net.seq1.kit.ui.scrollFadeEnd

/** Chips offered in the agent view: the tap key and the words it sends. */
val AGENT_CHIPS = listOf(
    "airport_time" to "When should I be at the airport?",
    "change_return" to "Can I change my return?",
    "broker" to ACCOUNT_TEAM_ROW)

/** Label of the account row that hands over to the team, also the words of the broker chip. */
const val ACCOUNT_TEAM_ROW = "Pass this to the team"

const val WHERE_TO_QUOTE_LINE = "Have a route in mind?"
const val WHERE_TO_QUOTE_WORDS = "Request a quote"
const val WHERE_TO_QUOTE_SEND = "I'd like to request a quote."
const val WHERE_TO_QUOTE_KEY = "request_quote"

/** Extra bottom offset of the agent sheet above the bar. */
private val SHEET_DOCK_INSET = 0.dp
/**
 * The expanded brand block comes to 254 dp, and the folded one below comes to 78 dp.
 */
private val BRAND_FULL = 76.dp + 22.dp + 36.dp + 22.dp + 40.dp + 12.dp + 46.dp
private val BRAND_FOLDED = 36.dp + 14.dp + 28.dp
private val CODE_SLOT_HEIGHT = 182.dp
private const val WHERE_TO_CHIPS = 4
/**
 * There are four buttons with a gap between each pair, so three gaps. Change WHERE_TO_CHIPS to
 * match the number of chips shown.
 */
private val WHERE_TO_CHIP_SLOT = CARD_BUTTON_HEIGHT * WHERE_TO_CHIPS + CARD_ACTION_GAP * (WHERE_TO_CHIPS - 1)
/**
 * The fixed parts add to 200 dp (18 × 2 + 22 + 14 + 44 + 8 + 62 + 14), and the chip slot comes on
 * top.
 */
private val WHERE_TO_HEIGHT = 18.dp * 2 + 22.dp + 14.dp + 44.dp + 8.dp + 62.dp + 14.dp + WHERE_TO_CHIP_SLOT
/**
 * This is eight 44 dp rows plus 8 dp, which is 360 dp.
 */
private val PANE_HEIGHT = 44.dp * 8 + 8.dp
private val PANE_STRIP = 48.dp
private val ROUTE_BAND_HEIGHT = 84.dp
private const val LARGE_FONT_SCALE = 1.3f
/**
 * This is the dock height with a gap above and below it, plus the bar.
 */
val FLOATING_DOCK_INSET = V.dockHeight + V.dockGap * 2 + V.barHeight
val DOCK_FADE = 24.dp
/**
 * The first value of each pair steps evenly from 0 to 1. The second climbs faster toward the end
 * and stops at 0.92.
 */
private val DOCK_FADE_STOPS = listOf(
    0.0f to 0.0f,
    0.2f to 0.05f,
    0.4f to 0.18f,
    0.6f to 0.42f,
    0.8f to 0.75f,
    1.0f to 0.92f)
private val SHEET_MARGIN = 14.dp

@Composable
fun RentafenApp(engine: RentafenEngine, platform: RentafenPlatform) {
    val scope = rememberCoroutineScope()
    // Launch a tap and forget it: callers are plain actions and cannot suspend.
    val callTap: (String, JsonObject) -> Unit = remember(scope, engine) { { key, card -> onCardTap(scope, engine, key, card) } }
    RentafenTheme { scopedContent(scope, platform, engine, callTap) }
}

@Composable
private fun RentafenAppBody(
    engine: RentafenEngine,
    platform: RentafenPlatform,
) {
    val st = engine.state.collectAsState()
    // The console palette reports to the platform whether the system bars sit over a day field.
    ProvideConsolePalette(window = remember(platform) { platform::systemBarsDay }) {
        appBodyContent(st, engine, platform)
    }
}

/**
 * Stateless composable lambdas kept in one object, so each is a single shared instance.
 */
object ComposableSingletonsRentafenUiKt {
  /** Small gap item in a lazy list. */
  val lambda1408902336: @Composable LazyItemScope.() -> Unit = {
      Spacer(Modifier.height(2.dp))
    }

  /** Empty content. */
  val lambda1591698425: @Composable () -> Unit = {}
}

/* ═══════════════════════ band edge fades ═══════════════════════ */

/** Fade content out over the top [height] edge, using DOCK_FADE_STOPS. */
fun Modifier.fadeTopEdge(height: Dp = 16.dp): Modifier = this
    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
    .drawWithContent {
        // The content must be drawn first, because the DstIn rect below only masks pixels already
        // in this offscreen layer.
        drawContent()
        // The band is capped at the content height, so a tall fade on short content never reaches
        // past its bounds.
        val h = height.toPx().coerceAtMost(size.height)
        // Stops are reversed and their positions mirrored so the fade runs from the top edge.
        val stops = DOCK_FADE_STOPS.reversed().map { (at, cover) -> (1f - at) to Color.Black.copy(alpha = 1f - cover) }
        // DstIn keeps each content pixel's colour and scales its alpha by the gradient; content
        // outside this rect is left untouched.
        drawRect(
            brush = Brush.verticalGradient(
                colorStops = *stops.toTypedArray(), startY = 0f, endY = h),
            topLeft = Offset.Zero,
            size = androidx.compose.ui.geometry.Size(size.width, h),
            blendMode = BlendMode.DstIn)
    }

/** Fade content out over the bottom [height] edge, using DOCK_FADE_STOPS. Usage:
 *  `Modifier.fadeBottomEdge()`. */
fun Modifier.fadeBottomEdge(height: Dp = DOCK_FADE): Modifier = this
    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
    .drawWithContent {
        drawContent()
        val h = height.toPx().coerceAtMost(size.height)
        // For example, 200px of content with a 48px fade gives a band from 152px down to 200px.
        val top = size.height - h
        // A stop of (0.2, 0.7) becomes alpha 0.3 at 20% of the band, so a higher cover hides more
        // content.
        val stops = DOCK_FADE_STOPS.map { (at, cover) -> at to Color.Black.copy(alpha = 1f - cover) }
        drawRect(
            brush = Brush.verticalGradient(
                colorStops = *stops.toTypedArray(), startY = top, endY = size.height),
            topLeft = Offset(0f, top),
            size = androidx.compose.ui.geometry.Size(size.width, h),
            blendMode = BlendMode.DstIn)
    }

/* ═══════════════════════ border lines ═══════════════════════ */

private fun Modifier.drawTopLine(): Modifier = drawBehindLine(top = true)

/** Draw the bottom border line of the card body. */
fun Modifier.drawBottomLine(): Modifier = drawBehindLine(top = false)

/** Draws a 1px hairline along the top or bottom edge, behind the content. */
fun Modifier.drawBehindLine(top: Boolean): Modifier = this.drawBehind {
    val y = if (top) 0f else size.height - 1f
    // strokeWidth is in pixels, not dp, so the line stays one pixel thick at any density.
    drawLine(V.line, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
}

/* ═══════════════════════ helpers ═══════════════════════ */

/** Linear colour blend ([f] clamped to 0..1). */
fun lerpColor(a: Color, b: Color, f: Float): Color = lerp(a, b, f.coerceIn(0f, 1f))

/** Human stage label. */
private fun demoLabel(stage: String): String = when (stage) {
    "enquiry" -> "ENQUIRY"
    "options" -> "OPTIONS"
    "booked" -> "BOOKED"
    "landed" -> "LANDED"
    "day_of_travel" -> "DAY OF TRAVEL"
    else -> "STAGE"
}

/** Trip switcher — a full row showing the pills when more than one trip
 *  exists, else the new-trip input when [newTrip] is set, else the single
 *  trip's title. [probeTag] tags the row for layout probing. */
@Composable
fun TripSwitcher(engine: RentafenEngine, st: AppState, newTrip: Boolean = true, probeTag: String = "trip-switcher") {
    val t = LocalVType.current
    // Remembered outside the Crossfade, so every branch gets the same scroll state and the
    // position outlives a branch flip.
    val scroll = rememberScrollState()
    // Only a change of kind triggers the crossfade. For example, going from 2 to 3 trips stays
    // PILLS, and 1 trip with newTrip false gives TITLE. Zero trips is handled like one.
    val kind = tripRowKind(st.trips.size, newTrip)
    Row(
        Modifier.fillMaxWidth().heightIn(min = TRIP_ROW).probe(probeTag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Crossfade when the row's branch flips.
        Crossfade(
            targetState = kind,
            modifier = Modifier.weight(1f),
            animationSpec = motionTween(240),
            label = "trip-row",
        ) { k ->
            tripRowContent(probeTag, scroll, st, t, newTrip, engine, k)
        }
    }
}

/* ════════════════════════════════════════════════════════════════════════════
   Trip row content — pills / new-trip / title
   ════════════════════════════════════════════════════════════════════════════ */

/** Which of the three row branches to show: pills when more than one trip
 *  exists, else the new-trip row (when shown), else the single trip's title. */
fun tripRowKind(trips: Int, newTrip: Boolean): TripRowKind =
    if (trips > 1) TripRowKind.PILLS else if (newTrip) TripRowKind.NEW_TRIP_ONLY else TripRowKind.TITLE

/** Route a card tap for [key] and [card] to the engine in [scope]. */
private fun onCardTap(scope: CoroutineScope, engine: RentafenEngine, key: String, card: JsonObject) {
    // Launched rather than awaited, so the tap handler returns at once. The work is a child of
    // scope and is cancelled with it.
    scope.launch { tapCard(engine, key, card) }
}

/** Open an external link [url] through the platform. */
private fun onOpenLink(scope: CoroutineScope, platform: RentafenPlatform, engine: RentafenEngine, url: String) {
    scope.launch { openWebLink(platform, engine, url) }
}

// ── RentafenApp content: link opener, card-tap provider and the app body ────

@Composable
private fun providedContent(engine: RentafenEngine, platform: RentafenPlatform) { RentafenAppBody(engine, platform) }

@Composable
private fun providedCallTapContent(callTap: (String, JsonObject) -> Unit, engine: RentafenEngine, platform: RentafenPlatform) {
    // Descendants read callTap through LocalCallCardTap rather than taking it as a parameter.
    CompositionLocalProvider(LocalCallCardTap provides callTap) { providedContent(engine, platform) }
}

@Composable
private fun scopedContent(scope: CoroutineScope, platform: RentafenPlatform, engine: RentafenEngine, callTap: (String, JsonObject) -> Unit) {
    // Keyed on scope, platform and engine so the lambda keeps one identity across recompositions,
    // and the open-link provider only sees a new value when one of those changes.
    val onLink = remember(scope, platform, engine) { { url: String -> onOpenLink(scope, platform, engine, url) } }
    // Nesting order: the link opener is outermost, then the card-tap provider, then the body, so
    // the body can read both locals.
    ProvideOpenLink(onLink) { providedCallTapContent(callTap, engine, platform) }
}

@Composable
private fun appBodyContent(
    state: State<AppState>,
    engine: RentafenEngine,
    platform: RentafenPlatform,
) {
    val isDay = consoleThemeMode() == ThemeMode.DAY
    // Reassigned on every recomposition, so blue always follows the current theme mode without any
    // animation.
    VColours.blue = consoleThemeMode() == ThemeMode.BLUE
    // One shared day progress (1 = day, 0 = dark) that the palette reads through VColours.
    val dayFade = remember {
        // Starting at the current mode's end value means the first frame shows no fade. remember
        // keeps this one Animatable, so VColours.day is assigned only once.
        Animatable(if (isDay) 1f else 0f)
            .also { VColours.day = it }
    }
    val dayMotion = motionTween<Float>(500, V.ease)
    // Keyed on isDay, so a mode flip cancels any running fade and animates from the current value
    // toward the new target over 500 ms.
    LaunchedEffect(isDay) {
        dayFade.animateTo(if (isDay) 1f else 0f, dayMotion)
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(V.ink),
    ) {
        // Proof keyboard inset: painted as a panel at the bottom only when it has a height.
        if (ProofKeyboard.height > 0.dp) {
            Box(
                probe(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(ProofKeyboard.height),
                    "proof-keyboard",
                ).background(V.s3),
            )
        }
        // Bottom padding equals the proof keyboard height, so content ends above that panel. At
        // zero height it adds nothing.
        Box(
            Modifier
                .fillMaxSize()
                .padding(bottom = ProofKeyboard.height)
                .windowInsetsPadding(
                    WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom),
                ),
        ) {
            // The top edge is padded separately so phase screens and overlays sit below the top inset.
            val topInset = Modifier.windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
            PhaseHost(currentState(state).phase, currentState(state)) { screen, s ->
                PhaseContent(topInset, engine, platform, screen, s)
            }
            // Every overlay gets its own keyed slot above the phase host.
            for (o in TopOverlay.entries) key(o) {
                // Later Box children draw on top, so overlays stack in TopOverlay entry order
                // above the phase host.
                Box(topInset) {
                    when (o) {
                        TopOverlay.ESIGN -> EsignOverlay(engine, currentState(state), platform)
                        TopOverlay.DOCUMENT -> DocumentOverlay(engine, currentState(state), platform)
                        TopOverlay.TRAVELLER_FORM -> TravellerFormOverlay(engine, currentState(state), platform)
                        TopOverlay.SCAN ->
                            ScanOverlay(engine, currentState(state), platform)
                    }
                }
            }
        }
    }
}

/**
 * Draws the screen for the current phase. The tap target rides in as [top], a Modifier
 * applied by the page frame or by the Box around the launch hold.
 */
@Composable
private fun PhaseContent(
    top: Modifier,
    engine: RentafenEngine,
    platform: RentafenPlatform,
    screen: PhaseScreen,
    s: AppState,
) {
    when (screen) {
        PhaseScreen.FIRST_RUN -> PageMeasure(top) { FirstRunScreen(engine, s, platform) }
        PhaseScreen.SIGN_IN -> PageMeasure(top) { HandoffScreen(engine, s) }
        // remember(engine) keeps one LaunchShownAction until engine changes; top goes on the
        // inner Box, so the hold carries the tap target, not the backdrop.
        PhaseScreen.LAUNCH -> LaunchBackdrop { Box(modifier = top) { LaunchHold(remember(engine) { LaunchShownAction(engine) }) } }
        // HOME ignores top, so Shell gets no tap target.
        PhaseScreen.HOME -> Shell(engine, s, platform)
    }
}

/** Reads the current app state out of its State holder. */
private fun currentState(st: State<AppState>): AppState = st.value

/** Back dismisses the topmost layer instead of closing the app. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun Shell(engine: RentafenEngine, st: AppState, platform: RentafenPlatform) {
    // With no layer open, back is not intercepted.
    BackHandler(enabled = topLayer(st) != null) { closeTopLayer(engine) }

    // While pollable, wait optionsPollSeconds and then poll the options signal;
    // restarts when pollability or the home trip changes.
    val pollable = engine.optionsPollable(st)
    val homeId = st.homeTripId
    LaunchedEffect(pollable, homeId) {
        if (!pollable) return@LaunchedEffect
        while (true) {
            // Converts seconds to milliseconds, so 30 waits 30_000 ms. The wait comes before each
            // poll, so nothing polls at start, and a key change or leaving composition cancels the
            // loop.
            delay(engine.optionsPollSeconds * 1_000L)
            engine.pollOptionsSignal()
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize().probe("shell")) {
        ShellContent(engine, st, platform)
    }
}

/** Centers the content in a frame no wider than the measure page width. */
@Composable
private fun PageMeasure(modifier: Modifier, content: @Composable () -> Unit) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Filling after widthIn stops at the cap, so narrow screens use the full width and wide
        // ones get a centered column.
        Box(
            Modifier.widthIn(max = Sizes.measurePage).fillMaxSize().probe("page-measure")
        ) { content() }
    }
}

// Shell content: picks the layout for the available width and places the trips rail,
// the panes and the sheets.
@Composable
private fun BoxWithConstraintsScope.ShellContent(
    engine: RentafenEngine,
    st: AppState,
    platform: RentafenPlatform,
) {
    val window = maxWidth
    val layout = WideLayout.of(maxWidth)

    // Tell the engine which layout tier we are in; re-runs when the tier changes.
    LaunchedEffect(layout) {
        applyWideLayout(engine, layout)
    }

    if (layout == WideLayout.PHONE) {
        // Phone: a single column.
        ShellColumn(engine, st, platform, layout)
    } else {
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
            // Rail width comes from the whole window width, not from what is left after the rule
            // and the other panes.
            TripsRail(engine, st, Modifier.width(WideLayout.railWidth(window)))

            PaneRule()

            // The centre pane takes the remaining width; its content is capped at
            // [Sizes.measurePage] and centred within it.
            Box(
                Modifier.weight(1f).fillMaxHeight(),
                contentAlignment = Alignment.TopCenter,
            ) {
                // fillMaxSize fills only up to the measurePage cap, and the outer TopCenter box
                // centres the narrower result.
                Box(
                    Modifier.widthIn(max = Sizes.measurePage)
                        .fillMaxSize()
                        .probe("wide-centre"),
                    contentAlignment = Alignment.TopStart,
                ) {
                    ShellColumn(engine, st, platform, layout)
                }
            }

            // Only the three-pane tier gets the agent pane and its second rule. Other wide tiers
            // keep two panes.
            if (layout == WideLayout.THREE) {
                PaneRule()
                AgentPane(engine, st, platform, Modifier.width(WideLayout.agentWidth(window)))
            }
        }
    }

    // Full-screen overlays sit above every layout.
    ClientCallSheet(engine)

    // Drawn last, so the help sheet stacks above the client call sheet when both are showing.
    HelpSheetOverlay(engine)
}

@Composable
private fun ShellColumn(
    engine: RentafenEngine,
    st: AppState,
    platform: RentafenPlatform,
    layout: WideLayout,
) {
    // A fresh scroll position whenever the compare view opens or closes.
    val compareScroll = remember(st.compareOpen) { ScrollState(0) }

    // Children of a Box draw in the order they are declared, so each later sibling covers the
    // earlier ones. Reordering these calls changes what sits on top.
    Box(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize()) {
            Box(probe(Modifier.fillMaxSize(), "content")) {
                // Pages pad their scroll content by this inset to rest clear of the dock.
                CompositionLocalProvider(LocalPageBottomInset provides FLOATING_DOCK_INSET) {
                    shellColumnTabs(engine, st, platform, compareScroll)
                }
            }
            // Shaded band behind the dock, reaching LEAD above the dock inset.
            Box(
                probe(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(FLOATING_DOCK_INSET + EdgeShade.LEAD),
                    "dock-scrim",
                )
                    .background(EdgeShade.bottom()),
            )
            // This layer shares compareScroll with the page content, so both read and move the
            // same scroll position.
            CompareChooseLayer(engine, st, compareScroll, layout != WideLayout.THREE)
            if (layout != WideLayout.THREE) {
                // The chips get the same FLOATING_DOCK_INSET that the pages reserve below their
                // content.
                OptionsChipsLayer(engine, st, FLOATING_DOCK_INSET)
            }
            Box(Modifier.align(Alignment.BottomCenter)) {
                // The bar is declared last in this box, so it draws above the content, the scrim
                // and both layers.
                BottomBar(st.tab, visibleTabs(st)) { shellColumnSelectTab(engine, it) }
            }
        }
        // The THREE layout shows neither the agent sheet nor the dock here.
        if (layout != WideLayout.THREE) {
            // With SHEET_DOCK_INSET at 0.dp, the bottom padding is just V.barHeight, so the sheet
            // rests directly on the bar.
            AgentSheet(
                engine, st, platform,
                Modifier
                    .align(Alignment.BottomCenter)
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
                    .padding(bottom = V.barHeight + SHEET_DOCK_INSET),
            )

            // Drawn after the sheet so the dock sits on top of it.
            TheDock(
                engine, st, platform,
                Modifier.align(Alignment.BottomCenter).padding(bottom = V.barHeight + V.dockGap),
            )
        }

        // Sheet overlays drawn above the shell.
        AccountSheetOverlay(engine, st)
        EditTripSheetOverlay(engine, st)
        ChangeSheetOverlay(engine, st)
        OptionDetailSheet(engine, st)
        SignedCopySheet(engine, st, platform)
        OperatorPaidSheet(engine, st)
        CancelSheetOverlay(engine, st)
        RefundAddressSheet(engine, st)
        ChooseSheetOverlay(engine, st)
        ShareSheetOverlay(engine, st, platform)
        DeclineSheetOverlay(engine, st)
        // StepUpSheet is declared last, so if it is open alongside another sheet it draws above
        // all of them.
        StepUpSheet(engine, st, platform)
    }
}

@Composable private fun dockComposer(engine: RentafenEngine, st: AppState, platform: RentafenPlatform) =
    ComposerDock(engine, st, platform, Modifier)

@Composable private fun dockChatInput(st: AppState, engine: RentafenEngine, platform: RentafenPlatform) =
    ChatInputSlot(st, modifier = Modifier) {
        dockComposer(engine, st, platform)
    }

private fun shellColumnSelectTab(engine: RentafenEngine, tab: Tab) = engine.selectTab(tab)

/* ---------------------------------------------------------------- screens */

@Composable private fun shellColumnTabs(
    engine: RentafenEngine,
    st: AppState,
    platform: RentafenPlatform,
    compareScroll: androidx.compose.foundation.ScrollState,
) {
    Crossfade(targetState = st.tab, animationSpec = motionTween(240), label = "tab") { tab ->
        when (tab) {
            // Overlay keys: 1 = status, 2 = fee, 3 = compare, 4 = cancel, 0 = none.
            Tab.TRIPS -> Crossfade(
                targetState = when {
                    // Check order sets priority when several flags are true: cancel wins over fee,
                    // fee over status, and status over compare. The key numbers do not rank
                    // anything.
                    st.cancelOpen -> 4
                    st.feeOpen -> 2
                    st.statusOpen -> 1
                    st.compareOpen -> 3
                    else -> 0
                },
                animationSpec = motionTween(240),
                label = "status",
            ) { over ->
                when (over) {
                    1 -> FlightStatusScreen(engine, st, platform)
                    // The fee overlay shows the secure screen whenever homeSecure is non-null, and
                    // the fee screen only when it is null.
                    2 -> st.homeSecure?.let { SecureScreenView(engine, st, platform, it) } ?: FeeScreenView(engine, st, platform)
                    3 -> CompareScreen(engine, st, compareScroll)
                    4 -> CancelTermsScreen(engine, st, platform)
                    else -> TripScreen(engine, st, platform)
                }
            }
            Tab.WALLET -> WalletScreen(engine, st, platform)
            Tab.ACCOUNT -> AccountScreen(engine, st, platform)
            // Top safe-area inset only; the bottom padding clears the floating dock.
            Tab.DESK -> Box(
                Modifier.windowInsetsPadding(androidx.compose.foundation.layout.WindowInsets.safeDrawing.only(androidx.compose.foundation.layout.WindowInsetsSides.Top)).padding(bottom = FLOATING_DOCK_INSET),
                contentAlignment = androidx.compose.ui.Alignment.TopStart,
            ) {
                // With no desk, an empty full-size box tagged "desk-unavailable" fills the slot so
                // the tab still renders.
                engine.desk?.let { DeskInApp(it) } ?: Box(Modifier.fillMaxSize().probe("desk-unavailable"))
            }
        }
    }
}

/* ---------------------------------------------------------------- step-up */

private fun stepUpSheetSubmit(scope: kotlinx.coroutines.CoroutineScope, st: AppState, engine: RentafenEngine, platform: RentafenPlatform, c: String) {
    // Returns at once; verification runs in the caller's scope and stops if that scope is
    // cancelled.
    scope.launch { verifyStepUpCode(st, engine, c, platform) }
}

private fun stepUpSheetAlpha(progress: androidx.compose.runtime.State<Float>, graphicsLayer: androidx.compose.ui.graphics.GraphicsLayerScope) {
    // Alpha follows progress directly: 0 is transparent and 1 is opaque.
    graphicsLayer.alpha = progress.value
}

@Composable
private fun TheDock(engine: RentafenEngine, st: AppState, platform: RentafenPlatform, modifier: Modifier) {
    // The caller's modifier sits on this wrapper, so its alignment places the whole dock.
    Box(modifier) {
        DockOrCallStrip(engine) {
            dockChatInput(st, engine, platform)
        }
    }
}

// Hairline vertical divider between panes.
@Composable
private fun PaneRule() {
    Box(Modifier.fillMaxHeight().width(Strokes.hairline).background(V.line))
}

// Agent thread with the dock pinned to its bottom edge.
@Composable
private fun AgentPane(engine: RentafenEngine, st: AppState, platform: RentafenPlatform, modifier: Modifier) {
    // Background precedes the inset padding, so the pane colour also fills behind the top system
    // bars. Only the top inset applies; the bottom spacing is the dock's own gap.
    Box(
        modifier
            .fillMaxHeight()
            .background(V.s1)
            .probe("wide-agent")
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
    ) {
        AgentThread(engine, st, platform, Modifier.fillMaxSize(), inPane = true)
        // Declared after the thread, so the Box draws the dock on top of it at the bottom edge.
        TheDock(
            engine, st, platform,
            Modifier.align(Alignment.BottomCenter).padding(bottom = V.dockGap)
        )
    }
}

// Every state resolves to the agent input.
fun activeChatInput(st: AppState): ChatInput = ChatInput.AGENT

@Composable
fun ChatInputSlot(st: AppState, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Locale.ROOT keeps the tag the same under any device locale, so AGENT always yields
    // "chat-input-agent".
    val target = activeChatInput(st).name.lowercase(Locale.ROOT)
    // The outer tag never changes with the active input.
    Box(modifier = probe(modifier, "chat-input")) {
        // The inner probe tag carries the active input's name.
        Box(modifier = probe(Modifier, "chat-input-$target")) {
            content()
        }
    }
}

/**
 * In-app step-up: a sheet at the bottom of a full-screen scrim that asks for the emailed code
 * before a protected action. Tapping the scrim or the Cancel pill closes it; a new code can be
 * requested from the sheet.
 */
@Composable private fun StepUpSheet(engine: RentafenEngine, st: AppState, platform: RentafenPlatform) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }

    // Each fresh visit starts on an empty field.
    LaunchedEffect(st.stepUpOpen) { if (!st.stepUpOpen) setStepUpCode(code, "") }

    // p runs from 0 to 1 over 600 ms. The outer box and the card both apply it as alpha, so the
    // two compound: at p = 0.5 the card shows at 0.25.
    val p by animateFloatAsState(
        if (st.stepUpOpen) 1f else 0f,
        motionTween(600, V.ease), label = "step-up",
    )
    /** Confirm: check the code; a correct one opens what the step-up was for. */
    val verify: (String) -> Unit = { digits -> stepUpSheetSubmit(scope, st, engine, platform, digits) }
    Box(Modifier.fillMaxSize().probe("step-up").graphicsLayer { alpha = p }, contentAlignment = Alignment.TopStart) {
        // While the fade runs, the scrim stays composed and can still be tapped. Once p reaches 0,
        // the scrim and card leave composition, so the invisible full-screen box no longer takes
        // taps.
        if (p > 0f) {
            Box(
                Modifier.fillMaxSize().background(V.ink.copy(alpha = 0.72f))
                    .clickable(remember { MutableInteractionSource() }, null) { engine.closeStepUp() },
            )
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = V.barHeight)
                    .height(360.dp)
                    .probe("step-up-card").graphicsLayer { alpha = p }
                    .clip(RoundedCornerShape(V.rSheet)).background(V.s1)
                    .border(1.dp, V.line, RoundedCornerShape(V.rSheet))
                    .scrimTaps().padding(horizontal = 20.dp, vertical = 18.dp),
                Arrangement.Top, Alignment.Start,
            ) {
                // Both "sign" and "signed_copy" count as signing. Every other pending value uses
                // the eyebrow text "CONFIRM IT'S YOU" and picks its text from the branches below.
                val signing = st.stepUpPending == "sign" || st.stepUpPending == "signed_copy"
                BasicText("BEFORE YOU SIGN".takeIf { signing } ?: "CONFIRM IT'S YOU", style = t.eyebrow(V.voice))
                Spacer(Modifier.height(8.dp))
                BasicText("Enter the code we emailed", Modifier.a11yHeading(), style = t.serif(24.sp), maxLines = 1)
                Spacer(Modifier.height(6.dp))
                BasicText(
                    when {
                        signing -> "Signing is legally binding, so we check it is you each " +
                            "time with a fresh code before your agreement opens."
                        st.stepUpPending == "email_change" -> "Your account is protected. As you signed in a " +
                            "while ago, we need a fresh code before changing your sign-in email."
                        st.stepUpPending == "delete_account" -> "Your account is protected. As you signed in a " +
                            "while ago, we need a fresh code before deleting your account."
                        else -> "Your documents are protected. As you signed in a while " +
                            "ago, we need a fresh code before opening them on this " +
                            "${deviceWord(st.platform)}."
                    },
                    Modifier.height(56.dp),
                    style = t.sans(13.sp, V.t2, lineHeight = 1.4f), maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(12.dp))
                CodeEntry(
                    code = stepUpCode(code), onChange = { stepUpCodeChanged(code, it) },
                    enabled = !st.stepUpBusy, onComplete = verify, tag = "step-up-code",
                )
                Spacer(Modifier.height(12.dp))
                // Confirm needs exactly six characters and no check already running, so a short
                // code can never be sent from this button.
                WidePill(
                    label = if (st.stepUpBusy) "Checking\u2026" else "Confirm", solid = true,
                    enabled = !st.stepUpBusy && stepUpCode(code).length == 6, onClick = { verify(stepUpCode(code)) },
                )
                Spacer(Modifier.height(6.dp))
                // Resend and cancel side by side in one fixed-height row.
                Row(
                    Modifier.fillMaxWidth().height(34.dp),
                    Arrangement.SpaceBetween, Alignment.CenterVertically,
                ) {
                    // Only the resend is blocked while busy. Cancel stays enabled, so the sheet
                    // can be closed during a check.
                    Pill("Send a new code", solid = false,
                        enabled = !st.stepUpBusy,
                        onClick = { stepUpClear(scope, code, engine) })
                    Pill("Cancel", solid = false, onClick = { engine.closeStepUp() })
                }
                // weight(1f) gives the message whatever height is left in the fixed 360 dp card.
                Box(
                    Modifier.fillMaxWidth().weight(1f).probe("step-up-message").padding(top = 8.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // A notice always takes priority. "One moment…" fills in only while busy with
                    // no notice, and when neither applies nothing is shown.
                    val message = if (st.stepUpBusy && st.stepUpNotice == null) "One moment\u2026" else st.stepUpNotice
                    if (message != null) BasicText(
                        message, Modifier.a11yLive(),
                        style = t.sans(13.sp, if (st.stepUpError) V.t1 else V.t2,
                            lineHeight = 1.4f), maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * Bottom tab bar. Tabs entering or leaving resize, fade and shrink instead of jumping, and an
 * underline rail slides to the selected tab.
 */
@Composable
private fun BottomBar(tab: Tab, tabs: List<Tab>, onTab: (Tab) -> Unit) {
    val t = LocalVType.current
    // Each tab's presence animates between 0 and 1 as it enters or leaves the visible set.
    val presence = Tab.entries.map { item ->
        animateFloatAsState(
            if (tabs.contains(item)) 1f else 0f,
            motionTween(240, V.ease), label = "tab-slot-${item.name}",
        )
    }
    // A removed tab stays in the row until its presence drops to .001, so its exit animation can
    // play.
    val shown = Tab.entries.filter { tabs.contains(it) || presence[it.ordinal].value > .001f }
    // If the selected tab is not shown, indexOf gives -1. Clamping makes the rail rest on the
    // first slot.
    val idx = shown.indexOf(tab).coerceAtLeast(0)
    val rail by animateFloatAsState(
        idx.toFloat(), motionTween(240, V.ease), label = "tab-rail",
    )
    Row(
        Modifier
            .fillMaxWidth()
            .height(V.barHeight)
            .probe("bar")
            .drawWithContent { // active underline rail
                drawContent()
                // With no tabs the fold gives a total of 0, and the slot width would divide by it.
                if (shown.isEmpty()) return@drawWithContent
                // This uses the same .001 floor as the Column weights, so slot widths here match
                // the laid-out row. With presences 1, 1 and .5 the total is 2.5, so each full tab
                // gets width / 2.5.
                val total = shown.fold(0f) { sum, s -> sum + presence[s.ordinal].value.coerceAtLeast(.001f) }
                val slot = size.width / total                      // width of a fully present tab
                // This is the centre of slot idx. For example, rail 1 gives 1.5 slots from the
                // left.
                val center = (rail + .5f) * slot
                val line = slot * .64f                             // 64% of tab width
                drawLine(
                    V.t1, Offset(center - line / 2f, 0f), Offset(center + line / 2f, 0f),
                    strokeWidth = 1.5.dp.toPx(),
                )
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        shown.forEach { item ->
            val on = item == tab
            val selected by animateFloatAsState(
                if (on) 1f else 0f, motionTween(240, V.ease), label = "tab-${item.name}",
            )
            val c = lerpColor(V.t3, V.t1, selected)
            val p = presence[item.ordinal].value
            // Weight must stay above zero, hence the floor. At presence 0 the tab is also
            // transparent and scaled to 82%.
            Column(
                Modifier
                    .weight(p.coerceAtLeast(.001f))
                    .height(V.barHeight)
                    .graphicsLayer { alpha = p; scaleX = .82f + .18f * p; scaleY = .82f + .18f * p }
                    .testTag("rentafen-tab-${tagSlug(item.label)}")
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onTab(item) }
                    .semantics { contentDescription = "${item.label} tab" },
                verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                TabIcon(item, c, selected)
                Spacer(Modifier.height(4.dp))
                BasicText(
                    item.label.uppercase(),
                    style = t.sans(9.5.sp, c, FontWeight.Medium).copy(letterSpacing = .09.em, lineHeight = 13.2.sp),
                    maxLines = 1,
                )
            }
        }
    }
}

private val Tab.label: String get() = when (this) {
    Tab.TRIPS -> "Trips"
    Tab.WALLET -> "Wallet"
    Tab.ACCOUNT -> "Account"
    Tab.DESK -> "Desk"
}

/**
 * With no else branch, a new Tab value fails to compile until it gets glyphs here and a label
 * above.
 */
private fun Tab.getGlyphs(): Pair<ImageVector, ImageVector> = when (this) {
    Tab.TRIPS -> RentafenTabGlyphs.trips
    Tab.WALLET -> RentafenTabGlyphs.wallet
    Tab.ACCOUNT -> RentafenTabGlyphs.account
    Tab.DESK -> RentafenTabGlyphs.desk
}

/**
 * Tab icon that crossfades the stroke (unselected) and fill (selected) glyph versions by [on].
 *
 * Rendered as two overlaid Image layers of the same size and tint.
 */
@Composable
private fun TabIcon(tab: Tab, color: Color, on: Float) {
    // The pair is (stroke, fill) in that order; swapping it would invert the selected look.
    val (stroke, fill) = tab.getGlyphs()
    val tint = ColorFilter.tint(color)
    Box(Modifier.size(22.dp)) {
        Image(
            imageVector = stroke,
            contentDescription = null,
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer { alpha = 1f - on },
            colorFilter = tint
        )
        // The fill is drawn over the stroke and the alphas sum to 1, so at on = 0.5 each layer
        // shows at half strength.
        Image(
            imageVector = fill,
            contentDescription = null,
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer { alpha = on },
            colorFilter = tint
        )
    }
}

@Composable
private fun AgentSheet(engine: RentafenEngine, st: AppState, platform: RentafenPlatform, modifier: Modifier) {
    // Animates between 0 (closed) and 1 (open) over 600. While closing, p stays above 0 until the
    // slide ends, so the content stays composed during the exit.
    val p by animateFloatAsState(
        if (st.sheetOpen) 1f else 0f,
        motionTween(600, V.ease),
        label = "sheet"
    )
    // Moves only the drawn layer, so layout stays put. With p = 0 the sheet shifts down by its
    // full height and sits off view; with p = 0.5 it shifts by half its height.
    Box(
        modifier
            .fillMaxSize()
            .padding(top = 12.dp)
            .probe("sheet")
            .graphicsLayer { translationY = (1f - p) * size.height }
    ) {
        // Only compose the sheet's content while it is at least partly visible.
        if (p > 0f) {
            AgentThread(
                engine,
                st,
                platform,
                Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(topStart = V.rSheet, topEnd = V.rSheet))
                    .background(V.s1)
                    .drawTopArcLine(V.rSheet)
                    // Keep taps on the sheet from falling through to what lies beneath.
                    .pointerInput(Unit) { detectTapGestures { } },
                inPane = false
            )
        }
    }
}

@Composable
private fun AgentThread(
    engine: RentafenEngine, st: AppState, platform: RentafenPlatform, modifier: Modifier,
    inPane: Boolean
) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    // Header strip, thread list, notice line, then space reserved for the dock.
    Column(modifier, verticalArrangement = Arrangement.Top) {
        // Drag handle, shown only in the drawer (not in the pane).
        Box(
            Modifier.fillMaxWidth().height(20.dp),
            contentAlignment = Alignment.Center
        ) {
            // The 20.dp row stays in the pane too, keeping the header at the same offset in both
            // layouts.
            if (!inPane) {
                Box(
                    Modifier.size(36.dp, 4.dp)
                        .clip(CircleShape)
                        .background(V.line2)
                )
            }
        }
        // Context strip: mark and name on the left, close pill on the right (drawer only).
        run {
            val strip = probe(Modifier.fillMaxWidth().height(56.dp),
                "context-strip")
            Row(strip.drawBottomLine().padding(horizontal = SHEET_MARGIN),
                verticalAlignment = Alignment.CenterVertically) {
                if (MARK_GLYPH) {
                RentafenAgentMark(AGENT_RUN_MARK, MarkState.STILL,
                    modifier = probe(Modifier, "agent-head-mark"))
                Spacer(Modifier.width(10.dp))
                }
                Column(Modifier.weight(1f)) {
                    AgentNameRow("Charter adviser",
                        modifier = probe(Modifier, "agent-head-name"),
                        state = if (st.thinking) MarkState.THINKING else MarkState.STILL)
                    Spacer(Modifier.height(3.dp))
                    AgentStatusLine(busy = st.thinking, idle = engine.contextLine(st))
                }
                if (!inPane) {
                    Pill("Close", solid = false) { engine.closeAgent() }
                }
            }
        }
        // Transcript: stored messages (with operator questions) joined with the live agent items.
        run {
            val listState = androidx.compose.foundation.lazy.rememberLazyListState()
            val agentItems = st.agent
            val activeTrip = engine.threadTrip(st)
            // Null when there is no active trip or no stored messages. Then only the live agent
            // items make up the rows.
            val storedThread = activeTrip?.let {
                st.messages?.let {
                    threadWithQuestions(it, st.operatorQuestions) { questionId -> agentThreadOptionLabel(st, questionId) }
                }
            }
            val rows = oneThread(storedThread, st.threadCut, agentItems)
            // A new gate is created whenever the active trip changes, so arrivals from one trip
            // never carry over to another.
            val scrollGate = remember(activeTrip) { ArrivalGate(600L) }
            // A remembered IntArray holds the last live-item count across recompositions; writing
            // it does not trigger recomposition the way a State would.
            val liveSeen = remember { IntArray(1) }
            // The live list shrank (cleared or replaced): start arrivals over.
            if (agentItems.size < liveSeen[0]) {
                scrollGate.reset()
            }
            liveSeen[0] = agentItems.size
            // While a trip is active but its stored messages are still null, rows are not settled.
            // Settling waits until the stored thread is loaded.
            if (activeTrip == null || storedThread != null) {
                scrollGate.settle(rows.map { it.key })
            }
            val rowCount = rows.size
            // Changes as the last reply grows: 120 characters plus 2 cards gives 122. That re-runs
            // the scroll effect below while the reply streams in.
            val answerSignal = (agentItems.lastOrNull() as? AgentItem.Reply)?.let { r ->
                r.text.length + r.cards.size
            }
            val ratingSignal = st.rating?.askComment
            // Follow the end of the thread when the rows, the last reply or the rating prompt change.
            androidx.compose.runtime.LaunchedEffect(
                rowCount,
                answerSignal,
                ratingSignal
            ) {
                // An empty thread has no end to scroll to.
                if (rows.isNotEmpty()) {
                    listState.scrollToThreadEnd()
                }
            }
            LazyColumn(
                modifier = probe(
                    Modifier.weight(1f).fillMaxWidth().fadeTopEdge().fadeBottomEdge(),
                    "messages-thread"
                ),
                state = listState,
                contentPadding = PaddingValues(start = SHEET_MARGIN, top = 16.dp,
                    end = SHEET_MARGIN, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)) {
                agentThreadContent(rows, agentItems, inPane = inPane, st = st,
                    engine = engine, gate = scrollGate, t = t,
                    platform = platform, scope = scope)
            }
        }
        // One status line: the client-call notice, else the sending or message notice.
        run {
            val statusRow = probe(Modifier.fillMaxWidth().height(22.dp)
                .padding(horizontal = SHEET_MARGIN), "message-notice")
            Box(statusRow, contentAlignment = Alignment.CenterStart) {
                // The client-call notice takes precedence, then the sending text, then
                // messageNotice. When all are null nothing is drawn, but the box keeps its 22.dp
                // height so the list above does not jump.
                val notice = clientCallNotice(engine) ?: if (st.messageSending) "Sending your question…" else st.messageNotice
                notice?.let { n ->
                    BasicText(n, Modifier.a11yLive(),
                        style = t.sans(11.5.sp, V.t2, lineHeightMul = 1.2f), maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                }
            }
        }
        DockDivider(tag = "sheet-dock-divider")
        // Reserve vertical space for the dock below the divider.
        val dockSlotH = V.dockHeight + V.dockGap - SHEET_DOCK_INSET + 8.dp
        // One hairline is taken off the reserved height.
        Spacer(Modifier.fillMaxWidth().height(dockSlotH - Strokes.hairline))
    }
}

// Opening agent turn: the greeting, then the ask naming the home trip.
@Composable
private fun IntroTurn(st: AppState) {
    val t = LocalVType.current
    AgentRunTurn(first = true, state = MarkState.STILL) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            introTurnGreeting(t)
            introTurnTripAsk(st, t)
        }
    }
}

/** “who” label row, optionally led by the agent mark. */
@Composable internal fun WhoRow(state: MarkState, sub: String) {
    // The mark is vertically centered with the label and the label 8.dp from the mark's right
    // edge.
    Row(
        modifier = Modifier.height(22.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When MARK_GLYPH is false the spacer is skipped as well, so the name starts at the row's
        // left edge with no stray gap.
        if (MARK_GLYPH) {
            // Matches the row's fixed 22.dp height, so the mark fills it vertically.
            RentafenAgentMark(size = 22.dp, state = state)
            Spacer(Modifier.width(8.dp))
        }
        AgentNameRow(role = sub, state = state)
    }
}

@Composable
fun UserBubble(text: String) {
  val t = LocalVType.current
  Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
    // Caps the bubble at 78% of the row width, kept against the end edge.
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
  rating: TurnRating?,
  engine: RentafenEngine,
  platform: RentafenPlatform,
  onAction: (String, String) -> Unit,
) {
  val t = LocalVType.current
  // Pending only while live with nothing to show yet; an errored reply is never pending, so its
  // text and tail still render.
  val pending = r.live && !r.error && r.text.isEmpty() && r.cards.isEmpty()
  // One shared mark signals the state of the whole turn: thinking while the latest reply is
  // pending, error or idle once the latest reply has finished, still otherwise.
  val state =
    when {
      pending && latest -> MarkState.THINKING
      // Order matters: a reply that is not the latest stays still even if it errored, and a live
      // reply already showing text or cards is still rather than thinking.
      !latest || r.live -> MarkState.STILL
      r.error -> MarkState.ERROR
      else -> MarkState.IDLE
    }
  AgentRunTurn(first = first, state = state, caption = if (r.handover) HANDOVER_CAPTION else null) {
    if (!pending) {
      r.text.takeIf { it.isNotEmpty() }?.let { agentReplyBody(r) }
    }
    if (!pending) {
      // Captured once, so a turn that was live when first shown keeps its pop-in.
      val pop = remember { r.live }
      // The rating rides in the last card's footer when that card is framed, else below the turn.
      val footerInCard = rating != null && r.cards.lastOrNull()?.let { cardIsFramed(it) } == true
      r.cards.forEachIndexed { i, c ->
        Spacer(Modifier.height(12.dp))
        val footer: (@Composable () -> Unit)? =
          if (footerInCard && i == r.cards.lastIndex) { { turnRatingFoot(engine, rating, platform) } } else null
        CompositionLocalProvider(LocalCardFooter provides footer) { productCardWrapper(pop, c, onAction) }
      }
      if (rating != null && !footerInCard) TurnRatingRow(engine, rating, platform, false)
    }
  }
}

// The AgentStatusLine composable shows a status line that cycles through phase messages while busy.
@Composable
private fun AgentStatusLine(busy: Boolean, idle: String) {
    val phases = listOf(
        "Reading your trip",
        "Checking aircraft sizes",
        "Pricing from recent quotes",
    )
    val v = LocalVType.current
    var phase by remember { mutableStateOf(0) }
    val reduced = reduceMotion()
    // Keyed on busy and reduced, so any change cancels the loop and restarts at the first phase.
    // With reduced motion the busy text stays on that first phase.
    LaunchedEffect(busy, reduced) {
        phase = 0
        if (busy && !reduced) {
            while (true) {
                kotlinx.coroutines.delay(2200)
                // Wraps around: with three phases the index runs 0, 1, 2, 0 in 2200 ms steps, a
                // 6.6 s cycle.
                phase = (phase + 1) % phases.size
            }
        }
    }
    Box(
        probe(Modifier.fillMaxWidth().height(14.dp), if (busy) "agent-status" else "agent-status-idle"),
        contentAlignment = Alignment.CenterStart,
    ) {
        BasicText(
            text = if (busy) phases[phase] else idle,
            style = v.sans(11.sp, V.t3, lineHeightMultiplier = 1.2f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.a11yLive().semantics(mergeDescendants = false) {
                // While busy, accessibility services skip this node, so the changing phase text is
                // not read out. The description is always the idle text.
                if (busy) {
                    invisibleToUser()
                }
                contentDescription = idle
            },
        )
    }
}

private fun stepUpProgress(p: androidx.compose.runtime.State<Float>) = p.value

private fun GraphicsLayerScope.stepUpSheetOffset(p: androidx.compose.runtime.State<Float>) {
    translationY = (1f - stepUpProgress(p)) * 24.dp.toPx()
}

private fun stepUpCode(code: MutableState<String>): String = code.value

private fun setStepUpCode(code: MutableState<String>, value: String) {
    code.value = value
}

private fun stepUpCodeChanged(code: MutableState<String>, value: String) {
    setStepUpCode(code, value)
}

private fun stepUpClear(
    scope: kotlinx.coroutines.CoroutineScope,
    code: MutableState<String>,
    engine: RentafenEngine,
) {
    // The code is emptied before the submit coroutine is launched.
    setStepUpCode(code, "")
    scope.launch { sendStepUpCode(engine) }
}

// Centre of tab k as a fraction of the total weighted rail width.
private fun railCentre(ws: List<Float>, total: Float, k: Int) =
    (ws.take(k).sum() + ws[k] / 2f) / total

private fun railProgress(rail: androidx.compose.runtime.State<Float>) = rail.value

// Draws the selection indicator above the tabs, interpolated between neighbouring tab centres.
private fun ContentDrawScope.drawRailIndicator(
    shown: List<Tab>,
    presence: List<androidx.compose.runtime.State<Float>>,
    rail: androidx.compose.runtime.State<Float>
) {
    // Content is drawn first so the indicator sits on top of the tabs.
    drawContent()
    if (shown.isEmpty()) return
    // Presence is looked up by Tab ordinal, so the list needs an entry for every Tab, not just the
    // shown ones.
    val ws = shown.map { presence[it.ordinal].value }
    // Clamped so a row whose tabs all have zero presence gives no division by zero.
    val total = ws.sum().coerceAtLeast(1e-3f)
    // rail is a fractional tab position: with rail 1.4, i is 1 and frac 0.4. Past the last tab, i
    // clamps and frac is ignored.
    val i = railProgress(rail).toInt().coerceIn(0, shown.lastIndex)
    val frac = railProgress(rail) - i
    val x = size.width * (
        railCentre(ws, total, i) +
            if (i < shown.lastIndex)
                (railCentre(ws, total, i + 1) - railCentre(ws, total, i)) * frac
            else 0f
        )
    val rw = 24.dp.toPx()
    drawRect(
        V.T1,
        topLeft = Offset(x - rw / 2, 0f),
        size = Size(rw, 2.dp.toPx())
    )
}

private fun GraphicsLayerScope.tabAlpha(p: Float) {
    alpha = p
}

private fun SemanticsPropertyReceiver.describeTab(item: Tab) {
    contentDescription = "${item.label} tab"
}

private fun tabProgress(c: androidx.compose.runtime.State<Float>) = c.value

/**
 * The inactive and active alphas always sum to 1, so the two icons crossfade.
 */
private fun GraphicsLayerScope.tabIconInactiveAlpha(on: Float) {
    alpha = 1f - on
}

private fun GraphicsLayerScope.tabIconActiveAlpha(on: Float) {
    alpha = on
}

private fun agentSheetProgress(p: androidx.compose.runtime.State<Float>) = p.value

private fun GraphicsLayerScope.agentSheetLayer(p: androidx.compose.runtime.State<Float>) {
    alpha = agentSheetProgress(p)
    translationY = (1f - agentSheetProgress(p)) * 24.dp.toPx()
    // At p = 0 the sheet is invisible, 24dp low and 96% size. At p = 1 it is in place at full
    // size.
    val sc = 0.96f + 0.04f * agentSheetProgress(p)
    scaleX = sc
    scaleY = sc
    // Scaling pivots on the bottom centre, so the sheet grows upward from its base.
    transformOrigin = TransformOrigin(0.5f, 1f)
}

private fun agentThreadOptionLabel(st: AppState, id: String): String? =
    st.tripOptions?.options?.firstOrNull { it.id == id }?.label

@Composable
private fun AgentThreadLabel(t: VType, label: String) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        BasicText(
            label,
            style = t.sans(11.5.sp, color = V.T3),
        )
    }
}

@Composable
private fun AgentThreadMessageItem(m: TripMessage) {
    ThreadMessage(m)
}

// Adds the list items for one thread row: a stored message (after its separator, if it has a label)
// or a live agent item.
private fun LazyListScope.agentThreadItem(it: ThreadRow, i: Int, turn: List<ThreadRow>, runStarts: Set<String>, rows: List<ThreadRow>, engine: RentafenEngine, platform: RentafenPlatform, gate: ArrivalGate, t: VType, scope: CoroutineScope, st: AppState, label: String?) {
    when (it) {
        is ThreadRow.Stored -> {
            if (label != null) {
                item {
                    // The "sep-" prefix keeps the separator's arrival key apart from the message's
                    // own key.
                    RiseIn(gate, "sep-${it.key}") {
                        AgentThreadLabel(t, label)
                    }
                }
            }
            item {
                // Descendants read true only when this row's key is in runStarts.
                CompositionLocalProvider(LocalAgentRunStart provides (it.key in runStarts)) {
                    val m = it.message
                    // Only the newest row is announced to accessibility services.
                    Box(
                        modifier = if (it.key == rows.lastOrNull()?.key)
                            Modifier.a11yLive() else Modifier,
                        contentAlignment = Alignment.TopStart,
                    ) { RiseIn(gate, it.key) { AgentThreadMessageItem(m) } }
                }
            }
        }
        is ThreadRow.Live -> item {
            when (val m = it.item) {
                is AgentItem.User -> UserBubble(m.text)
                is AgentItem.Reply -> AgentTurn(
                    m, i == turn.lastIndex, it.key in runStarts,
                    // The rating only shows on the finished last reply of the newest row.
                    rating = st.rating?.takeIf {
                        // `it` here is still the ThreadRow, because the lambda names its parameter
                        // r. With no rows, lastOrNull() is null, so no rating shows.
                        r -> i == turn.lastIndex && m.turnId == r.turnId && !m.live && it.key == rows.lastOrNull()?.key
                    },
                    engine = engine,
                    platform = platform,
                    onAction = remember(scope, engine) { { key: String, text: String -> scope.launch { agentThreadSendText(engine, text, key) } } },
                )
            }
        }
    }
}

@Composable
private fun agentThreadLiveRow(
    row: ThreadRow,
    gate: ArrivalGate,
    items: List<AgentItem>,
    runStarts: Set<String>,
    st: AppState,
    engine: RentafenEngine,
    platform: RentafenPlatform,
    scope: kotlinx.coroutines.CoroutineScope,
    rows: List<ThreadRow>,
) {
    // Throws ClassCastException unless the row is Live; callers must pass only Live rows. The cast
    // also gives access to index and item below.
    row as ThreadRow.Live
    val i = row.index
    when (val item = row.item) {
        is AgentItem.User -> RiseIn(gate, row.key) { UserBubble(item.text) }
        is AgentItem.Reply -> Box(if (i == items.lastIndex && !item.live) Modifier.a11yLive() else Modifier) {
            RiseIn(gate, row.key) {
                AgentTurn(
                    item, i == items.lastIndex, row.key in runStarts,
                    // The rating only shows on the finished last reply of the newest row.
                    rating = st.rating?.takeIf { r ->
                        i == items.lastIndex && item.turnId == r.turnId && !item.live && row.key == rows.lastOrNull()?.key
                    },
                    engine = engine,
                    platform = platform,
                    onAction = remember(scope, engine) { { key: String, text: String -> scope.launch { agentThreadSendText(engine, text, key) } } },
                )
            }
        }
    }
}

// Launches the send of a tapped chip's words on the given scope.
private fun agentThreadChipSend(scope: kotlinx.coroutines.CoroutineScope, engine: RentafenEngine, key: String, words: String) {
    scope.launch { agentThreadSendWords(engine, words, key) }
}

private fun agentThreadDayLabel(engine: RentafenEngine, m: TripMessage): String? {
    val day = Day.parse(m.at) ?: return null
    // Returns null when m.at does not parse, so no label is shown. The first letter is
    // capitalized, e.g. "yesterday" becomes "Yesterday".
    return relativeDay(day, engine.today()).replaceFirstChar { it.uppercase() }
}

@Composable
private fun agentThreadIntro(st: AppState) { IntroTurn(st) }

@Composable
private fun agentThreadChips(st: AppState, scope: kotlinx.coroutines.CoroutineScope, engine: RentafenEngine) {
    Box(probe(Modifier.fillMaxWidth(), "thread-chips")) {
        // remember keeps one onSend lambda across recompositions until scope or engine changes.
        CardActions(st.shownChips.map { CardAction(it.first, it.second) }, false, 0.dp, onAction = remember(scope, engine) { { key, words -> agentThreadChipSend(scope, engine, key, words) } })
    }
}

private fun LazyListScope.agentThreadContent(
    rows: List<ThreadRow>, items: List<AgentItem>, inPane: Boolean,
    st: AppState, engine: RentafenEngine, gate: ArrivalGate, t: VType,
    platform: RentafenPlatform, scope: CoroutineScope,
) {
    // Only a day change earns a separator; days come from each message itself.
    val dayOf = { m: TripMessage -> agentThreadDayLabel(engine, m) }
    // Keys of the stored rows that open a new day.
    var seenDay: String? = null
    // This pass applies the same rule as the loop below, ahead of it, so runStarts knows the
    // divider rows before any item is emitted. A null day neither marks a row nor resets seenDay,
    // so days A, A, null, B mark the first and fourth rows.
    val separated = rows.filterIsInstance<ThreadRow.Stored>().mapNotNull { r ->
        dayOf(r.message)?.takeIf { it != seenDay }?.let { seenDay = it; r.key }
    }.toSet()
    val runStarts = agentRunStarts(
        rows,
        // A run never crosses a day divider.
        separated = separated,
    )

    item("intro") { agentThreadIntro(st = st) }

    var lastDay: String? = null
    rows.forEach { row ->
        when (row) {
            is ThreadRow.Stored -> {
                val d = dayOf(row.message)
                // A null day adds no separator and keeps lastDay, which keeps these separators on
                // exactly the rows in separated.
                if (d != null && d != lastDay) {
                    lastDay = d
                    // Without a clock the label is the day alone.
                    val label = d + (clockOf(row.message.at)?.let { " $it" } ?: "")
                    // The "sep-" prefix keeps separator keys apart from row keys, since keys in a
                    // lazy list must be unique.
                    item("sep-${row.key}") {
                        RiseIn(gate, "sep-${row.key}") { AgentThreadLabel(t, label) }
                    }
                }
                item(row.key) {
                    // Descendants read true only when this row's key is in runStarts.
                    CompositionLocalProvider(LocalAgentRunStart provides (row.key in runStarts)) {
                        // Only the newest row is announced to accessibility services.
                        Box(if (row.key == rows.lastOrNull()?.key) Modifier.a11yLive() else Modifier) {
                            RiseIn(gate, row.key) { AgentThreadMessageItem(row.message) }
                        }
                    }
                }
            }
            // In-flight rows, keyed by their stable ids.
            is ThreadRow.Live -> {
                item(row.key) {
                    agentThreadLiveRow(
                        row = row, gate = gate, items = items, runStarts = runStarts,
                        st = st, engine = engine, platform = platform, scope = scope,
                        rows = rows,
                    )
                }
            }
        }
    }

    // The intro helpers while the conversation is still empty.
    if (items.isEmpty() && !(inPane && whereToShown(st))) {
        item("chips") { agentThreadChips(st = st, scope = scope, engine = engine) }
    }

    // Bottom breathing room below the last reply.
    item("tail") { Spacer(Modifier.height(24.dp)) }
}

/** The opening line of the intro turn. */
@Composable
private fun introTurnGreeting(t: VType) {
    BasicText(
        "Tell me where and when, and I'll price it, look for empty legs, suggest the right aircraft and start your quote.",
        style = t.sans(15.5.sp, V.t1, lineHeight = 1.5f),
    )
}

/** The intro turn's ask, naming the home trip when there is one. */
@Composable
private fun introTurnTripAsk(st: AppState, t: VType) {
    // A missing home trip or place falls back to "your trip".
    val trip = st.homeTrip?.place?.let { "your $it trip" } ?: "your trip"
    BasicText(
        "Ask me anything about $trip. The Rentafen team is always one tap away.",
        style = t.sans(15.5.sp, V.t1, lineHeight = 1.5f),
    )
}

/** An agent reply; errors read in the secondary colour. */
@Composable
private fun agentReplyBody(r: AgentItem.Reply) {
    AgentReply(r.text, r.live, if (r.error) V.t2 else V.t1)
}

// ── Turn-level trust + actions ─────────────────────────────────────────────────

/** The rating row under an agent turn. */
@Composable
private fun turnRatingFoot(
    engine: RentafenEngine,
    rating: TurnRating?,
    platform: RentafenPlatform,
) {
    // Callers must pass a non-null rating; a null one throws here.
    TurnRatingRow(engine, rating!!, platform, true)
}

/** A product card that pops in. */
@Composable
private fun productCardWrapper(pop: Boolean, card: Card, onAction: (String, String) -> Unit) {
    PopIn(pop) {
        AgentCard(card, onAction)
    }
}

/**
 * The connection screen shown while signing in. The user enters an email
 * address to request a code, then enters that code to finish.
 */
@Composable
private fun HandoffScreen(engine: RentafenEngine, st: AppState) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    // Either flag disables both text fields and both buttons, so a second request can't be started
    // while one is still running.
    val busy = st.phase == Phase.SIGNING_IN || st.codeBusy
    // Seeded from st.signInEmail only on first composition; later changes to that value never
    // overwrite what the user has typed.
    val emailState = remember { mutableStateOf(st.signInEmail.orEmpty()) }
    val codeState = remember { mutableStateOf("") }

    // Clear the code field on stage/error changes so a wrong-code retry starts
    // from an empty box.
    LaunchedEffect(st.codeStage, st.signInError) {
        if (st.codeStage != CodeStage.CODE || st.signInError != null) codeState.value = ""
    }

    // The keyboard counts as open when the system IME inset is above zero or
    // the proof keyboard has a height. The fold amount animates 0→1 over 240ms
    // with the V.ease curve.
    val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
    val isProofHost = ProofKeyboard.height > 0.dp
    val isKeyboardOpen = imeBottom > 0 || isProofHost
    val foldState = animateFloatAsState(
        targetValue = if (isKeyboardOpen) 1f else 0f,
        animationSpec = motionTween(240, V.ease),
        label = "brand-fold",
    )
    val foldAmount = foldState.value

    // THINKING is the busy mark: shown while signing in or while a code
    // request is running.
    val markState = if (busy) MarkState.THINKING else MarkState.IDLE

    FillHeightColumn(24.dp) {
        Spacer(Modifier.weight(1f))
        // The brand block folds from BRAND_FULL to BRAND_FOLDED with the keyboard: the mark and
        // word-mark shrink, and the heading and intro fade out under the clip.
        Column(
            Modifier.fillMaxWidth()
                .height(androidx.compose.ui.unit.lerp(BRAND_FULL, BRAND_FOLDED, foldAmount))
                .probe("handoff-brand").clipToBounds(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            RentafenAppMark(androidx.compose.ui.unit.lerp(76.dp, 36.dp, foldAmount), markState)
            Spacer(Modifier.height(androidx.compose.ui.unit.lerp(22.dp, 14.dp, foldAmount)))
            Wordmark(androidx.compose.ui.unit.lerp(36.dp, 28.dp, foldAmount))
            Column(
                Modifier.fillMaxWidth().graphicsLayer { handoffFold(foldState, this) },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(22.dp))
                Box(Modifier.height(40.dp), contentAlignment = Alignment.Center) {
                    BasicText("Sign in", Modifier.a11yHeading(), style = t.serif(26.sp), maxLines = 1)
                }
                Spacer(Modifier.height(12.dp))
                Box(Modifier.fillMaxWidth().height(46.dp), contentAlignment = Alignment.TopCenter) {
                    BasicText(
                        "Use the email address you booked with.",
                        style = t.sans(14.sp, V.t2, lineHeight = 1.4f).copy(textAlign = TextAlign.Center),
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // The form keeps one fixed slot in every stage, so the layout never jumps between them.
        Box(
            Modifier.fillMaxWidth().height(CODE_SLOT_HEIGHT).probe("handoff-slot"),
            contentAlignment = Alignment.TopStart,
        ) {
            handoffStage(st, busy, scope, engine, t, emailState, codeState, st.codeStage)
        }
        // One message line below the form: the sign-in error, if any.
        Box(
            Modifier.fillMaxWidth().height(40.dp).probe("handoff-message"),
            contentAlignment = Alignment.CenterStart,
        ) {
            st.signInError?.let {
                BasicText(
                    it, Modifier.a11yLive(), style = t.sans(13.sp, V.t1, lineHeight = 1.4f),
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.weight(1f))
    }
}

/**
 * Shows the email, sent or code step for the given stage. Every input and action is disabled while
 * busy.
 */
@Composable
private fun handoffStage(
    st: AppState,
    busy: Boolean,
    scope: CoroutineScope,
    engine: RentafenEngine,
    t: VType,
    emailState: androidx.compose.runtime.MutableState<String>,
    codeState: androidx.compose.runtime.MutableState<String>,
    stage: CodeStage,
) {
    when (stage) {
        CodeStage.EMAIL -> {
            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth()) {
                FieldLabel("Email")
                Spacer(Modifier.height(6.dp))
                Row(
                    modifier = probe(Modifier
                        .fillMaxWidth()
                        .height(52.dp), "handoff-field")
                        .clip(RoundedCornerShape(V.rPill))
                        .background(V.s2)
                        .border(1.dp, V.line2, RoundedCornerShape(V.rPill))
                        .padding(horizontal = 18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                        // The placeholder is drawn beneath the field in the same Box and only
                        // while the value is empty. It disappears on the first typed character.
                        if (emailState.value.isEmpty()) {
                            BasicText(
                                "you@example.com",
                                style = t.sans(15.sp, V.t3),
                            )
                        }
                        BasicTextField(
                            value = emailState.value,
                            onValueChange = { handoffEmailChanged(emailState, it) },
                            enabled = !busy,
                            singleLine = true,
                            textStyle = t.sans(15.sp, V.t1),
                            cursorBrush = SolidColor(V.voice),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Email,
                                imeAction = ImeAction.Go,
                            ),
                            keyboardActions = KeyboardActions(
                                onGo = { handoffEmailGo(scope, engine, emailState) },
                            ),
                            modifier = Modifier
                                .fillMaxWidth()
                                .semantics { handoffEmailSemantics() },
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                WidePill(
                    label = if (st.codeBusy) "Sending…" else "Email me a sign-in link",
                    primary = true,
                    enabled = !busy && emailState.value.isNotBlank(),
                ) {
                    scope.launch { handoffEmailCodeRequest(engine, emailState) }
                }
            }
        }
        CodeStage.SENT -> {
            // Falls back to generic wording when no sign-in address is recorded, so the sentence
            // still reads naturally.
            val email = (st.signInEmail ?: "your email")
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = probe(Modifier.fillMaxWidth(), "handoff-sent"),
            ) {
                Spacer(Modifier.height(6.dp))
                BasicText("Check your email", modifier = Modifier.a11yHeading(), style = t.serif(26.sp))
                Spacer(Modifier.height(8.dp))
                // Reserve height for up to two lines so a long or wrapping address
                // never shifts the layout.
                BasicText(
                    "We sent a sign-in link to $email.",
                    style = t.sans(14.sp, V.t2, lineHeight = 1.4f)
                        .copy(textAlign = TextAlign.Center),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    modifier = Modifier.height(40.dp),
                )
                Spacer(Modifier.height(14.dp))
                TextLink("Type the code instead", !busy) { engine.typeCode() }
                Spacer(Modifier.height(4.dp))
                Row(
                    modifier = Modifier.fillMaxWidth().height(34.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    TextLink("Send again", !busy, quiet = true) {
                        // Sends to the recorded address via st, not only to the current field
                        // value.
                        scope.launch { handoffSignInCodeRetry(engine, st, emailState) }
                    }
                    TextLink("Different email", !busy, quiet = true) {
                        handoffDifferentEmail(st, engine, emailState)
                    }
                }
            }
        }
        CodeStage.CODE -> {
            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth()) {
                FieldLabel("Six-digit code")
                Spacer(Modifier.height(6.dp))
                CodeEntry(
                    code = codeState.value,
                    onChange = { handoffCodeChanged(codeState, it) },
                    enabled = !busy,
                    onComplete = { handoffCodeGo(scope, engine, it) },
                    "handoff-code",
                )
                Spacer(Modifier.height(12.dp))
                // The pill enables at exactly six characters. Since the field is capped at six,
                // this is the full-code case.
                val codeReady = codeState.value.length == 6
                WidePill(
                    label = if (st.phase == Phase.SIGNING_IN) "Signing in…" else "Sign in",
                    primary = true,
                    enabled = !busy && codeReady,
                ) {
                    scope.launch { handoffVerifyCode(engine, codeState) }
                }
                Spacer(Modifier.height(6.dp))
                // Secondary row: request a new code or go back to a different email.
                Row(
                    modifier = Modifier.fillMaxWidth().height(34.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Pill(
                        label = "Send a new code",
                        enabled = !busy,
                        onClick = { scope.launch { handoffSignInCodeRequest(engine, st, emailState) } },
                    )
                    Pill(
                        label = "Different email",
                        enabled = !busy,
                        onClick = { handoffNewCodeDifferentEmail(st, engine, emailState) },
                    )
                }
            }
        }
    }
}

// ── Handoff helpers ──────────────────────────────────────────────────────────

// Fades the handoff out as the fold goes from 0 to 1.
private fun handoffFold(f: State<Float>, o: GraphicsLayerScope) {
    // Not clamped, so a fold of 0.25 gives alpha 0.75, and values outside 0..1 pass straight
    // through.
    o.alpha = 1f - f.value
}

private fun SemanticsPropertyReceiver.handoffEmailSemantics() {
    contentDescription = "Email"
}

private fun handoffEmailChanged(ev: androidx.compose.runtime.MutableState<String>, text: String) {
    ev.value = text
}

private fun handoffDifferentEmail(st: AppState, engine: RentafenEngine, ev: androidx.compose.runtime.MutableState<String>) {
    engine.usePassword()
    engine.codeStage.value = CodeStage.EMAIL
    // Refills the field with the address the link went to. If none is recorded, the typed text is
    // kept so the user does not lose it.
    ev.value = (st.signInEmail ?: ev.value)
}

private fun handoffCodeChanged(cv: androidx.compose.runtime.MutableState<String>, text: String) {
    // Strips everything but digits and keeps at most six, so pasting "12a-3456 7" yields "123456".
    // The length checks on the Sign in pill and in handoffCodeGo rely on this, because six
    // characters here always means six digits.
    cv.value = text.filter { ch -> ch.isDigit() }.take(6)
}

private fun handoffEmailGo(
    scope: CoroutineScope,
    engine: RentafenEngine,
    ev: androidx.compose.runtime.MutableState<String>,
) {
    // Repeats the send pill's non-blank rule for the keyboard Go action. A whitespace-only address
    // sends nothing.
    if (ev.value.isNotBlank()) {
        scope.launch { handoffEmailCodeRequest(engine, ev) }
    }
}

private fun handoffCodeGo(
    scope: CoroutineScope,
    engine: RentafenEngine,
    code: String,
) {
    // The keyboard Go action skips the pill's enabled rule, so the six-character check is repeated
    // here. Shorter codes are ignored without any feedback.
    if (code.length == 6) {
        scope.launch { handoffVerifyTypedCode(engine, code) }
    }
}

private fun handoffNewCodeDifferentEmail(st: AppState, engine: RentafenEngine, ev: androidx.compose.runtime.MutableState<String>) {
    // Does the same as handoffDifferentEmail for the code stage: return to EMAIL with the last
    // sign-in address prefilled.
    engine.usePassword()
    engine.codeStage.value = CodeStage.EMAIL
    ev.value = (st.signInEmail ?: ev.value)
}

/**
 * When disabled, the link is drawn at 40% alpha and ignores clicks.
 */
@Composable
fun TextLink(label: String, enabled: Boolean = true, quiet: Boolean = false, onClick: () -> Unit) {
  val t = LocalVType.current
  // Modifier order matters here: clip comes before clickable so the press indication stays inside
  // the pill, and padding comes after, so the 8dp sides are part of the touch area.
  Box(
    modifier = Modifier
      .testTag("rentafen-link-${tagSlug(label)}")
      .height(34.dp)
      .graphicsLayer { alpha = if (enabled) 1f else 0.4f }
      .clip(RoundedCornerShape(V.RPill))
      .clickable(enabled = enabled, onClickLabel = label, onClick = onClick)
      .padding(horizontal = 8.dp),
    contentAlignment = Alignment.Center,
  ) {
    // Kept to one line so the fixed 34dp height holds.
    BasicText(
      label,
      style = t.sans(13.sp, if (quiet) V.T3 else V.T1, FontWeight.Medium, 1.2f).copy(
        textDecoration = TextDecoration.Underline,
      ),
      maxLines = 1,
    )
  }
}

@Composable
fun FieldLabel(text: String) {
  val t = LocalVType.current
  BasicText(
    text,
    modifier = Modifier.padding(start = 4.dp),
    style = t.sans(12.sp, V.T3, FontWeight.Medium, 1.2f),
  )
}

// A row of single-character boxes backed by a hidden text field that handles focus and input.
@Composable
internal fun CodeEntry(
    code: String,
    onChange: (String) -> Unit,
    enabled: Boolean,
    onComplete: (String) -> Unit,
    tag: String? = "code-entry",
) {
    val value = code
    val t = LocalVType.current
    val boxes = 6
    var focused by remember { mutableStateOf(false) }
    var hadFocus by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    LaunchedEffect(enabled) {
        // Refocus only when re-enabled after the user had focused the field and it has since lost
        // focus. runCatching covers requestFocus throwing when the requester is not yet attached.
        if (enabled && hadFocus && !focused) runCatching { focus.requestFocus() }
    }
    Box(modifier = probe(Modifier.fillMaxWidth().height(52.dp), tag), contentAlignment = Alignment.TopStart) {
        // Text and cursor are transparent, so only the boxes show the digits.
        BasicTextField(
            value = value,
            onValueChange = { raw ->
                val digits = raw.filter { ch -> ch.isDigit() }.take(boxes)
                if (digits != value) {
                    // Non-digits are dropped and the rest cut to six, so pasting "12-34-567" gives
                    // "123456".
                    onChange(digits)
                    // Fires only on an edit that changes the value to six digits, so an unchanged
                    // full code never completes twice.
                    if (digits.length == boxes) onComplete(digits)
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .focusRequester(focus)
                .onFocusChanged { state ->
                    focused = state.isFocused
                    // Latches and is never reset, so refocusing stays armed after focus is lost.
                    if (state.isFocused) hadFocus = true
                }
                .semantics(mergeDescendants = false) {
                    // Marks the field as secret for accessibility services.
                    password()
                },
            enabled = enabled,
            readOnly = false,
            textStyle = t.sans(1.sp, Color.Transparent),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
            singleLine = true,
            cursorBrush = SolidColor(Color.Transparent),
        )
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            for (i in 0 until boxes) {
                // Highlight the box where the next digit goes. When all six are filled there is no
                // next box, so the last one stays highlighted: "123" lights box 3, "123456" lights
                // box 5.
                val here = focused && enabled && (i == value.length || (i == boxes - 1 && value.length == boxes))
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(V.rCard))
                        .background(V.s2)
                        .border(1.dp, if (here) V.voice else V.line2, RoundedCornerShape(V.rCard)),
                    contentAlignment = Alignment.Center,
                ) {
                    BasicText(value.getOrNull(i)?.toString() ?: "", style = t.sans(22.sp, V.t1, FontWeight.Medium, 1.2f))
                }
            }
        }
    }
}

@Composable
private fun Handoff(engine: RentafenEngine, st: AppState) = HandoffScreen(engine, st)

// Disabled links are drawn faded.
private fun textLinkAlpha(enabled: Boolean, layer: GraphicsLayerScope) {
    layer.alpha = if (enabled) 1f else .4f
}

@Composable
private fun textLinkRestart(label: String, enabled: Boolean, quiet: Boolean, onClick: () -> Unit) {
    TextLink(label, enabled, quiet, onClick)
}

@Composable
private fun fieldLabelRestart(text: String) {
    FieldLabel(text)
}

@Composable
private fun firstRunScreenRestart(engine: RentafenEngine, st: AppState, platform: RentafenPlatform) {
    FirstRunScreen(engine = engine, st = st, platform = platform)
}

@Composable
private fun firstRunContent(st: AppState, engine: RentafenEngine, platform: RentafenPlatform, markSlot: Modifier) {
    // Without a trip, the welcome screen is shown instead of the trip flow.
    if (st.noTrip) {
        WelcomeScreen(engine, st, platform, markSlot)
    } else {
        FirstRunTrip(engine, st, platform, markSlot)
    }
}

@Composable
private fun firstRunPassportAction(
    st: AppState,
    platform: RentafenPlatform,
    engine: RentafenEngine,
) {
    // The first branch that matches wins, so a checked-off or stored passport hides the upload tag
    // and the Scan pill.
    when {
        // Nothing to offer once the passport is checked off or already on file.
        st.checklist["add_missing_passports"] == true -> {}
        st.wallet?.passportOnFile == true -> {}
        st.passportUploading -> SmallTag("Storing…")
        platform.canScanDocument -> Pill("Scan", true, voice = true, onClick = { openScan(platform, engine) })
        else -> SmallTag("On your phone")
    }
}

@Composable
private fun firstRunPushAction(
    engine: RentafenEngine,
    st: AppState,
    platform: RentafenPlatform,
) {
    PushAnswer(engine, st, platform)
}

private fun codeEntryFocused(
    focused: MutableState<Boolean>,
): Boolean = focused.value

private fun codeEntryFocused(
    focused: MutableState<Boolean>,
    value: Boolean,
) {
    focused.value = value
}

private fun codeEntryHadFocus(
    hadFocus: MutableState<Boolean>,
): Boolean = hadFocus.value

private fun codeEntryHadFocus(
    hadFocus: MutableState<Boolean>,
    value: Boolean,
) {
    hadFocus.value = value
}

private fun codeEntryFocusChanged(
    focused: MutableState<Boolean>,
    hadFocus: MutableState<Boolean>,
    focusState: FocusState,
) {
    // Copied on every focus event, whether gained or lost.
    codeEntryFocused(focused, focusState.isFocused)
    // hadFocus is only ever set to true here and never cleared, so it records that the field was
    // focused at some point, not that it is focused now.
    if (focusState.isFocused) codeEntryHadFocus(hadFocus, true)
}

private fun codeEntrySemantics(receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = "Six-digit code"
}

// Reports only real changes, and completes once every box is filled.
private fun codeEntryValueChange(
    value: String,
    onChange: (String) -> Unit,
    boxes: Int,
    onComplete: (String) -> Unit,
    raw: String,
) {
    val next = cleanCode(raw)
    if (next != value) {
        onChange(next)
        // onComplete runs after onChange. Because of the check above, producing the same full code
        // again does not fire it twice. Example: with value "12345", six boxes and a sixth digit
        // typed, onChange and then onComplete both get "123456".
        if (next.length == boxes) onComplete(next)
    }
}

@Composable
private fun codeEntryRestart(
    value: String,
    onChange: (String) -> Unit,
    enabled: Boolean,
    onComplete: (String) -> Unit,
    probeTag: String,
) {
    CodeEntry(value, onChange, enabled, onComplete, probeTag)
}

@Composable
private fun FirstRunScreen(
    engine: RentafenEngine,
    st: AppState,
    platform: RentafenPlatform,
) {
    FirstLoginSplash(
        st.splash,
        { engine.finishSplash() },
        { markSlot ->
            firstRunContent(st, engine, platform, markSlot)
        },
    )
}

/**
 * The name is trimmed, so a null profile, a null name or a name of only spaces all give plain
 * "Welcome aboard" with no trailing comma.
 */
fun welcomeAboard(profile: Profile?): String {
    val first = profile?.firstName?.trim()
    return if (first.isNullOrEmpty()) "Welcome aboard" else "Welcome aboard, $first"
}

@Composable
private fun FirstRunTrip(
    engine: RentafenEngine,
    st: AppState,
    platform: RentafenPlatform,
    markSlot: Modifier,
) {
    val t = LocalVType.current
    val trip = st.homeTrip
    FillHeightColumn(20.dp) {
        FirstRunTripColumn(markSlot, st, platform, engine, t, trip)
    }
}

@Composable
private fun WelcomeScreen(
    engine: RentafenEngine,
    st: AppState,
    platform: RentafenPlatform,
    markSlot: Modifier,
) {
    val t = LocalVType.current
    FillHeightColumn(20.dp) {
        welcomeScreenContent(markSlot, st, t, engine, platform)
    }
}

@Composable
private fun PushAnswer(
    engine: RentafenEngine,
    st: AppState,
    platform: RentafenPlatform,
) {
    when (st.push) {
        // Setting the engine to asking before the platform prompt moves the state to ASKING, so
        // the Allow pill is replaced and cannot start a second request while the prompt is open.
        PushState.NOT_ASKED ->
            Pill(
                "Allow",
                solid = true,
                voice = true,
                onClick = {
                    engine.pushAsking()
                    platform.requestPush { granted, token -> pushAnswerAction(engine, granted, token) }
                },
            )
        PushState.ASKING -> SmallTag("Asking…")
        PushState.DENIED -> SmallTag("Off")
        PushState.UNAVAILABLE -> SmallTag("Allowed")
        // Nothing is shown once push is allowed.
        PushState.ALLOWED -> {}
    }
}

// Content of the first-run trip screen's fill-height column.
@Composable
private fun ColumnScope.FirstRunTripColumn(markSlot: Modifier, state: AppState, platform: RentafenPlatform, engine: RentafenEngine, type: VType, trip: TripView?) {
    Spacer(Modifier.height(20.dp))
    RentafenAppMark(48.dp, MarkState.IDLE, modifier = Modifier.probe("first-run-mark").then(markSlot))
    Spacer(Modifier.height(14.dp))
    BasicText(
        if (state.signedInByCode) "SIGNED IN WITH YOUR CODE" else "SIGNED IN FROM YOUR BOOKING LINK",
        style = type.eyebrow(V.voice),
    )
    Spacer(Modifier.height(8.dp))
    Box(Modifier.fillMaxWidth().height(38.dp).probe("first-run-title"), contentAlignment = Alignment.Center) {
        // The title shrinks from 30sp toward 20sp in 1sp steps to stay on one line.
        BasicText(
            welcomeAboard(state.profile),
            Modifier.a11yHeading(),
            style = type.serif(30.sp).copy(textAlign = TextAlign.Center),
            maxLines = 1,
            autoSize = TextAutoSize.StepBased(minFontSize = 20.sp, maxFontSize = 30.sp, stepSize = 1.sp),
        )
    }
    Spacer(Modifier.height(8.dp))
    Box(
        Modifier
            .fillMaxWidth()
            .height(44.dp)
            .probe("first-run-intro"),
        contentAlignment = Alignment.TopCenter,
    ) {
        BasicText(
            // Without a place the sentence would read "Your  trip"; collapse the double space.
            "Your ${trip?.place ?: ""} trip is already here. No password, no account to set up."
                .replace("Your  trip", "Your trip"),
            style = type.sans(14.5.sp, V.t2, lineHeight = 1.45f).copy(textAlign = TextAlign.Center),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
    Spacer(Modifier.height(18.dp))
    // Together with the weighted spacer above the button, this splits the column's spare height
    // evenly between the two gaps.
    Spacer(Modifier.weight(1f))

    if (trip != null) {
        TripHero(trip, state, engine.today(), compact = true)
    }

    Spacer(Modifier.height(14.dp))
    val docsUnlocked = documentsOpen(state.homeJourney, state.tripWallet)
    // Rows are numbered in display order, so when documents are locked the flight-updates row
    // becomes 1.
    var n = 1
    // A missing "documents_in_wallet" entry counts as done, unlike the passport row below, where
    // only an explicit true counts.
    if (docsUnlocked) ChecklistRow(n++, "Trip, contract and invoice are in your wallet",
        done = state.checklist["documents_in_wallet"] ?: true,
        trailing = { BasicText("✓") }
    )
    if (docsUnlocked) ChecklistRow(n++, "Add passports",
        done = state.checklist["add_missing_passports"] == true || state.wallet?.passportOnFile == true,
        trailing = { firstRunPassportAction(state, platform, engine) }
    )
    ChecklistRow(n++, "Turn on flight updates", done = state.push == PushState.ALLOWED,
        trailing = { firstRunPushAction(engine, state, platform) }
    )
    // Fixed height: a growing upload status would otherwise push the
    // "Open my trip" button down as its text changed.
    Box(Modifier.fillMaxWidth().height(40.dp).probe("first-run-notice"), contentAlignment = Alignment.CenterStart) {
        // An upload in progress takes precedence over any wallet notice; with neither, the box
        // stays empty but keeps its height.
        val hint = if (state.passportUploading) "Storing the passport photo page securely…" else state.walletNotice
        if (hint != null) {
            BasicText(
                hint,
                style = type.sans(12.5.sp, V.t2, lineHeight = 1.35f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
    Spacer(Modifier.height(16.dp))
    Spacer(Modifier.weight(1f))

    // Keep one lambda instance across recompositions so WidePill gets a stable onClick; it is
    // rebuilt only when engine changes.
    val done = remember(engine) { { engine.finishFirstRun() } }
    WidePill("Open my trip", solid = true, onClick = done)
    Spacer(Modifier.height(12.dp))
    BasicText("Email stays as the formal record of your booking.", style = type.sans(12.sp, V.t3))
    Spacer(Modifier.height(20.dp))
}

/** Body of the welcome screen's full-height column. */
@Composable
private fun ColumnScope.welcomeScreenContent(
    markSlot: Modifier,
    st: AppState,
    vType: VType,
    engine: RentafenEngine,
    platform: RentafenPlatform,
) {
    Spacer(Modifier.height(24.dp))
    Spacer(Modifier.weight(1f))
    RentafenAppMark(size = 76.dp, state = MarkState.IDLE, modifier = Modifier.probe("welcome-mark").then(markSlot))
    Spacer(Modifier.height(18.dp))
    BasicText(
        if (st.signedInByCode) "SIGNED IN WITH YOUR CODE" else "SIGNED IN FROM YOUR EMAIL LINK",
        style = vType.eyebrow(V.voice),
    )
    Spacer(Modifier.height(10.dp))
    BasicText(
        text = "Welcome to",
        modifier = Modifier.a11yHeading(),
        style = vType.serif(size = 30.sp),
    )
    Spacer(Modifier.height(6.dp))
    Wordmark(lineHeight = 36.dp)
    Spacer(Modifier.height(16.dp))
    // A fixed 66dp box with three lines and an ellipsis keeps the checklist's position fixed
    // however the intro wraps.
    Box(
        modifier = Modifier.fillMaxWidth().height(66.dp).probe("welcome-intro"),
        contentAlignment = Alignment.TopCenter,
    ) {
        BasicText(
            text = "Price a flight, find an empty leg or plan a whole trip, straight from your phone. No password, no account to set up.",
            style = vType.sans(size = 14.5.sp, color = V.t2, lineHeight = 1.45f).copy(textAlign = TextAlign.Center),
            overflow = TextOverflow.Ellipsis,
            maxLines = 3,
        )
    }
    Spacer(Modifier.height(22.dp))
    // The two weights share the spare height 1 : 1.35, so with 235dp left over, 100dp goes above
    // the mark and 135dp below the intro, placing the group above centre.
    Spacer(Modifier.weight(1.35f))
    // Only the ALLOWED push state ticks this row.
    ChecklistRow(1, "Turn on flight updates",
        done = st.push == PushState.ALLOWED, tag = "welcome-push",
        trailing = { PushAnswer(engine, st, platform) })
    // The fixed 40dp box keeps the button in place whether the notice takes one or two lines.
    Box(
        modifier = Modifier.fillMaxWidth().height(40.dp).probe("welcome-notice"),
        contentAlignment = Alignment.CenterStart,
    ) {
        BasicText(
            text = "Only for flights you book. You can change this at any time.",
            style = vType.sans(size = 12.5.sp, color = V.t3, lineHeight = 1.35f),
            maxLines = 2,
        )
    }
    Spacer(Modifier.height(16.dp))
    // Finishing does not depend on the push state.
    WidePill("Find a flight", true) { engine.finishFirstRun() }
    Spacer(Modifier.height(20.dp))
}

/** One checklist line: a numbered (or ticked) circle, the label and trailing content. */
@Composable
private fun ChecklistRow(
    n: Int,
    label: String,
    done: Boolean,
    tag: String = "check-$n",
    trailing: @Composable () -> Unit,
) {
    val t = LocalVType.current
    Row(
        (probe(Modifier.fillMaxWidth().height(52.dp), tag)).drawBottomLine(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(22.dp).clip(CircleShape)
                .background(if (done) V.voice else Color.Transparent)
                .border(1.dp, if (done) V.voice else V.line2, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The 10dp tick sits centred in the 22dp circle by the box's centre alignment.
            if (done) Canvas(Modifier.size(10.dp)) {
                // Check mark
                val stroke = 1.5.dp.toPx()
                // Short stroke of the tick, from (1dp, 5.5dp) down to (4dp, 8.5dp).
                drawLine(
                    Color.White,
                    Offset(size.width * 0.1f, size.height * 0.55f),
                    Offset(size.width * 0.4f, size.height * 0.85f),
                    stroke,
                    StrokeCap.Round,
                )
                // Starts where the first stroke ends (4dp, 8.5dp on the 10dp canvas), so the round
                // caps join the two strokes into one tick.
                drawLine(
                    Color.White,
                    Offset(size.width * 0.4f, size.height * 0.85f),
                    Offset(size.width * 0.9f, size.height * 0.15f),
                    stroke,
                    StrokeCap.Round,
                )
            }
            else BasicText(n.toString(), style = t.sans(11.sp, V.t2, FontWeight.Medium, 1.2f))
        }
        Spacer(Modifier.width(12.dp))
        // Weight lets the label take all the width left over, which pushes `trailing` to the end
        // of the row.
        BasicText(label, style = t.sans(14.5.sp, V.t1, lineHeight = 1.3f), modifier = Modifier.weight(1f))
        trailing()
    }
}

/** Trips screen: cross-fades over 600ms between the first-trip state and the regular state. */
@Composable
private fun TripScreen(engine: RentafenEngine, st: AppState, platform: RentafenPlatform) {
    // Either flag selects the first-trip state, so moving between `noTrip` and `newTrip` alone
    // starts no cross-fade.
    val noTrip = st.noTrip || st.newTrip
    // Content must read the lambda's `none`, not `noTrip`, so the outgoing layer keeps drawing its
    // old state while it fades out.
    Crossfade(
        targetState = noTrip,
        animationSpec = motionTween(600, V.ease),
        label = "first-trip",
    ) { none ->
        tripScreenContent(engine, st, platform, none)
    }
}

/** Whether the "where to?" prompt shows: only on the Trips tab with no trip or a new trip. */
fun whereToShown(st: AppState): Boolean = st.tab == Tab.TRIPS && (st.noTrip || st.newTrip)

private const val WHERE_TO_QUOTE_PROMPT = "Have a route in mind?"

/**
 * Home screen shown while no trip has been started.
 */
@Composable
private fun NoTripHome(engine: RentafenEngine, st: AppState) {
    val t = LocalVType.current
    // Coroutines launched from the content through this scope are cancelled when this screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    ScrollingScreen("no-trip", { noTripHomeContent(st, t) }) {
        noTripHomeContent(st, engine, scope, t)
    }
}

/**
 * Quiet quote prompt row for the trip-less landing: a single-line, ellipsized prompt
 * followed by a "Request a quote" pill.
 *
 * The prompt uses 13 sp with a 1.35 line height; its text layout is reported through
 * [onLayout].
 */
@Composable
fun WhereToQuoteRow(
    onLayout: ((TextLayoutResult) -> Unit)? = {},
    onClick: () -> Unit,
) {
    val t = LocalVType.current
    Row(
        probe(Modifier.fillMaxWidth().height(52.dp), "where-to-quote").drawTopLine(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the prompt only the width left after the spacer and pill are measured,
        // so a long prompt ellipsizes on its single line instead of pushing the pill out of the
        // row.
        BasicText(
            WHERE_TO_QUOTE_PROMPT,
            Modifier.weight(1f).testTag("rentafen-where-to-quote-line"),
            style = t.sans(13.sp, V.T2, lineHeight = 1.35f),
            onTextLayout = onLayout,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // Keeps the ellipsized prompt from running into the pill.
        Spacer(Modifier.width(10.dp))
        Pill("Request a quote", solid = false, onClick = onClick)
    }
}

private val CheckStrokeWidth = 1.8.dp

private fun pushAnswerAction(engine: RentafenEngine, granted: Boolean, token: String) {
    engine.pushAnsweredAsync(granted, token)
}

// Two round-capped strokes forming a check mark, scaled to the canvas width.
private fun DrawScope.drawChecklistLine() {
    // Both axes scale by width only, so the mark keeps its shape only on a square canvas. On a
    // 20px canvas the corner falls at (7.6, 17.6).
    val w = size.width
    drawLine(
        color = V.onVoice,
        start = Offset(w * 0.05f, w * 0.55f),
        end = Offset(w * 0.38f, w * 0.88f),
        strokeWidth = CheckStrokeWidth.toPx(),
        cap = StrokeCap.Round,
    )
    // This stroke starts at the first stroke's end point, so the two meet at the corner of the
    // check.
    drawLine(
        color = V.onVoice,
        start = Offset(w * 0.38f, w * 0.88f),
        end = Offset(w * 0.95f, w * 0.15f),
        strokeWidth = CheckStrokeWidth.toPx(),
        cap = StrokeCap.Round,
    )
}

@Composable
private fun tripScreenContent(engine: RentafenEngine, st: AppState, platform: RentafenPlatform, none: Boolean) {
    if (none) {
        NoTripHome(engine, st)
    } else {
        TripCanvas(engine, st, platform)
    }
}

private fun State<Float>.noTripHomeAlpha(): Float = value

private fun GraphicsLayerScope.setNoTripHomeAlpha(shown: State<Float>) {
    // The state is read inside the layer block, so a changing alpha updates the layer without
    // recomposing the content.
    alpha = shown.noTripHomeAlpha()
}

private fun CoroutineScope.launchNoTripSave(engine: RentafenEngine, key: String, words: String) {
    // Arguments are passed as words then key, the reverse of this function's parameter order.
    launch { noTripSendWords(engine, words, key) }
}

@Composable
private fun noTripHomeContent(st: AppState, t: VType) {
    Column(
        Modifier.fillMaxSize().padding(horizontal = 16.dp).probe("no-trip-header"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // The "new trip" wording shows only when noTrip is false. If noTrip is set, the header
        // reads "YOUR TRIPS" even with newTrip true.
        val adding = st.newTrip && !st.noTrip
        BasicText(
            if (adding) "NEW TRIP" else "YOUR TRIPS",
            style = t.eyebrow(V.t3),
        )
        Spacer(Modifier.height(4.dp))
        BasicText(
            if (adding) "Plan a new trip" else "Nothing booked yet",
            modifier = Modifier.a11yHeading(),
            style = t.serif(26.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** No-trip mode Home: the empty state that lets the passenger start a trip. */
@Composable
private fun ColumnScope.noTripHomeContent(st: AppState, engine: RentafenEngine, scope: CoroutineScope, t: VType) {
    // The back-to-trip target is set only when a new trip is being started while a trip still
    // exists; otherwise it is null.
    val from = if (st.newTrip && !st.noTrip) st.homeTrip?.place else null
    // Remembering the lambda keeps its identity across recompositions, so it is rebuilt only when
    // the engine changes.
    BackToTripRow(from, remember(engine) { { engine.backToTrip() } })

    // Card with the identity line, the "Where to?" heading, the intro copy
    // and the suggestion chips.
    Column(
        Modifier.fillMaxWidth().height(WHERE_TO_HEIGHT).probe("where-to").clip(RoundedCornerShape(V.rCard))
            .background(V.s1).border(1.dp, V.line, RoundedCornerShape(V.rCard))
            .padding(horizontal = 18.dp, vertical = 18.dp)
    ) {
        WhoRow(if (st.thinking) MarkState.THINKING else MarkState.IDLE, "Search and plan")
        Spacer(Modifier.height(14.dp))
        BasicText("Where to?", style = t.serif(34.sp), modifier = Modifier.a11yHeading(), maxLines = 1)

        Spacer(Modifier.height(8.dp))
        // Fixed-height slot for the intro copy.
        Box(Modifier.fillMaxWidth().height(62.dp).probe("where-to-intro")) {
            // Three lines of 14.sp at 1.45 line height take about 61sp, so at default font scale
            // they fit the 62.dp slot; longer copy is cut with an ellipsis.
            BasicText(
                "Tell me the route, the day and how many are flying. I'll price it, look for empty legs and suggest the right aircraft.",
                style = t.sans(14.sp, V.t2, lineHeight = 1.45f), maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
        }

        Spacer(Modifier.height(14.dp))
        // The chip slot keeps its height when empty and fades in and out.
        val chips = st.noTripChips.take(4)
        // Target alpha is 0 when no chips remain and 1 otherwise, animated over 240 ms.
        val chipShown = animateFloatAsState(
            if (chips.isEmpty()) 0f else 1f,
            animationSpec = motionTween(240, V.ease),
            label = "where-to-chips"
        )
        Column(
            Modifier.fillMaxWidth().height(WHERE_TO_CHIP_SLOT).probe("where-to-chips")
                .graphicsLayer { setNoTripHomeAlpha(chipShown) }
        ) {
            CardActions(chips.map { (key, words) -> CardAction(key, words) }, false, 0.dp) { key, words ->
                scope.launchNoTripSave(engine, key, words)
            }
        }
    }
    Spacer(Modifier.height(16.dp))
    WhereToQuoteRow(
        onClick = remember(scope, engine) { { scope.launch { requestQuote(engine) } } },
    )
    Spacer(Modifier.height(24.dp))
}

/** Recommendation and options pane on one scrolling canvas. */
@Composable
private fun TripCanvas(engine: RentafenEngine, st: AppState, platform: RentafenPlatform) {
    val t = LocalVType.current
    val trip = st.homeTrip
    val today = engine.today()
    val scroll = rememberScrollState()
    val reduced = reduceMotion()
    // Where the options pane begins within the canvas; together with the status-bar inset it sets
    // how far the reveal scrolls.
    val paneTopPx = remember { mutableStateOf<Float?>(null) }
    val density = LocalDensity.current
    val statusTopPx = WindowInsets.safeDrawing.getTop(density)
    // Once the options are to be revealed and the options pane is shown, wait two frames for layout,
    // then scroll the pane's top edge to just below the status bar and report the reveal.
    LaunchedEffect(st.revealOptions, st.pane, st.optionsPaneShown) {
        if (st.revealOptions && st.pane == TripPane.OPTIONS && st.optionsPaneShown) {
            // Two frames let layout and onGloballyPositioned run first, so paneTopPx holds the
            // pane's current position before it is read.
            withFrameNanos { }; withFrameNanos { }
            val paneTop = paneTopPx.value
            // If the anchor has not been placed yet, the reveal is still reported, just without
            // scrolling. So it is in options mode: the options body leads the canvas and the pane
            // body is not drawn, so its last position is stale.
            if (paneTop == null || optionsMode(st.homeJourney, st.homeOptions, st.requestedId) != null) {
                engine.optionsRevealed(); return@LaunchedEffect
            }
            // For example, with scroll.value 200, paneTop 1500, statusTopPx 80 and the strip plus
            // 8dp at 100px, desired is 200 + 1500 - 80 - 100 = 1520. It is then clamped to
            // 0..maxValue, so it never goes negative or past the end.
            val desired = (scroll.value + paneTop - statusTopPx -
                with(density) { (PANE_STRIP + 8.dp).toPx() }).toInt()
                .coerceIn(0, scroll.maxValue)
            if (reduced) { scroll.scrollTo(desired); engine.optionsRevealed(); return@LaunchedEffect }
            // animateScrollTo suspends, so the reveal is reported only after the 700 ms scroll
            // ends. If a key changes first, the effect is cancelled and optionsRevealed is not
            // called.
            scroll.animateScrollTo(desired, tween(700, easing = V.ease))
            engine.optionsRevealed()
        }
    }
    // om is null when trip is null.
    val om = trip?.let { optionsMode(st.homeJourney, st.homeOptions, st.requestedId) }
    ScrollingScreen(
        "trip",
        header = {
            // The trip switcher above the trip's own heading.
            Column(
                probe(Modifier.fillMaxSize().padding(horizontal = 16.dp), "trip-header"),
                verticalArrangement = Arrangement.Center,
            ) {
                TripSwitcher(engine, st)
                tripCanvasHeader(engine, t, today, st)
            }
        },
        scroll = scroll,
        headerHeight = SCREEN_HEADER_HEIGHT + TRIP_ROW,
        // The pane strip stays pinned under the header; the reveal scrolls the pane to just below it.
        pinnedHeight = PANE_STRIP,
        pinned = { TripCanvasFeatureBar(om, st, trip, engine) },
    ) {
        // A trip change cross-fades the body, each copy drawn with its own trip's state.
        TripSwitch(trip?.id, st) { s ->
            Column { TripCanvasBody(s, engine, s.homeTrip, platform, paneTopPx) }
        }
    }
}

// Helpers for the trip canvas: the header, the trip pane switch, the fade and pane-top
// tracking, and the recomposition wrappers for the no-trip home and the where-to row.
@Composable
private fun noTripHomeRetry(engine: RentafenEngine, st: AppState) {
    NoTripHome(engine, st)
}

@Composable
private fun whereToQuoteRowRetry(onLayout: ((TextLayoutResult) -> Unit)?, onClick: () -> Unit) {
    WhereToQuoteRow(onLayout, onClick)
}

private fun whereToQuoteRowOnLayout(it: TextLayoutResult) {
}

@Composable
private fun tripCanvasHeader(engine: RentafenEngine, t: VType, today: Day, st: AppState) {
    val trip = st.homeTrip
    // The demo stage only counts when the timeline belongs to the home trip, so a timeline for
    // another trip never labels this one as a demo.
    val demoStage = st.timeline?.takeIf { it.tripId == trip?.id }?.demoStage
    // In options mode that header replaces the whole column, hence the early return.
    if (trip != null && optionsMode(st.homeJourney, st.homeOptions, st.requestedId) != null) {
        OptionsModeHeader(engine, trip, if (demoStage != null) "Demo trip · ${demoLabel(demoStage)}" else "Next trip", demoStage != null)
        return
    }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val stage = trip?.journeyStage
        BasicText(
            text = when {
                demoStage != null -> "DEMO TRIP · ${demoLabel(demoStage)}"
                // Landed or closed trips read as the last trip and in-flight as this trip. Any
                // other stage, including no trip at all, falls through to the next trip.
                stage == "landed" || stage == "closed" -> "LAST TRIP"
                stage == "in_flight" -> "THIS TRIP"
                else -> "NEXT TRIP"
            },
            style = t.eyebrow(if (demoStage != null) V.voice else V.t3),
        )
        Spacer(Modifier.height(4.dp))
        // The relative day is appended only when the departure date parses, otherwise the place
        // stands alone.
        val day = Day.parse(trip?.departureDate)
        BasicText(
            text = if (trip == null) "No trip yet" else trip.place + if (day != null) ", " + relativeDay(day, today) else "",
            style = t.serif(26.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

private fun tripCanvasFade(landed: Boolean, st: AppState, graphicsLayer: GraphicsLayerScope) {
    // Alpha zero hides the canvas but keeps its layout space while post-trip data loads after
    // landing.
    graphicsLayer.alpha = if (landed && st.postTripLoading) 0f else 1f
}

// Records the pane's top edge (window y position) in pixels.
private fun tripCanvasPaneTopTracker(paneTopPx: MutableState<Float?>, it: LayoutCoordinates) {
    // This is relative to the window, not the parent, so it stays comparable across nesting
    // levels.
    paneTopPx.value = it.positionInWindow().y
}

@Composable
private fun tripCanvasPane(engine: RentafenEngine, st: AppState, platform: RentafenPlatform, pane: TripPane) {
    when (pane) {
        TripPane.OPTIONS -> OptionsPane(engine, st)
        TripPane.DOCUMENTS -> DocumentsPane(engine, st, platform)
    }
}

/**
 * The exit row at the end is drawn on every path, including when there is no trip.
 */
@Composable
private fun tripCanvasContent(
    st: AppState,
    engine: RentafenEngine,
    platform: RentafenPlatform,
    paneTopPx: MutableState<Float?>,
) {
    val trip = st.homeTrip
    // Options mode is only looked up when a trip exists, so with no trip omHere stays null and the
    // sections gated on omHere == null still draw.
    val omHere = if (trip != null) optionsMode(st.homeJourney, st.homeOptions, st.requestedId) else null
    // A live option search takes over the screen; the band, line and slot below return
    // once it closes.
    if (omHere != null) {
        Box(Modifier.tripEnter(1)) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                OptionsModeBody(engine, st, omHere, platform)
            }
        }
    }
    if (trip != null && omHere == null) {
        // The route band, then the turn-status line.
        Box(Modifier.tripEnter(0)) { RouteBand(trip, st) { engine.openFlightStatusAsync() } }
        Box(Modifier.tripEnter(1).arrival(st.journeys[trip.id]?.stage)) {
            TurnLine(st.journeys[trip.id], trip.status, opPayStateFor(st, trip.id), engine::retry)
        }
    }

    // With no trip this compares null to "landed" and is false.
    val landed = trip?.journeyStage == "landed"
    // A report whose postTripFor names a different trip id stays hidden, even after landing.
    if (landed && st.postTrip != null && st.postTripFor == trip?.id) {
        // The post-trip report, mounted only once the trip has landed and bound to the trip
        // it was made for.
        Box(Modifier.tripEnter(2).arrival(st.postTripFor)) {
            PostTripCard(engine, st, platform)
        }
    }

    // One graphics layer shared by the sections below, set from the landed state.
    val below = Modifier.graphicsLayer { tripCanvasFade(landed, st, this) }
    if (omHere == null) {
        // The journey slot, told whether the post-trip feedback is showing.
        val feedbackUp = landed && st.postTripFor == trip?.id && st.postTrip?.feedback != null
        Box(
            below.tripEnter(2).animateContentSize(motionTween(240, V.ease)),
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                JourneySlot(engine, st, !feedbackUp, platform)
            }
        }

        // The pane body: a fixed height for the options pane, otherwise sized to its content.
        // Its position is reported to paneTopPx.
        Box(
            probe(below.fillMaxWidth().then(
                if (st.pane == TripPane.OPTIONS)
                    Modifier.height(paneBodyHeight(st, PANE_HEIGHT))
                else Modifier.animateContentSize(motionTween(240, V.ease)),
            ), "pane-body"
            ).onGloballyPositioned { tripCanvasPaneTopTracker(paneTopPx, it) }.tripEnter(3)
        ) {
            // During the fade both the old and new pane are composed, so the lambda draws the pane
            // it is given rather than reading st.pane.
            Crossfade(
                targetState = st.pane,
                animationSpec = motionTween(240),
                label = "pane",
            ) { pane -> tripCanvasPane(engine, st, platform, pane) }
        }

        // The payments slot.
        Box(below.tripEnter(4)) {
            PaymentsSlot(engine, st, platform)
        }
    }

    // The exit row - leave the trip.
    Box(below.tripEnter(4)) {
        // This sits outside the omHere check, so the exit row also shows during an option search,
        // with the 40dp spacer after it.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            TripExitRow(engine, st)
        }
    }

    // Clearance below the last section.
    if (omHere != null) Spacer(Modifier.height(40.dp))
}

/**
 * The trip canvas's top line: on Options, the partner's next line; otherwise the pane's title,
 * followed by the help and edit buttons while a trip is open.
 */
@Composable
private fun TripCanvasFeatureBar(om: OptionsMode?, st: AppState, trip: TripView?, engine: RentafenEngine) {
    if (om != null) {
        // Only an answer that belongs to this trip is shown alongside the line.
        OptionsNextLine(
            optionsNextLine(
                st.homeJourney,
                om,
                answerView(st.homeJourney, st.choice?.takeIf { it.tripId == trip?.id }),
            ),
            om == OptionsMode.ASK || clientsTurn(st.homeJourney),
        )
    } else {
        Row(
            Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The heading takes all width left over by the buttons, which pushes them to the row's
            // end.
            Box(Modifier.weight(1f)) { PaneHeading(st.pane) }
            if (trip != null) {
                // remember(engine) keeps the same click lambda across recompositions, so the
                // button is not recomposed for a new lambda; a new one is made only when the
                // engine changes.
                HelpButton(remember(engine) { { engine.openHelpAsync() } })
                Spacer(Modifier.width(8.dp))
            }
            if (trip != null) {
                EditTripButton(remember(engine) { { engine.openEditTripAsync() } })
            }
        }
    }
}

/** The scrolling content of the trip canvas: its rhythm column, then a bottom gap. */
@Composable
private fun ColumnScope.TripCanvasBody(
    st: AppState,
    engine: RentafenEngine,
    trip: TripView?,
    platform: RentafenPlatform,
    paneTopPx: MutableState<Float?>,
) {
    RhythmColumn(Modifier.fillMaxWidth()) {
        tripCanvasContent(st, engine, platform, paneTopPx)
    }
    Spacer(Modifier.height(24.dp))
}

/** Accessibility label of the route band's status control. */
private fun SemanticsPropertyReceiver.flightStatusSemantics() {
    contentDescription = "Flight status"
}

/** Fades the trip photo by its animated alpha. */
private fun GraphicsLayerScope.tripPhotoAlpha(alphaState: State<Float>) {
    // The state is read inside the layer block rather than in the composable, so an alpha change
    // reruns only this block and not the composition.
    val alpha by alphaState
    this.alpha = alpha
}

// Clickable card with the trip photo under a dark scrim, an outline and the route text on top.
@Composable
private fun RouteBand(trip: TripView, st: AppState, onStatus: () -> Unit) {
    // Clip and border share this shape so the outline follows the clipped corners.
    val shape = RoundedCornerShape(V.rCard)
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = ROUTE_BAND_HEIGHT)
            .probe("route-band")
            .clip(shape)
            .background(V.s1)
            .clickable(onClick = onStatus)
            .semantics { role = Role.Button },
    ) {
        TripPhoto(trip, st, "route-band-photo", Brush.verticalGradient(
            0f to V.ink.copy(alpha = 0.42f),
            0.55f to V.ink.copy(alpha = 0.62f),
            1f to V.ink.copy(alpha = 0.90f),
        ))
        // The outline sits in its own overlay after the photo and scrim so it is drawn on top of
        // them.
        Box(Modifier.matchParentSize().border(1.dp, V.line, shape))
        RouteBandText(trip, st)
    }
}

@Composable
private fun BoxScope.TripPhoto(trip: TripView, st: AppState, tag: String, scrim: Brush) {
    val hero = st.heroImages[trip.id]
    val img = remember(hero) {
        // Decoding runs again only when the hero bytes change. A decode failure gives null, so the
        // card shows no photo instead of crashing.
        try { hero?.let { it.decodeToImageBitmap() } } catch (_: Throwable) { null }
    }
    val alpha by animateFloatAsState(
        targetValue = if (img != null) 1f else 0f,
        animationSpec = motionTween(240),
        label = "trip-photo",
    )
    // The Image is composed only while a bitmap exists. It fades in over 240 but vanishes at once,
    // with no fade-out.
    if (img != null) {
        Image(img, null, contentScale = ContentScale.Crop,
            modifier = Modifier.matchParentSize().probe(tag)
                .graphicsLayer { this.alpha = alpha })
    }
    // The scrim is drawn even with no photo, so the text always sits on the same darkened
    // background.
    Box(Modifier.matchParentSize().background(scrim))
}

// Route band: origin and destination codes with a line between them, and the
// trip metadata below.
@Composable
private fun RouteBandText(trip: TripView, st: AppState) {
    val t = LocalVType.current
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(min = ROUTE_BAND_HEIGHT)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 36.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BandCode(trip.origin, trip.originName)
            // weight(1f) gives the line whatever width the two codes leave.
            Canvas(
                Modifier
                    .weight(1f)
                    .height(36.dp)
                    .padding(horizontal = 12.dp),
            ) { drawRouteBandMarks() }
            BandCode(trip.destination, trip.destinationName)
        }
        Spacer(Modifier.height(4.dp))
        val band = routeBandMeta(trip, st)
        // The metadata may take a second line once the font scale exceeds 1.3.
        BasicText(
            band,
            probe(Modifier.fillMaxWidth(), "route-band-meta"),
            t.sans(12.5.sp, V.T1, lineHeight = 1.3f),
            maxLines = if (LocalDensity.current.fontScale > 1.3f) 2 else 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

private fun routeBandMeta(trip: TripView, st: AppState): String {
    val d = Day.parse(trip.departureDate)
    val dep = d?.let { day ->
        val tm = st.timeline?.takeIf { it.tripId == trip.id && it.departureTimeKnown }
        // The clock is added only when the timeline belongs to this trip and its departure time is
        // known.
        listOfNotNull(day.short, tm?.let { clockOf(it.departure) })
            .joinToString(" · ")
    }
    // One-way trips ignore any stored return date.
    val ret = if (trip.tripType != "one_way" && trip.returnDate != null)
        Day.parse(trip.returnDate)?.short else null
    val dates = when {
        dep == null -> "Date to be set"
        ret != null -> "$dep → $ret"
        trip.tripType == "one_way" -> "$dep · One way"
        else -> dep
    }
    val pax = trip.passengers?.let { "$it " + if (it == 1) "passenger" else "passengers" }
    return listOfNotNull(dates, pax).joinToString(" · ")
}

// A short alphanumeric code (3–4 chars) is shown uppercased; anything else falls back to the place name.
@Composable
private fun BandCode(code: String?, name: String?) {
    val t = LocalVType.current
    val raw = code?.trim().orEmpty()
    val shown =
        if (raw.length in 3..4 && raw.all { it.isLetterOrDigit() }) raw.uppercase()
        else placeName(raw.ifEmpty { name ?: "—" })
    BasicText(
        shown,
        style = t.serif(if (shown.length <= 4) 28.sp else 18.sp),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        modifier = Modifier.widthIn(max = 120.dp),
    )
}

// The hero card of a trip: photo with route codes, key facts and the current status.
@Composable
private fun TripHero(trip: TripView, st: AppState, today: Day, compact: Boolean, onStatus: (() -> Unit)? = null) {
    val t = LocalVType.current
    // An unparseable or missing date gives null, which drops the date from the departure fact.
    val d = Day.parse(trip.departureDate)
    Column(
        Modifier.fillMaxWidth().probe(if (compact) "hero-compact" else "hero")
            .clip(RoundedCornerShape(V.rCard)).background(V.s1)
            .border(1.dp, V.line, RoundedCornerShape(V.rCard))
    ) {
        Box(Modifier.fillMaxWidth().aspectRatio(1.6f).probe(if (compact) "hero-photo-compact" else "hero-photo")) {
            val heroBytes = st.heroImages[trip.id]
            // Decode the bytes once per array; a failed decode shows no photo.
            val heroBitmap = remember(heroBytes) {
                heroBytes?.let { runCatching { it.decodeToImageBitmap() }.getOrNull() }
            }
            // The photo fades in once it is decoded.
            val heroAlpha by animateFloatAsState(if (heroBitmap != null) 1f else 0f, tween(300))
            if (heroBitmap != null) {
                // The alt text depends on whether the fallback photo is shown.
                val photoDesc = trip.heroPhotoDescription(trip.id in st.heroFallbackShown)
                Image(
                    bitmap = heroBitmap,
                    contentDescription = photoDesc,
                    modifier = Modifier.fillMaxSize()
                        .graphicsLayer { alpha = heroAlpha }
                        .probe((if (trip.heroPhotoSource == "destination") "hero-destination-photo" else "hero-aircraft-photo") + (if (compact) "-compact" else "")),
                    contentScale = ContentScale.Crop,
                )
            }
            // Bottom-up scrim so the badge + codes read over the photo.
            Box(Modifier.fillMaxSize().background(
                Brush.verticalGradient(0.35f to Color.Transparent, 1f to V.ink.copy(alpha = 0.92f))
            ))
            Column(Modifier.align(Alignment.BottomStart).padding(14.dp)) {
                BasicText(heroBadge(st.journeys[trip.id], trip.status), style = t.eyebrow(V.t1), modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(V.chip).padding(horizontal = 8.dp, vertical = 5.dp))
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.Bottom) {
                    CodeBlock(trip.origin, trip.originName, Modifier.weight(1f), compact)
                    // The connector line sits at mid-height, and the canvas is shorter on compact
                    // cards to match the smaller codes.
                    Canvas(Modifier.width(56.dp).height(if (compact) 34.dp else 42.dp)) {
                        drawLine(V.line, Offset(0f, size.height / 2), Offset(size.width, size.height / 2), strokeWidth = 1.dp.toPx())
                    }
                    CodeBlock(trip.destination, trip.destinationName,
                        Modifier.weight(1f), compact, end = true)
                }
            }
        }
        Row(Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            // The date and clock are joined with " · ", and either part may be missing. The clock
            // appears only when the timeline says the departure time is known, and a null timeline
            // counts as unknown. With neither part, the fact reads "To be set".
            val whenStr = listOfNotNull(d?.short, if (st.timeline?.departureTimeKnown == true) clockOf(st.timeline.departure) else null).joinToString(" · ").ifEmpty { "To be set" }
            Fact("Departs", whenStr, Modifier.weight(1.3f))
            // "Returns" needs both a non-one_way type and a return date. The value falls back from
            // the parsed return date to the trip type, so "round_trip" becomes "Round trip". A
            // null type shows "One way".
            Fact(if (trip.tripType != "one_way" && trip.returnDate != null) "Returns" else "Trip",
                Day.parse(trip.returnDate)?.short ?: trip.tripType?.replace('_', ' ')?.replaceFirstChar { it.uppercase() } ?: "One way", Modifier.weight(1f))
            // Unknown passenger counts show a dash rather than zero.
            Fact("Passengers", if (trip.passengers != null) trip.passengers.toString() else "—", Modifier.weight(0.9f))
        }
        Box(Modifier.padding(horizontal = 14.dp).fillMaxWidth().height(1.dp).background(V.line))
        // "Status now" names whose turn it is, but only before the trip is booked.
        val stageTurn = st.journeys[trip.id]
            ?.takeIf { beforeBooking(it) }
            ?.let { journey -> whoseTurn(journey, opPayStateFor(st, trip.id)) }
        val stageLine = stageTurn?.text
        // With no turn (no journey, or already booked), the status is treated as the client's own.
        val stageMine = stageTurn?.clients ?: true
        val layoutMod = Modifier.probe(if (compact) "status-now-compact" else "status-now")
        // The row is clickable and announced as a button only when a handler is given. Otherwise
        // it stays plain.
        val tappable = if (onStatus != null) Modifier.clickable(onClick = onStatus).semantics {
            role = Role.Button
        } else Modifier
        StatusNow(st.timeline, stageLine, stageMine, layoutMod.then(tappable))
    }
}

// ===========================================================================
//  Shared UI building blocks.
//
//  Single-line values keep a fixed size and are ellipsised rather than
//  scaled down to fit.
// ===========================================================================

@Composable
private fun CodeBlock(
    code: String?,
    name: String?,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    end: Boolean = false,
) {
    val t = LocalVType.current
    // Null becomes empty and whitespace is trimmed before the 3..4 check; the name is used only
    // when the trimmed code is empty, otherwise a non-code value goes to placeName itself.
    val c = code?.trim().orEmpty()
    // A short alphanumeric code is shown upper-cased; otherwise fall back to the
    // place name (or a dash when there is nothing to show).
    val shown = if (c.length in 3..4 && c.all { it.isLetterOrDigit() }) c.uppercase()
                else placeName(c.ifEmpty { name ?: "—" })
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (end) Alignment.End else Alignment.Start,
    ) {
        BasicText(
            shown,
            style = t.serif(
                when {
                    // Sizes by the shown text's length, so a short place name such as "Rio" also
                    // gets the large size; "jfk" shows as "JFK" at 42sp (34sp when compact), while
                    // longer names drop to 22sp.
                    shown.length <= 4 -> (if (compact) 34 else 42).sp
                    else -> 22.sp
                },
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Place name line under the code.
        BasicText(
            text = name?.let(::placeName).orEmpty(),
            style = t.sans(12.sp, V.t2, lineHeight = 1.3f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Only the value is clamped to one ellipsised line; the label may wrap.
 */
@Composable
private fun Fact(label: String, value: String, modifier: Modifier = Modifier) {
    val t = LocalVType.current
    Column(modifier = modifier) {
        BasicText(label, style = t.sans(12.sp, V.t3, lineHeight = 1.3f))
        BasicText(
            value,
            style = t.sans(15.sp, V.t1, FontWeight.Medium, 1.35f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun StatusNow(
    tl: Timeline?,
    stageLine: String?,
    stageMine: Boolean,
    modifier: Modifier,
) {
    val t = LocalVType.current
    // A stage line outranks the timeline, so a stage line also hides the step detail line below.
    val step = if (stageLine != null) null else tl?.current
    Row(
        modifier
            .fillMaxWidth()
            .height(64.dp)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(18.dp), contentAlignment = Alignment.Center) {
            Box(Modifier.size(18.dp).clip(CircleShape).background(V.voiceSoft))
            // Inner dot is lit while a step or our own stage line is shown
            Box(
                Modifier.size(10.dp).clip(CircleShape).background(
                    if (step == null && (stageLine == null || !stageMine))
                        V.t3 else V.voice,
                ),
            )
        }
        Spacer(Modifier.width(12.dp))
        // The weight gives the text all width left after the dot, so long lines ellipsize instead
        // of overflowing.
        Column(Modifier.weight(1f)) {
            // A null timeline means status is not known yet, while a timeline with no current step
            // means every step is finished.
            val head = stageLine ?: step?.label ?: if (tl == null) "Checking your trip status" else "All steps done"
            BasicText(
                head,
                style = t.sans(15.sp, V.t1, FontWeight.Medium, 1.3f),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The detail is capitalised only for display; an empty detail still renders an empty
            // line.
            step?.detail?.let {
                BasicText(
                    it.replaceFirstChar { c -> c.uppercase() },
                    style = t.sans(12.5.sp, V.t3, lineHeightMul = 1.3f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
fun InfoRow(k: String, v: String) {
    val t = LocalVType.current
    Row(
        Modifier.fillMaxWidth().height(48.dp).drawBottomLine(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The key takes all leftover width, pushing the value to the row's end at its natural
        // width.
        BasicText(k, style = t.sans(14.sp, V.t3), modifier = Modifier.weight(1f))
        BasicText(v, style = t.sans(14.sp, V.t1))
    }
}

@Composable
fun Pill(
    label: String,
    solid: Boolean = false,
    enabled: Boolean = true,
    voice: Boolean = false,
    hPad: Dp = 14.dp,
    minWidth: Dp = Dp.Unspecified,
    primary: Boolean = voice,
    accent: Boolean = primary,
    horizontalPadding: Dp = hPad,
    onClick: () -> Unit,
) {
    val t = LocalVType.current
    // The voice colour (voice, primary or accent) takes precedence over solid when both are set,
    // and fg below follows the same order.
    val bg =
        when {
            accent -> V.voice
            solid -> V.t1
            else -> Color.Transparent
        }
    val fg =
        when {
            accent -> V.onVoice
            solid -> V.ink
            else -> V.t1
        }
    // Only the outlined variant draws a visible border.
    val border = if (solid || accent) Color.Transparent else V.line2
    // Modifier order matters. The alpha layer sits outside the clip, so a disabled pill fades its
    // fill, border and text together. Padding comes after clickable, so the padded area still
    // takes taps. The test tag is built from the label, so renaming a label changes its tag.
    Box(
        Modifier.testTag("rentafen-pill-${tagSlug(label)}")
            .height(34.dp)
            .widthIn(min = minWidth)
            .graphicsLayer { if (!enabled) this.alpha = 0.45f }
            .clip(RoundedCornerShape(V.rPill))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(V.rPill))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = horizontalPadding),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(
            label,
            style = t.sans(13.sp, color = fg, weight = FontWeight.Medium, tracking = 1.2f),
            maxLines = 1,
        )
    }
}

/**
 * Full-width pill button, filled when [solid] (or [primary], [filled], [emphasis]) and outlined
 * otherwise.
 */
@Composable
fun WidePill(
    label: String,
    solid: Boolean = false,
    enabled: Boolean = true,
    primary: Boolean = solid,
    filled: Boolean = primary,
    emphasis: Boolean = filled,
    onClick: () -> Unit,
) {
    val t = LocalVType.current
    // Layer block is rebuilt only when the enabled state changes.
    val pillLayer: GraphicsLayerScope.() -> Unit = remember(enabled) {
        { alpha = if (enabled) 1f else 0.4f }
    }
    // The alpha layer sits before clip, background, border and click, so a disabled pill dims as
    // one unit at 0.4. Clip comes before background and clickable so both the fill and the press
    // ripple follow the pill shape. The test tag comes from tagSlug(label), so renaming a label
    // changes the tag.
    Box(
        modifier = Modifier
            .testTag("rentafen-pill-${tagSlug(label)}")
            .fillMaxWidth()
            .height(52.dp)
            .graphicsLayer(block = pillLayer)
            .clip(RoundedCornerShape(V.RPill))
            .background(if (emphasis) V.T1 else Color.Transparent)
            .border(1.dp, if (emphasis) Color.Transparent else V.Line2, RoundedCornerShape(V.RPill))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // A filled pill is filled with V.T1, so its label switches to V.Ink to stay readable. An
        // outlined pill uses V.T1 on a transparent fill.
        BasicText(
            label,
            style = t.sans(
                size = 15.sp,
                color = if (emphasis) V.Ink else V.T1,
                weight = FontWeight.Medium,
                lineHeightMul = 1.2f,
            ),
        )
    }
}

/**
 * Outlined, non-clickable label chip, fixed at 26dp tall, whose width is the label plus 10dp on
 * each side.
 */
@Composable
fun SmallTag(label: String) {
    val t = LocalVType.current
    Box(
        modifier = Modifier
            .height(26.dp)
            .clip(RoundedCornerShape(V.RPill))
            .border(1.dp, V.Line2, RoundedCornerShape(V.RPill))
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(
            label,
            style = t.sans(
                size = 11.5.sp,
                color = V.T2,
                weight = FontWeight.Medium,
                lineHeightMul = 1.2f,
            ),
        )
    }
}

@Composable
fun DockDivider(
    tag: String,
) {
    // The V.Line fill is chained after probe, so it applies to the modifier that probe returns.
    Box(
        probe(
            Modifier
                .fillMaxWidth()
                .height(Strokes.hairline),
            tag,
        ).background(V.Line),
    )
}

/** Route band mark: a line across the middle with a filled node at the centre. */
private fun DrawScope.drawRouteBandMarks() {
    val cy = size.height / 2f
    drawLine(
        V.t1, Offset(0f, cy), Offset(size.width, cy),
        strokeWidth = 1.2.dp.toPx(),
    )
    drawCircle(V.t1, radius = 3.5.dp.toPx(), center = Offset(size.width / 2f, cy))
}

/**
 * Draws the content, then a hairline along the top edge whose two corners are
 * rounded with radius [r].
 */
fun Modifier.drawTopArcLine(r: Dp): Modifier = drawWithContent {
    drawContent()
    val rp = r.toPx()
    val sw = Strokes.hairline.toPx()
    // The stroke is centred on the path, so insetting by half its width keeps the whole hairline
    // inside the bounds instead of clipping half of it at the edge.
    val i = sw / 2f
    val path = Path().apply {
        moveTo(i, rp)
        // Sweeps 90° from the left side (180°) up to the top (270°), ending at (rp, i);
        // forceMoveTo false joins it to the start point.
        arcTo(Rect(i, i, 2 * rp - i, 2 * rp - i), 180f, 90f, false)
        lineTo(size.width - rp, i)
        // Sweeps from the top (270°) to the right side, ending at (width - i, rp); the path stays
        // open, with no sides or bottom.
        arcTo(Rect(size.width - 2 * rp + i, i, size.width - i, 2 * rp - i), 270f, 90f, false)
    }
    drawPath(path, V.line, style = Stroke(width = sw))
}

internal fun describeTripHero(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Flight status"
}

/**
 * The State is read only when this layer block runs, not during composition.
 */
internal fun applyTripHeroAlpha(heroAlpha: State<Float>, layer: GraphicsLayerScope) {
    layer.alpha = readHeroAlpha(heroAlpha)
}

internal fun readHeroAlpha(heroAlpha: State<Float>): Float = heroAlpha.value

/**
 * Trip hero track: a line at y=0.45h, inset 4px from each side, with a filled node
 * at the horizontal centre.
 */
internal fun DrawScope.drawTripHeroTrack() {
    // The 4f insets are raw pixels, so they do not scale with density.
    val cy = size.height * 0.45f
    drawLine(
        V.t2,
        Offset(4f, cy),
        Offset(size.width - 4f, cy),
        strokeWidth = 1.2.dp.toPx(),
    )
    drawCircle(V.t1, radius = 3.dp.toPx(), center = Offset(size.width / 2f, cy))
}

@Composable
internal fun paneHeadingText(type: VType, pane: TripPane) {
    BasicText(
        text = when (pane) {
            TripPane.OPTIONS -> "Options"
            TripPane.DOCUMENTS -> "Documents"
        },
        modifier = Modifier.semantics { heading() },
        style = type.sans(15.sp, V.t1, FontWeight.Medium, tracking = 1.2f),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

/** The trip pane's heading, in the current type. */
@Composable
private fun PaneHeading(pane: TripPane) = paneHeadingText(LocalVType.current, pane)

internal fun describeAppearanceState(shown: ThemeMode, semantics: SemanticsPropertyReceiver) {
    semantics.stateDescription = shown.label
}

internal fun pillAlpha(enabled: Boolean, layer: GraphicsLayerScope) {
    // Disabled pills are drawn at 40% opacity.
    layer.alpha = if (enabled) 1f else 0.4f
}

internal fun widePillAlpha(enabled: Boolean, layer: GraphicsLayerScope) {
    layer.alpha = if (enabled) 1.0f else 0.4f
}

private fun Modifier.tripSwitcherContentDescription(tr: TripView): Modifier =
    semantics { contentDescription = "Trip ${tr.place}" }

/** Describes a trip by its mark, or by its journey's label when the mark is blank. */
private fun Modifier.tripMarkContentDescription(mark: String, st: AppState, tr: TripView): Modifier =
    semantics { contentDescription = mark.ifBlank { st.journeys[tr.id]?.label ?: "" } }

/**
 * TITLE draws one label; every other kind draws a scrolling row, and only PILLS fills it with
 * trips.
 */
@Composable
private fun tripRowContent(probeTag: String, scroll: ScrollState, st: AppState, t: VType,
                            newTrip: Boolean, engine: RentafenEngine, k: TripRowKind) {
    if (k == TripRowKind.TITLE) {
        // Title row: the label of the home trip (or the first trip) on a single line.
        Box(
            modifier = probe(Modifier.fillMaxWidth().heightIn(min = TRIP_ROW), "trip-row-title"),
            contentAlignment = Alignment.CenterStart,
        ) {
            (st.homeTrip ?: st.trips.firstOrNull())?.let { tr ->
                BasicText(tripPillLabel(tr, st.journeys[tr.id]), style = t.sans(13.sp, V.t2),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Returning here keeps the title row free of pills and of the new-trip pill.
        return
    }
    // Horizontally scrolling pill row, faded at its trailing edge.
    Row(modifier = probe(Modifier.fillMaxWidth().heightIn(min = TRIP_ROW), probeTag + "-trips")
        .scrollFadeEnd(scroll)
        .horizontalScroll(scroll),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (k == TripRowKind.PILLS) {
            // The sort works on a copy, so the order of st.trips itself is unchanged.
            val sorted = (st.trips).sortedWith(TripRowComparator(st))
            sorted.forEach { tr ->
                val on = tr.id == st.homeTrip?.id
                val label = tripPillLabel(tr, st.journeys[tr.id])
                // Fill, ring colour, ring width and photo scrim all animate between
                // the selected and unselected states.
                val pill = RoundedCornerShape(22.dp)
                // All four animations share the same 240 tween, so fill, ring and scrim change
                // together.
                val pillBg = animateColorAsState(
                    if (on) V.s2 else V.s1,
                    motionTween(240, V.ease), label = "trip-pill")
                // Voice ring on the selected pill, 1dp line ring otherwise.
                val ring = animateColorAsState(if (on) V.voice else V.line,
                    motionTween(240, V.ease), label = "trip-pill-ring")
                val ringW = animateDpAsState(if (on) 1.5.dp else 1.dp,
                    motionTween(240, V.ease), label = "trip-pill-ring-w")
                // The selected pill shows its photo under a lighter ink scrim.
                val scrimA = animateFloatAsState(if (on) 0.5f else 0.66f,
                    motionTween(240, V.ease), label = "trip-pill-scrim")
                Box(modifier = Modifier.heightIn(min = 44.dp)
                    .clip(pill)
                    .background(pillBg.value)
                    .testTag("rentafen-trip-" + tagSlug(tr.place ?: tr.id))
                    .clickable { engine.selectTrip(tr.id) }
                    .tripSwitcherContentDescription(tr),
                    contentAlignment = Alignment.TopStart) {
                    // Only a trailing "trip-switcher" is dropped from the probe tag;
                    // "home-trip-switcher" gives "home-trip-pill-photo-" plus the slug, and any
                    // other tag is kept whole as the prefix.
                    TripPhoto(tr, st, probeTag.removeSuffix("trip-switcher") + "trip-pill-photo-" + tagSlug(tr.place ?: tr.id),
                        SolidColor(
                            V.ink.copy(alpha = scrimA.value)))
                    // Animated ring stroke drawn over the photo.
                    Box(modifier = Modifier.matchParentSize()
                        .border(ringW.value, ring.value, pill))
                    // Box children stack in order, so the label sits above both the photo and the
                    // ring.
                    BasicText(label,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        style = t.sans(13.sp, V.t1), maxLines = 1)
                    val mark = st.optionsNew[tr.id]
                    // The new-trip mark appears only on unselected trips that have an entry in
                    // optionsNew.
                    if (!on && mark != null) {
                        Box(modifier = Modifier.align(Alignment.TopEnd)
                            .padding(end = 7.dp, top = 5.dp)
                            .size(9.dp)
                            .clip(CircleShape)
                            .background(V.voice)
                            .testTag("rentafen-trip-new-" + tagSlug(tr.place ?: tr.id))
                            .tripMarkContentDescription(mark, st, tr))
                    }
                }
            }
        }
        // The new-trip pill comes after the trip pills, and it is also added for row kinds that
        // draw no trip pills.
        if (newTrip) NewTripPill { engine.startNewTrip() }
    }
}
