package ai.rentafen.app

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment.Companion.BottomCenter
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import net.seq1.kit.ui.ProvideConsolePalette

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
private val FLOATING_DOCK_INSET = V.dockHeight + V.dockGap * 2 + V.barHeight
private val DOCK_FADE = 24.dp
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
    val callTap: (String, JsonObject) -> Unit = remember(scope, engine) { { key, card -> scope.launch { engine.tapKey(key, card) } } }
    RentafenTheme { Surface(tonalElevation = 0.dp, color = DesignTokens.canvas) { RentafenAppBody(engine, platform) } }
}

@Composable
private fun RentafenAppBody(
    engine: RentafenEngine,
    platform: RentafenPlatform,
) {
    val st by engine.state.collectAsState()
    // The console palette reports to the platform whether the system bars sit over a day field.
    ProvideConsolePalette(window = remember(platform) { platform::systemBarsDay }) {
        // The design-system palette, bound to the shared tokens.
        LaunchedEffect(engine) {
            // A null palette or one that fails to parse is dropped, and bind is then never called.
            engine.paletteJson()?.let { json -> runCatching { PaletteCodec.parsePalette(json) }.getOrNull()?.let(DesignTokens::bind) }
        }
        // At a large font scale the screen reflows as a list.
        val inflated = !ProductPreferences.isProduct && LocalDensity.current.fontScale >= LARGE_FONT_SCALE
        val body: @Composable () -> Unit = {
        ChromeScaffold(
            engine = engine,
            st = st,
            dock = { dockHeight ->
                Dock(
                    st = st,
                    engine = engine,
                    platform = platform,
                    modifier = Modifier
                        .align(BottomCenter)
                        .padding(end = if (ProductPreferences.isProduct) 12.dp else 6.dp, bottom = 18.dp),
                    reserve = dockHeight + 6.dp,
                )
            },
        ) {
            // While a bottom sheet is up the console slides up behind it, on an opaque canvas.
            // Reduced motion uses a stiff spring.
            val sheetUp = st.sheet != SheetKind.NONE
            val slideFrac by animateFloatAsState(
                targetValue = if (sheetUp) -0.30f else 0f,
                animationSpec = if (platform.reducedMotion()) spring<Float>(stiffness = Spring.StiffnessHigh)
                                else spring(dampingRatio = 0.85f, stiffness = Spring.StiffnessMediumLow),
                label = "console-sheet",
            )
            // This outer box paints the canvas, so the strip the console uncovers as it slides up
            // stays opaque.
            BoxWithConstraints(Modifier.fillMaxSize().background(DesignTokens.canvas)) {
            // The offset is in pixels: slideFrac times the box height, truncated toward zero. On
            // an 800 px box at the -0.30 target the console moves up 240 px.
            BoxWithConstraints(Modifier.fillMaxSize().offset { IntOffset(0, (constraints.maxHeight * slideFrac).toInt()) }) {
                // The console is laid out inside the phone frame.
                PhoneFrame(maxHeight) {
                    val inner = platform.safeAreaInnerPadding()?.toPaddings()
                    val accessible = inflated
                    if (inner != null) {
                        Column(Modifier.padding(top = 14.dp, start = EDMARGIN, end = EDMARGIN, bottom = inner.bottom).fillMaxSize()) { if (accessible) AccessibleBody(st, engine, platform) else AstronautsBody(st, engine, platform) }
                    } else {
                        // With no safe-area padding reported, a fixed 3 dp bottom padding takes
                        // the place of the inset.
                        Column(Modifier.padding(top = 14.dp, start = EDMARGIN, end = EDMARGIN, bottom = 3.dp).fillMaxSize()) { if (accessible) AccessibleBody(st, engine, platform) else AstronautsBody(st, engine, platform) }
                    }
                }
            }
            } // sheet-push wrapper
        }
        }
        body()
    }
}
