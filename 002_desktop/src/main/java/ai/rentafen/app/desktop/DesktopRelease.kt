package ai.rentafen.app.desktop

import ai.rentafen.app.FakeRentafenServer
import ai.rentafen.app.RentafenApp
import ai.rentafen.app.RentafenHarness

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import java.io.File

import javax.swing.SwingUtilities

import kotlin.system.exitProcess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import net.seq1.kit.desktop.AppImageUpdater
import net.seq1.kit.desktop.DesktopPaths
import net.seq1.kit.desktop.MacUpdater
import net.seq1.kit.desktop.MacUpdaterConfig
import net.seq1.kit.ui.Kit

import okhttp3.OkHttpClient

/** Desktop release wiring: update feeds, the in-app updater and the release smoke test. */
object DesktopRelease {
    /** Appcast feeds for the Linux and macOS builds. */
    const val FEED = "https://downloads.example/rentafen-app/desk/linux/appcast.xml"
    const val MAC_FEED = "https://downloads.example/rentafen-app/desk/mac/appcast.xml"

    /** Updater settings for the given appcast feed. */
    private fun updaterConfig(feed: String = FEED) = MacUpdaterConfig(
        feed,
        "977353",
        "uzPAFqFL3a3+k524tbSa3NmEDsksbilt7zl12zA5DRQ=",
        "Rentafen",
        "",
    )

    /** In-place updater for macOS, separate from the AppImage path. */
    private val macUpdater by lazy { MacUpdater(updaterConfig(MAC_FEED)) }

    /** App name and the environment variable that overrides the app home. */
    fun configurePaths() {
        DesktopPaths.configure("Rentafen", "RENTAFEN_APP_HOME")
    }

    /** Exit hook used when an update asks for a restart; System.exit is the fallback. */
    @Volatile var appExit: (() -> Unit)? = null

    /**
     * A missing os.name becomes empty and counts as not Linux.
     */
    private fun isLinux() = System.getProperty("os.name").orEmpty().lowercase().contains("linux")

    fun startUpdater() {
        val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO)
        if (DesktopPaths.isMac) {
            // Exit on the Swing thread once the update asks for a restart.
            runCatching {
                macUpdater.start(scope, okhttp3.OkHttpClient()) {
                    SwingUtilities.invokeLater {
                        // Reads the volatile hook once, so the null check and the call see the
                        // same value.
                        val exit = appExit
                        if (exit != null) exit() else exitProcess(0)
                    }
                }
            }
            return
        }
        if (!isLinux()) return // no other platform yet
        runCatching { AppImageUpdater(updaterConfig()).start(scope, okhttp3.OkHttpClient()) }
    }

    /** Runs the updater self-test, optionally applies a staged update, and returns 0 when ready. */
    fun updateSelfTest(apply: Boolean): Int = kotlinx.coroutines.runBlocking {
        if (DesktopPaths.isMac) {
            val r = macUpdater.selfTest(okhttp3.OkHttpClient())
            println("SEQ1-UPDATE version=977353 result=$r")
            // A staged update is applied only after a READY self-test; exit code 0 means READY.
            if (apply && r.startsWith("READY")) {
                macUpdater.applyStagedForTest()
                println("SEQ1-UPDATE applied")
            }
            return@runBlocking if (r.startsWith("READY")) 0 else 1
        }
        // Every non-mac OS takes the AppImage path here, unlike startUpdater, which stops on
        // non-Linux.
        val u = AppImageUpdater(updaterConfig())
        val r = u.selfTest(okhttp3.OkHttpClient())
        println("SEQ1-UPDATE version=977353 result=$r")
        if (apply && r.startsWith("READY")) { u.applyStagedForTest(); println("SEQ1-UPDATE applied") }
        if (r.startsWith("READY")) 0 else 1
    }

    /**
     * Release smoke test: runs the fake harness headless, then opens a real window against a fake
     * server, logs the time to the first frame and exits with 0 once the window has run.
     */
    fun smoke(out: File): Nothing {
        out.mkdirs()
        // Truncates the log left by an earlier run.
        val log = File(out, "log.txt").also { it.writeText("") }
        // Start of the JVM, so the first-frame time counts from process start.
        val jvmStart = ProcessHandle.current().info().startInstant().map { it.toEpochMilli() }.orElse(System.currentTimeMillis())
        fun say(s: String) { log.appendText("$s\n"); println(s) }

        say("rentafen desktop smoke, version 977353")
        val srv = FakeRentafenServer()

        // 1) The harness alone, headless.
        val code1 = kotlinx.coroutines.runBlocking { RentafenHarness.runFake() }
        // Comparing strings accepts either a Boolean true or the text "true".
        val transportOk = code1["ok"].toString() == "true"
        say("harness: ${if (transportOk) "ok" else "FAILED $code1"}")
        if (!transportOk) { srv.close(); kotlin.system.exitProcess(1) }

        // 2) A real window on an account redeemed against the fake server.
        val dir = DesktopRentafenHost.home()
        Kit.install(DesktopRentafenHost(dir))
        val engine = desktopEngine(dir, srv.base)
        kotlinx.coroutines.runBlocking { engine.redeem(srv.mint()) }
        // Stays 1 if the window is closed before PASS is logged.
        var code = 1
        // With exitProcessOnExit off, application() returns after exitApplication(), so the server
        // is closed and the exit code is read below.
        application(exitProcessOnExit = false) {
            Window(onCloseRequest = ::exitApplication, title = "Rentafen",
                state = androidx.compose.ui.window.rememberWindowState(width = 1100.dp, height = 800.dp)) {
                RentafenApp(engine, DesktopPlatform)
                LaunchedEffect(Unit) {
                    // Suspends until Compose has produced a frame, so the time below covers
                    // startup up to the first drawn frame.
                    withFrameNanos { }
                    val ms = System.currentTimeMillis() - jvmStart
                    say("first frame $ms ms (ms_since_jvm_start=$ms)")
                    kotlinx.coroutines.delay(4_000)
                    // The file append runs on the IO dispatcher, off the UI thread.
                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { say("PASS") }
                    code = 0
                    exitApplication()
                }
            }
        }
        srv.close()
        kotlin.system.exitProcess(code)
    }
}
