package ai.rentafen.app.desktop

import ai.rentafen.app.AudioRoute
import ai.rentafen.app.DeskEngine
import ai.rentafen.app.FakeDeskPhone
import ai.rentafen.app.FakeDeskServer
import ai.rentafen.app.LayoutProbe
import ai.rentafen.app.MemoryDeskStore
import ai.rentafen.app.OkHttpDeskApi
import ai.rentafen.app.RentafenDeskApp
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import net.seq1.kit.desktop.E2eHarness
import net.seq1.kit.ui.Kit
import net.seq1.kit.ui.KitMotion
import java.io.File
import java.nio.file.Files

/**
 * The windowed proof of the desk screens: a desk engine and a handset engine, both against a
 * fake desk server, shown one after the other in a single window.
 */
class DeskProofRun(private val out: File, private val width: Int = 390) {
    /** @return 0 on PASS, 1 on a failed stage. */
    fun run(): Int {
        out.mkdirs()
        val h = E2eHarness(out)
        h.installCrashTrap()
        /** late `<Screen>` bounds, by tag, arriving from the composition on its own thread */
        val boxes = mutableMapOf<String, List<Int>>()
        /** screens laid out per stage */
        val perFrame = mutableMapOf<String, Int>()

        fun fail(m: String) {
            h.log("FAIL $m")
            h.fail(m)
        }

        // Bounds arrive from the composition's own thread, so every access to boxes, including the
        // counts below, holds its lock; gone drops a screen that has left.
        LayoutProbe.sink = { tag, b -> synchronized(boxes) { boxes[tag] = b } }
        LayoutProbe.gone = { tag -> synchronized(boxes) { boxes.remove(tag) } }
        val srv = FakeDeskServer()
        val hostFiles = Files.createTempDirectory("rentafen-desk-proof").toFile()
        // the desktop host, backed by a temp dir
        Kit.install(DesktopRentafenHost(hostFiles))
        KitMotion.set(true) // no animations during the proof
        val phone = FakeDeskPhone()
        // Each engine runs in its own supervised scope with its own memory store, so a failing job
        // in one cancels nothing in the other; both share one fixed clock.
        val engine = DeskEngine(OkHttpDeskApi(srv.base), MemoryDeskStore(),
            CoroutineScope(SupervisorJob() + Dispatchers.Default), { 1_794_474_000_000L }, 300L, phone)
        val handPhone = FakeDeskPhone(listOf(AudioRoute.EARPIECE, AudioRoute.SPEAKER))
        val hand = DeskEngine(OkHttpDeskApi(srv.base), MemoryDeskStore(),
            CoroutineScope(SupervisorJob() + Dispatchers.Default), { 1_794_474_000_000L }, 300L, handPhone)
        val showHand = mutableStateOf(false)
        var code = 0
        application(exitProcessOnExit = false) {
            Window(::exitApplication, rememberWindowState(
                position = WindowPosition(0.dp, 0.dp),
                width = width.dp, height = 844.dp
            ),
                title = "Rentafen desk", undecorated = true, resizable = false) {
                // Flipping showHand swaps the engine inside the same window rather than opening a
                // second one.
                if (showHand.value) RentafenDeskApp(hand) else RentafenDeskApp(engine)
                // Keyed on Unit, this coroutine survives the recomposition that showHand triggers,
                // so both stages run in one sequence.
                LaunchedEffect(Unit) {
                    // Both engines signed in: the desk by a minted link, the handset by the
                    // desk's pairing link.
                    engine.redeem(srv.mint())
                    engine.openPair()
                    engine.state.value.line.pairLink?.let { hand.redeem(it) } ?: fail("desk: no pairing link")
                    // let the desk screens lay out, then count the ones that reported bounds
                    delay(1_000)
                    perFrame["desk"] = synchronized(boxes) { boxes.size }
                    if (perFrame["desk"] == 0) fail("desk: no screen reported its bounds")
                    else h.log("desk: ${perFrame["desk"]} screens at ${width}dp")
                    h.capture(this@Window, "desk")

                    // the same for the handset build
                    showHand.value = true
                    delay(1_000)
                    perFrame["hand"] = synchronized(boxes) { boxes.size }
                    if (perFrame["hand"] == 0) fail("hand: no screen reported its bounds")
                    else h.log("hand: ${perFrame["hand"]} screens at ${width}dp")
                    h.capture(this@Window, "hand")

                    // The exit code is 1 if either stage counted no screens; fail has already
                    // logged which one.
                    code = if (perFrame.values.all { it > 0 }) 0 else 1
                    exitApplication()
                }
            }
        }
        return code
    }
}
