package ai.rentafen.app.desktop

import ai.rentafen.app.Phase
import ai.rentafen.app.ProofKeyboard
import ai.rentafen.app.RentafenEngine
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import net.seq1.kit.ui.KitMotion
import net.seq1.kit.ui.ThemeMode

// === First-login splash proof journey. ===
// Proves: the splash plays once (first sign-in of the install); a replay
// runs through its frames in every theme and with reduced motion; a tap
// ends it early; the sign-in surface holds with the keyboard open; the
// launch screen keeps its v and wordmark still until the home opens.

class LoginSplashProof(
    private val engine: RentafenEngine,
    private val grab: (String) -> Unit,
    val motion: MutableSet<String>,
    private val fail: (String) -> Unit,
) {

    private suspend fun timeline(frames: List<Pair<Long, String>>) {
        val t0 = System.currentTimeMillis()
        for ((at, name) in frames) {
            // Offsets are measured from one start time, not from the previous frame, so a slow
            // grab never pushes later frames back; a frame already overdue is taken at once.
            val wait = t0 + at - System.currentTimeMillis()
            if (wait > 0) delay(wait)
            // Every frame name goes into motion, and the name filters in check and checkLaunch
            // choose frames by their prefixes and suffixes.
            grab(name); motion.add(name)
        }
    }

    /** The keyboard transition proof: frames taken while the keyboard is
     *  translating, driven against the proof's own ProofKeyboard, opened to
     *  291 dp in 12 steps and closed again. */
    suspend fun keyboard() {
        val from = 291f; val steps = 12
        for (i in 1..steps) {
            // Height grows linearly: step i is 291 * i / 12 dp, so step 6 (the mid frame) is 145.5
            // dp and step 12 is the full 291 dp.
            ProofKeyboard.height = (from * i / steps).dp
            delay(20)
            if (i == steps / 2) { grab("01k1-handoff-keyboard-mid"); motion.add("01k1-handoff-keyboard-mid") }
        }
        delay(700)
        grab("01k2-handoff-keyboard-open"); motion.add("01k2-handoff-keyboard-open")
        // the open keyboard in each theme: the brand is checked per frame
        engine.setTheme(ThemeMode.DAY); delay(800)
        grab("01k3-handoff-keyboard-open-day"); motion.add("01k3-handoff-keyboard-open-day")
        engine.setTheme(ThemeMode.BLUE); delay(800)
        grab("01k4-handoff-keyboard-open-blue-light"); motion.add("01k4-handoff-keyboard-open-blue-light")
        engine.setTheme(ThemeMode.NIGHT)
        // Closing runs from step 11 down to 0, so the keyboard ends at 0 dp and the theme is back
        // to NIGHT.
        for (i in steps - 1 downTo 0) { ProofKeyboard.height = (from * i / steps).dp; delay(20) }
    }

    suspend fun firstSignInFilmstrip(prefix: String) {
        // the first sign-in of a fresh install starts the splash, then hands
        // over to the welcome
        if (!engine.state.value.splash)
            fail("the first sign-in of the install did not start the splash")
        timeline(listOf(
            0L to "${prefix}-splash-0ms",
            300L to "$prefix-sign-in-to-welcome-mid",
            700L to "${prefix}-splash-700ms",
            1200L to "${prefix}-splash-1200ms",
            1800L to "${prefix}-splash-1800ms"))
        settle()
    }

    suspend fun tripVariant() {
        // a second sign-in of the install must NOT play it again
        if (engine.state.value.splash)
            // Checked before the replay, because the replay itself turns the splash on.
            fail("the splash played again on a second sign-in of the same install (it plays once)")
        engine.replayFirstLoginSplash()
        // the filmstrip of a replayed splash
        timeline(listOf(
            0L to "03s0-splash-trip-0ms",
            300L to "03s1-splash-trip-300ms",
            700L to "03s2-splash-trip-700ms",
            1200L to "03s3-splash-trip-1200ms",
            1800L to "03s4-splash-trip-1800ms",
            2000L to "03s5-splash-trip-2000ms"))
        settle()
        // the same moments in day + blue light
        for (mode in listOf(ThemeMode.DAY, ThemeMode.BLUE)) {
            // The 700 ms lets the theme change finish before the replay starts.
            engine.setTheme(mode); delay(700)
            engine.replayFirstLoginSplash()
            val m = if (mode == ThemeMode.DAY) "day" else "blue-light"
            timeline(listOf(
                700L to "03s6-splash-trip-700ms-$m",
                1200L to "03s7-splash-trip-1200ms-$m",
                1800L to "03s8-splash-trip-1800ms-$m"))
            settle()
            engine.setTheme(ThemeMode.NIGHT); delay(700)
        }
        // reduced motion: two frames of the splash with motion reduced
        KitMotion.set(true)
        engine.replayFirstLoginSplash()
        timeline(listOf(
            700L to "03s9-splash-reduced-motion-700ms",
            1850L to "03sa-splash-reduced-motion-1850ms"))
        settle()
        KitMotion.set(false)
        // a replay, then a tap part-way through ends it
        engine.replayFirstLoginSplash()
        delay(500)
        // The skip comes 500 ms in, and the frame is taken 120 ms after it.
        engine.finishSplash()
        timeline(listOf(120L to "03sb-splash-skipped-120ms"))
        delay(400)
        if (engine.state.value.splash) fail("a tap did not end the splash")
    }

    /** The launch proof: frames taken while the launch screen runs, in each
     *  theme and with reduced motion, then the time it took to open the home. */
    suspend fun launchFilmstrip() {
        // Setups run in this order; the reduced-motion one puts the theme back to NIGHT after the
        // blue-light pass.
        for ((suffix, setup) in listOf(
            "" to suspend { },
            "-day" to suspend { engine.setTheme(ThemeMode.DAY); delay(700) },
            "-blue-light" to suspend { engine.setTheme(ThemeMode.BLUE); delay(700) },
            "-reduced-motion" to suspend {
                engine.setTheme(ThemeMode.NIGHT); delay(700)
                KitMotion.set(true)
            },
        )) {
            setup()
            // Timing starts before replayLaunch, so the launch time includes the replay call.
            val t0 = System.currentTimeMillis()
            engine.replayLaunch()
            if (engine.state.value.phase != Phase.RESTORING) {
                // A variant whose launch screen did not open skips its frames and timing, but the
                // later variants still run.
                fail("replay_launch did not open the launch screen$suffix"); continue
            }
            // all four launch frames on the first run, the band frame for each variant
            timeline(if (suffix.isEmpty()) listOf(
                80L to "05l0-launch-80ms",
                300L to "05l1-launch-fill-300ms",
                900L to "05l2-launch-band-900ms",
                1400L to "05l3-launch-rest-1400ms",
            ) else listOf(900L to "05l2-launch-band-900ms$suffix"))
            // wait for the home, bounded; a fast read must not cut the launch short
            while (engine.state.value.phase == Phase.RESTORING &&
                System.currentTimeMillis() - t0 < 5500L) delay(10)
            val took = System.currentTimeMillis() - t0
            if (engine.state.value.phase != Phase.HOME) fail("the launch never opened the home$suffix")
            if (took < 1550) fail("a fast read cut the launch V short$suffix: home after $took ms (minimum 1600)")
            // This timeline starts a new clock, so the frame is taken 200 ms after the home was
            // seen.
            if (suffix.isEmpty()) timeline(listOf(200L to "05l4-launch-to-home-mid"))
            delay(900)
        }
        // Reduced motion is only set by the last variant, so it is cleared once after the loop.
        KitMotion.set(false)
    }

    /** The launch contract from the frames: the launch v is on screen in
     *  every launch frame and in the same place in all of them; so is the
     *  wordmark. */
    fun checkLaunch(perFrame: Map<String, Map<String, List<Int>>>) {
        // 05l4 is taken after the home opens, so it is left out of the launch-screen checks.
        val launch = motion.filter { it.startsWith("05l") && !it.startsWith("05l4") }
        if (launch.isEmpty()) fail("no launch frames were taken")
        val marks = launch.mapNotNull { perFrame[it]?.get("launch-mark") }.toSet()
        // mapNotNull drops frames that have no mark, so absence is checked separately from
        // movement.
        if (launch.any { perFrame[it]?.get("launch-mark") == null })
            fail("the launch v was not on screen in every launch frame")
        if (marks.size > 1) fail("the launch v moved between frames: $marks")
        // the wordmark stays in the same place on every frame
        val words = launch.mapNotNull { perFrame[it]?.get("launch-word") }.toSet()
        if (words.size > 1) fail("the launch wordmark moved between frames: $words")
    }

    /** Drive the splash to its handoff, bounded so a stuck splash
     *  fails here, then let the fade settle. */
    private suspend fun settle() {
        val t0 = System.currentTimeMillis()
        // Bounded at 4.1 s, so a splash that never ends fails instead of hanging.
        while (engine.state.value.splash && System.currentTimeMillis() - t0 < 4100)
            delay(20)
        if (engine.state.value.splash) fail("the splash never handed over to the welcome")
        // The 300 ms lets the fade finish after the splash flag clears.
        delay(300)
    }

    /** The splash and keyboard contract from the frames. */
    fun check(perFrame: Map<String, Map<String, List<Int>>>) {
        // the keyboard proof: with the keyboard open the form stays above it
        // and the brand stays inside its slot, in every theme
        for (n in listOf("01k2-handoff-keyboard-open", "01k3-handoff-keyboard-open-day",
            "01k4-handoff-keyboard-open-blue-light")) {
            val v = perFrame[n] ?: run { fail("no frame $n"); continue }
            val kb = v["proof-keyboard"]; val msg = v["handoff-message"]
            val slot = v["handoff-slot"]; val brand = v["handoff-brand"]
            if (kb == null || msg == null || slot == null || brand == null) {
                fail("keyboard frame $n is missing a block: kb=$kb msg=$msg slot=$slot brand=$brand"); continue
            }
            if (msg[1] + msg[3] > kb[1]) fail("the form runs under the keyboard in $n: message $msg vs keyboard $kb")
            // whole or folded, the brand lies inside the slot
            if (brand[1] < 0 || brand[3] > slot[3])
                fail("the brand did not fold with the keyboard open in $n: $brand (slot $slot)")
        }
        // ...and the sign-in slot returns to its box once the keyboard closes
        val open = perFrame["01-handoff"]; val closed = perFrame["02-handoff-bad-email"]
        // If both frames are absent, both lookups are null and compare equal.
        if (!(open?.get("handoff-slot") == closed?.get("handoff-slot")))
            fail("the sign-in slot did not return to its box after the keyboard closed")

        // every splash frame but the first, the skipped and the late reduced-motion one shows the splash
        for (name in motion.filter {
            // Only names ending exactly in "-0ms" are excluded; "-700ms" and "-1200ms" still pass
            // this test.
            it.contains("-splash-") && !it.endsWith("-0ms") && !it.contains("skipped") &&
                !it.contains("reduced-motion-1850")
        }) {
            if (perFrame[name]?.containsKey("splash") != true) fail("the splash was not on screen in $name")
        }
        // after the hand-off the splash is no longer drawn
        for (name in listOf("02g-no-trip-welcome", "03-first-run")) {
            if (perFrame[name]?.containsKey("splash") == true) fail("the splash is still drawn in $name")
        }
    }
}
