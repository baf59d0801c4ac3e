/*
 * Runs the desktop entry point as a separate java process for each command-line mode and checks
 * its exit code, combined output and written files. The rentafen helper builds the classpath from
 * target/, feeds stdin from a file and points the app home into a temporary directory. It also
 * kills a run that takes longer than 240 seconds. The call and flow tests start a
 * FakeRentafenServer and pass its base URL by environment or argument.
 */
package ai.rentafen.app.desktop

import ai.rentafen.app.FakeRentafenServer
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * M7–M10 as the README starts them: `java -cp target/classes:<classpath.txt> …MainKt ARGS`, each in
 * its own JVM, since these modes end the process. The window modes need a display (CI runs the build
 * under xvfb-run).
 */
class DesktopModesTest {
    /**
     * All runs in one test instance share this directory, including in.txt and out.txt, which each
     * run overwrites.
     */
    private val work = kotlin.io.path.createTempDirectory("rentafen-modes-test").toFile()

    /**
     * The process's exit code and its stdout and stderr merged into one string.
     */
    private class Run(val code: Int, val out: String)

    private fun rentafen(vararg args: String, env: Map<String, String> = emptyMap(), input: String = ""): Run {
        // Relative paths, so the tests must run from the module root after a build has written
        // target/classes and target/classpath.txt.
        val cp = "target/classes" + File.pathSeparator + File("target/classpath.txt").readText().trim()
        val java = File(System.getProperty("java.home"), "bin/java").path
        File(work, "in.txt").writeText(input)
        val p = ProcessBuilder(listOf(java, "-cp", cp, "ai.rentafen.app.desktop.MainKt") + args)
            .redirectErrorStream(true).redirectOutput(File(work, "out.txt")).redirectInput(File(work, "in.txt")).apply {
                // Set before putAll, so a caller's env can still override it.
                environment()["RENTAFEN_APP_HOME"] = File(work, "home").path
                environment().putAll(env)
            }.start()
        // A run still alive after 240 seconds is killed and the test fails with its arguments
        // named.
        if (!p.waitFor(240, TimeUnit.SECONDS)) { p.destroyForcibly(); error("rentafen ${args.toList()} did not end") }
        return Run(p.exitValue(), File(work, "out.txt").readText())
    }

    @Test
    fun `M9 the updater self-test prints its SEQ1-UPDATE line`() {
        val r = rentafen("--update-self-test")
        assertEquals(0, r.code, r.out)
        // Passes only if some output line starts with "SEQ1-UPDATE " and contains result=READY.
        assertTrue(r.out.lines().any { it.startsWith("SEQ1-UPDATE ") && "result=READY" in it }, r.out)
    }

    @Test
    fun `M8 the release smoke writes PASS`() {
        val dir = File(work, "smoke")
        val r = rentafen("--smoke=$dir")
        assertEquals(0, r.code, r.out)
        // Of the smoke log's lines, only the harness line and PASS are kept, and they must come in
        // that order.
        assertEquals(listOf("harness: ok", "PASS"), File(dir, "log.txt").readLines().filter { it == "PASS" || it.startsWith("harness") })
    }

    @Test
    fun `M7 the wide desk proof writes its frames and holds the desk blocks still`() {
        val dir = File(work, "proof")
        val r = rentafen("--wide-desk-proof", dir.path)
        assertEquals(0, r.code, r.out)
        // "moved=0" must appear in the output, and the named frame must exist and not be empty
        // (length() is 0 for a missing file).
        assertTrue("moved=0" in r.out && File(dir, "d3-card-night.png").length() > 0, r.out)
    }

    @Test
    fun `M6 a call from --mcp with no signalling server ends at once in the client's words, the server's call ended`() = FakeRentafenServer().use { srv ->
        srv.callFree = true
        // Binds port 0 to get a free port, then closes the socket so nothing listens there when
        // the client connects.
        val nothingListening = java.net.ServerSocket(0).use { it.localPort }
        // Three tool calls in order: sign in with a fresh link, send a message, then start a call
        // and wait for it. Their JSON-RPC ids are 0, 1 and 2.
        val calls = listOf("open_pair_link" to """{"link":"${srv.mint()}"}""", "send_message" to """{"text":"Can I speak to someone?"}""",
            "client_call" to """{"action":"call_now","wait":true}""")
        val r = rentafen("--mcp", env = mapOf("RENTAFEN_API" to srv.base, "RENTAFEN_DESK_SIGNAL" to "ws://127.0.0.1:$nothingListening"),
            input = calls.mapIndexed { i, (name, a) -> """{"jsonrpc":"2.0","id":$i,"method":"tools/call","params":{"name":"$name","arguments":$a}}""" }.joinToString("\n"))
        assertEquals(0, r.code, r.out)
        assertTrue("The call could not connect. Check your signal and try again." in r.out, r.out)
        // The failed connection also ends the call on the fake server.
        assertEquals("ended", srv.callState)
    }

    @Test
    fun `M10 a flow passes, and a failing expectation fails and is named`() = FakeRentafenServer().use { srv ->
        fun flow(name: String, vararg lines: String): Run {
            File(work, "$name.flow").writeText(lines.joinToString("\n"))
            File(work, "link.txt").writeText(srv.mint())
            return rentafen("--api=${srv.base}", "--e2e-flow=${File(work, "$name.flow")}",
                "--e2e-suite=${File(work, name)}", "--e2e-handoff-file=${File(work, "link.txt")}")
        }
        val good = flow("home", "signin", "dismiss-welcome", "wait 500", "capture home", "expect-shot home")
        assertEquals(0, good.code, good.out)
        assertTrue(File(work, "home/home.png").length() > 0, good.out)
        // The second line expects a shot that never exists, so the run exits with 1 and
        // crashes.txt names bad.flow:2.
        val bad = flow("bad", "signin", "expect-shot nothing-here")
        assertEquals(1, bad.code, bad.out)
        assertTrue("bad.flow:2" in File(work, "bad/crashes.txt").readText())
    }
}
