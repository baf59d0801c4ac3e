@file:JvmName("MainKt")

package ai.rentafen.app.desktop

import ai.rentafen.app.DeskEngine
import ai.rentafen.app.DeskHarness
import ai.rentafen.app.DesktopDeskPhone
import ai.rentafen.app.FakeDeskPhone
import ai.rentafen.app.FakeDeskServer
import ai.rentafen.app.FakeRentafenServer
import ai.rentafen.app.FileDeskStore
import ai.rentafen.app.OkHttpDeskApi
import ai.rentafen.app.OkHttpRentafenApi
import ai.rentafen.app.RentafenApp
import ai.rentafen.app.RentafenDeskApp
import ai.rentafen.app.RentafenE2e
import ai.rentafen.app.RentafenHarness
import ai.rentafen.app.installAppCrashReporting
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import net.seq1.kit.ui.Kit

/**
 * Desktop entry. `--mcp` runs the stdio MCP server; the other leading flags
 * pick a proof, harness, fake-server or desk mode. Otherwise: the desktop
 * shell via the shared RentafenApp, a ring-watching tray, and deep-link
 * redemption: launching with a `rentafen://` URL redeems it before the
 * window opens.
 */
fun main(args: Array<String>) {
    // Paths are configured before anything else reads them.
    DesktopRelease.configurePaths()
    // `--smoke=<file>` runs the release smoke check and never returns.
    args.firstOrNull { it.startsWith("--smoke=") }?.let { DesktopRelease.smoke(java.io.File(it.removePrefix("--smoke="))) }
    if (args.contains("--update-self-test"))
        kotlin.system.exitProcess(DesktopRelease.updateSelfTest(args.contains("--apply")))
    // Only the first argument selects a mode. An unknown first argument falls through to the
    // normal app.
    args.firstOrNull()?.let {
        when (it) {
            "--desk-harness" -> kotlin.system.exitProcess(kotlinx.coroutines.runBlocking { runDeskHarness(args.drop(1)) })
            "--desk-proof" -> kotlin.system.exitProcess(
                DeskProofRun(
                    out = java.io.File(args.getOrNull(1) ?: "proof/desk"),
                    width = args.indexOf("--width").let { i -> if (i > 0) args[i + 1].toInt() else 390 },
                ).run(),
            )
            "--proof" -> kotlin.system.exitProcess(
                ProofRun(
                    out = java.io.File(args.getOrNull(1) ?: "proof/desktop"),
                    width = args.indexOf("--width").let { i -> if (i > 0) args[i + 1].toInt() else 390 },
                ).run(),
            )
            "--wide-desk-proof" -> kotlin.system.exitProcess(
                WideDeskProofRun(
                    out = java.io.File(args.getOrNull(1) ?: "proof/desk-wide"),
                    width = args.indexOf("--width").let { i -> if (i > 0) args[i + 1].toInt() else 1376 },
                    height = args.indexOf("--height").let { i -> if (i > 0) args[i + 1].toInt() else 1032 },
                ).run(),
            )
            "--wide-proof" -> kotlin.system.exitProcess(
                WideProofRun(
                    out = java.io.File(args.getOrNull(1) ?: "proof/desktop-wide"),
                    width = args.indexOf("--width").let { i -> if (i > 0) args[i + 1].toInt() else 1600 },
                    height = args.indexOf("--height").let { i -> if (i > 0) args[i + 1].toInt() else 960 },
                ).run(),
            )
            "--mcp" -> {
                // Exiting here keeps the window and engine from starting once serving ends, and ends
                // the threads a call's audio leaves running.
                RentafenMcp(DesktopRentafenHost.home("mcp")).serve(System.`in`, System.out); kotlin.system.exitProcess(0)
            }
            "--fake-server" -> {
                // A missing or non-numeric second argument falls back to 18779. This includes
                // `--fake-server --snapshot f`, where the second argument is the flag.
                val port = args.getOrNull(1)?.toIntOrNull() ?: 18779
                // Index 0 is the mode flag itself, so it is excluded. A trailing `--snapshot` with
                // no value gives null instead of throwing.
                val snapshotFile = args.indexOf("--snapshot").takeIf { it > 0 }?.let { args.getOrNull(it + 1) }
                fakeServer(port, snapshotFile); return
            }
            "--desk" -> {
                runDesk(args.drop(1)); return
            }
            "--harness" -> kotlin.system.exitProcess(kotlinx.coroutines.runBlocking { runHarness(args.drop(1)) })
        }
    }
    // The host is installed before E2E setup and engine creation.
    val dir = DesktopRentafenHost.home()
    Kit.install(DesktopRentafenHost(dir))
    RentafenE2e.install()
    // E2E options are parsed before the engine and updater start, so canary
    // gating and the crash trap are configured first.
    val opt = E2eDriver.parse(args)
    // E2E mode depends only on whether `e2e-flow` is present.
    val e2e = opt["e2e-flow"] != null
    if (e2e) {
        // The crash trap is armed to the suite dir.
        E2eDriver.installCrashTrap(File(opt["e2e-suite"] ?: "e2e-run"))
        RentafenE2e.configureRun(
            readOnly = if (opt.containsKey("e2e-canary-live")) null else true,
            canary = opt.containsKey("e2e-canary-live"),
        )
    }
    // Crash reporting is off under E2E; the crash trap handles failures there.
    if (!e2e) installAppCrashReporting(OkHttpRentafenApi(opt["api"]?.takeIf { it.isNotBlank() } ?: DesktopRentafenHost.apiBase()))
    // A blank `--api=` counts as unset, the same rule the crash reporter uses above.
    val api = opt["api"]?.takeIf { it.isNotBlank() } ?: DesktopRentafenHost.apiBase()
    val engine = desktopEngine(dir, api)
    engine.storeReview = ai.rentafen.store.RecordingStoreReview()
    engine.attachClientPhone(DesktopDeskPhone())
    // The Desk tab's engine, on the same API base; a desk-granted sign-in hands it its session.
    engine.attachDesk(DeskEngine(OkHttpDeskApi(api), FileDeskStore(dir), CoroutineScope(SupervisorJob() + Dispatchers.Default),
        System::currentTimeMillis, phone = DesktopDeskPhone()))
    // The updater never starts during E2E runs.
    if (!e2e) DesktopRelease.startUpdater()
    // A pairing link given on the command line is redeemed before the
    // window exists.
    args.firstOrNull { it.startsWith("rentafen://") || it.contains("/app/open?t=") }
        ?.let { kotlinx.coroutines.runBlocking { engine.redeem(it) } }
    val sizeArg = opt["size"] ?: "390x844"
    // "390x844" gives w=390 and h=844. A part that is not a number throws, and a value with no "x"
    // fails the destructuring, before any window opens.
    val (w, h) = sizeArg.split("x").map { it.toInt() }

    application {
        // This lets release code close the app through the Compose exit.
        DesktopRelease.appExit = ::exitApplication
        val state = rememberWindowState(width = w.dp, height = h.dp)
        Window(onCloseRequest = ::exitApplication, state = state, title = "Rentafen") {
            RentafenApp(engine, DesktopPlatform)
            // Under E2E the in-process driver runs the flow against this window.
            if (e2e) LaunchedEffect(Unit) { E2eDriver.run(engine, this@Window, state, opt) }
            // Ring watching and the tray are skipped under E2E unless the run
            // is canary-live.
            if (!e2e || opt.containsKey("e2e-canary-live")) {
                // LaunchedEffect(Unit) starts once per window composition and is cancelled when
                // the window leaves.
                LaunchedEffect(Unit) { engine.clientCall.watchRings() }
                LaunchedEffect(Unit) { DesktopRingTray.follow(engine, window) }
            }
        }
    }
}

/** `--harness`: runs the harness against a fake server by default; `--live`
 *  runs it against the configured API with the pairing link from
 *  RENTAFEN_HANDOFF. Prints the report and returns 0 when it is ok, 1 when
 *  not, 2 when the link is missing. */
suspend fun runHarness(args: List<String>): Int {
    val report: kotlinx.serialization.json.JsonObject = if (args.contains("--live")) {
        // A missing link returns 2 from runHarness itself, so no harness runs.
        val link = System.getenv("RENTAFEN_HANDOFF") ?: run {
            System.err.println("RENTAFEN_HANDOFF is not set")
            return 2
        }
        RentafenHarness.runLive(
            apiBase = DesktopRentafenHost.apiBase(),
            pairingLink = link,
            revoke = !args.contains("--keep-session"),
        )
    } else {
        RentafenHarness.runFake()
    }
    println(report)
    // Only a JSON boolean true passes. A string "true" prints with quotes, and a missing key
    // prints "null", so both give 1.
    return if (report["ok"].toString() == "true") 0 else 1
}

/** Local fake Rentafen server; prints its base URL and optionally loads a
 *  snapshot file. */
fun fakeServer(port: Int, snapshotFile: String? = null) {
    val srv = FakeRentafenServer(port)
    println("fake rentafen api on ${srv.base}")
    // The desk API's stand-in runs beside it; desk sessions the fake grants are handed to it.
    val desk = FakeDeskServer().also { srv.desk = it }
    println("fake desk api on ${desk.base} (desk link ${desk.mint()})")
    snapshotFile?.let { println(srv.loadSnapshot(java.io.File(it).readText())) }
    System.out.flush()
    // Keep alive until the process is stopped.
    while (true) Thread.sleep(60_000)
}

/** `--desk`: the desk remote app in its own native window. An optional
 *  `dsk_l_` link is redeemed first; other options come as `--api=` and
 *  `--size=WxH`. */
fun runDesk(args: List<String>) {
    val dir = DesktopRentafenHost.home()
    Kit.install(DesktopRentafenHost(dir))
    // Only `--key=value` arguments count. A repeated key keeps its last value, and the value is
    // everything after the first '='.
    val opt = args.filter { it.startsWith("--") && '=' in it }
        .associate { it.removePrefix("--").substringBefore('=') to it.substringAfter('=') }
    val api = opt["api"] ?: DesktopRentafenHost.apiBase()
    // SupervisorJob keeps one failing child coroutine from cancelling the others.
    val engine = DeskEngine(
        api = OkHttpDeskApi(api),
        store = FileDeskStore(dir),
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
        now = System::currentTimeMillis,
        phone = DesktopDeskPhone(),
    )
    // On desktop the link is handed in as an argument.
    args.firstOrNull { "dsk_l_" in it }?.let { kotlinx.coroutines.runBlocking { engine.redeem(it) } }
    val sizeArg = opt["size"] ?: "1100x900"
    // Same parsing as the main window: "1100x900" gives w=1100 and h=900.
    val (w, h) = sizeArg.split("x").map { it.toInt() }
    application {
        val state = rememberWindowState(width = w.dp, height = h.dp)
        Window(onCloseRequest = ::exitApplication, state = state, title = "Rentafen desk") {
            RentafenDeskApp(engine)
        }
    }
}

/** `--desk-harness`: runs the desk harness against a fake desk server, or
 *  with `--live` against the pairing from RENTAFEN_DESK_LINK.
 *  RENTAFEN_DESK_NO_CALL=1 turns the call off, RENTAFEN_DESK_PHONE=desktop
 *  uses the desktop phone, and RENTAFEN_DESK_FORBIDDEN carries
 *  comma-separated leak strings the transcript must never contain. */
suspend fun runDeskHarness(args: List<String>): Int {
    // When the variable is unset, the list is empty. "a, ,b" gives ["a", "b"] because blanks are
    // dropped after trimming.
    val forbidden = System.getenv("RENTAFEN_DESK_FORBIDDEN")
        ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
        ?: emptyList()
    val report: kotlinx.serialization.json.JsonObject = if (args.contains("--live")) {
        val link = System.getenv("RENTAFEN_DESK_LINK") ?: run {
            System.err.println("RENTAFEN_DESK_LINK is not set")
            return 2
        }
        DeskHarness.run(
            apiBase = DesktopRentafenHost.apiBase(),
            deskLink = link,
            forbiddenLeaks = forbidden,
            call = System.getenv("RENTAFEN_DESK_NO_CALL") != "1",
            phone = if (System.getenv("RENTAFEN_DESK_PHONE") == "desktop") DesktopDeskPhone() else null,
        )
    } else {
        val srv = FakeDeskServer()
        try {
            // The fake run always adds three fixed leak strings to the caller's list.
            DeskHarness.run(
                apiBase = srv.base,
                deskLink = srv.mint(),
                forbiddenLeaks = forbidden + listOf("charlotte@example.com", "+447700900123", "Whitfield"),
                phone = if (System.getenv("RENTAFEN_DESK_PHONE") == "desktop") DesktopDeskPhone() else FakeDeskPhone(),
                server = srv,
            )
        } finally {
            // The fake server is closed even when the harness throws.
            srv.close()
        }
    }
    println(report)
    // As in runHarness: only a boolean true under "ok" gives 0; a quoted string or a missing key
    // gives 1.
    return if (report["ok"].toString() == "true") 0 else 1
}
