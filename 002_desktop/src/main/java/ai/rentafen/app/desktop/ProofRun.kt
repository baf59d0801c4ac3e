package ai.rentafen.app.desktop

import ai.rentafen.app.DeskEngine
import ai.rentafen.app.FakeDeskServer
import ai.rentafen.app.FakeRentafenServer
import ai.rentafen.app.LayoutProbe
import ai.rentafen.app.MemoryDeskStore
import ai.rentafen.app.MemorySessionStore
import ai.rentafen.app.OkHttpDeskApi
import ai.rentafen.app.OkHttpRentafenApi
import ai.rentafen.app.RentafenApp
import ai.rentafen.app.RentafenEngine
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import net.seq1.kit.desktop.E2eHarness
import net.seq1.kit.ui.Kit
import net.seq1.kit.ui.KitMotion
import net.seq1.kit.ui.ThemeMode

class ProofRun(private val out: File, private val width: Int = 390) {
  fun run(): Int {
    out.mkdirs()
    val h = E2eHarness(out)
    h.installCrashTrap()
    val boxes = LinkedHashMap<String, List<Int>>()
    val perFrame = LinkedHashMap<String, Map<String, List<Int>>>()
    // The probe callbacks lock on boxes, so they may run off the composition thread. LinkedHashMap
    // keeps boxes in first-insertion order.
    LayoutProbe.sink = { t, b -> synchronized(boxes) { boxes[t] = b } }
    LayoutProbe.gone = { t -> synchronized(boxes) { boxes.remove(t) } }

    val srv = FakeRentafenServer()
    // Kit files live in a scratch dir.
    val dir = Files.createTempDirectory("rentafen-proof").toFile()
    Kit.install(DesktopRentafenHost(dir))
    // Motion is switched off before any UI is composed.
    KitMotion.set(false)
    // Both engines get constant clocks, so time-dependent output is the same on every run. The
    // engine and the desk use different fixed values.
    val engine = RentafenEngine(
      OkHttpRentafenApi(srv.base), MemorySessionStore(),
      CoroutineScope(SupervisorJob() + Dispatchers.Default), "desktop",
      { 1_794_355_200_000L })
    // A local fake desk server, linked to the fake server.
    val deskSrv = FakeDeskServer()
    // The desk server is linked to the main fake server before either engine is built or attached.
    srv.desk = deskSrv
    val desk = DeskEngine(
      OkHttpDeskApi(deskSrv.base),
      MemoryDeskStore(),
      CoroutineScope(SupervisorJob() + Dispatchers.Default), { 1_794_474_000_000L }, intervalMs = 60_000L)
    engine.attachDesk(desk)
    engine.setTheme(ThemeMode.NIGHT)
    val proofPlatform = ProofPlatform(ProofMic())

    // The window's effect lambda can't assign to a local val, so it writes the exit code into this
    // one-slot array. It is read after application returns, and stays 0 unless the catch below
    // runs.
    val code = IntArray(1)
    application {
      // The window is pinned at the origin with a fixed width by 844 dp size. Because it is
      // undecorated and not resizable, every shot has the same dimensions.
      val ws = rememberWindowState(position = WindowPosition(0.dp, 0.dp), width = width.dp, height = 844.dp)
      Window(onCloseRequest = ::exitApplication, state = ws, title = "Rentafen",
        undecorated = true, resizable = false) {
        RentafenApp(engine, proofPlatform)
        LaunchedEffect(Unit) {
          // These local wrappers bind the harness, window, box map and fake servers, so each step
          // only passes a name and a wait.
          suspend fun shot(n: String, s: Long) = ai.rentafen.app.desktop.shot(h, this@Window, boxes, perFrame, n, s)
          suspend fun settle(t: Pair<String, Long?>?, m: Long? = null) = ai.rentafen.app.desktop.settle(srv, deskSrv, t, m)
          try {
            engine.throttleFactor = 1000
            settle("messages" to null, 1000)
            shot("00-chat", 500); shot("01-drawer", 500)
            settle("desk" to null, 700); shot("02-desk-drawer", 300)
            engine.drawerOpen = false
            settle("messages" to null, 500)
            engine.setComposer("")
            shot("03-composer-base", 400)
            settle("composer_media" to null, 700); shot("03b-composer-media", 300)
            settle("composer_gif" to null, 500); shot("03c-composer-gif", 300)
            settle("gif_grid" to null, 500); shot("03d-composer-gif-grid", 300)
            settle("gif_grid_denied" to null, 300); shot("03e-gif-grid-denied", 300)
            settle("gif_grid_unknown" to null, 300); shot("03f-gif-grid-unknown", 300)
            settle("gif_grid" to null, 300)
            engine.toggleComposerMedia()
            engine.setComposer("")
            settle("messages" to null, 500)
            settle("desk_item" to null, 500); settle(null, 700); shot("04-item", 300)
            engine.openDrawer()
            settle("desk_list" to null, 500); shot("05-desk-list", 300)
            engine.drawerOpen = false
            settle("drop_report" to null, 500); settle(null, 700); shot("06-drop-quiet", 300)
            settle("drop_notify" to null, 500); shot("07-drop-notify", 300)
            settle("file_open" to null, 500); settle(null, 700); shot("07b-file-view", 300)
            settle("messages" to null, 500); shot("08-messages", 300)
            shot("00c-file", 300)
            engine.drafts["desktop"] = "draft survives"
            engine.openCapture("photo")
            shot("01b-capture", 300)
            // The capture file and status are reset before the signed-out banner is shown. This
            // keeps the earlier photo capture out of that shot.
            engine.capture.file = null; engine.capture.status = "Choose a photo, PDF, text file or note below."
            statusPush("Signed in elsewhere — this device is signed out.", true)
            shot("00b-logout", 300)
            engine.openCapture("photo")
            engine.capture.file = FileAttachment(name = "invoice.pdf",
              mime = "application/pdf", base64 = "JVBERi0xLjQK")
            settle("extras" to null, 500); shot("16c-check", 300)
            settle("uploaded" to null, 500); shot("17b-caption", 300)
            settle("check" to 3000, 1100); shot("17c-check-synced", 300)
            engine.openCapture("text")
            engine.capture.existing = "## Kismet\n\nOpening line."
            engine.capture.input = "Close."
            shot("02-write", 300)
            engine.capture.append = true
            shot("02b-write-append", 300)
            engine.capture.append = false
            frame("defaults set")
            // The "roundtrip" frame is recorded only when vmCall reports success. The next call
            // with null clears the defaults for the empty-state shot.
            if (vmCall(Kit.defaults(), "roundtrip desktop-proof", 800))
              frame("defaults roundtrip desktop-proof")
            shot("16b-defaults", 400)
            vmCall(Kit.defaults(), null, 800)
            frame("defaults cleared")
            shot("16-defaults-empty", 400)
            engine.openCapture("type")
            // This input includes a run of blank lines and a letter followed by a combining mark.
            engine.capture.typeInput = "Line one.\n\n\nY̆\nLine two"
            shot("03-type", 300)
            engine.openCapture("text")
            engine.capture.title = "Scratch"
            engine.refresh()
            engine.capture.lines = wordCount("Written on desktop.\n\n\nSecond line.")
            shot("04-text", 300)
            shot("04b-text-live", 300)
            // The title and line count are cleared so later captures don't inherit them.
            engine.capture.title = ""
            engine.capture.lines = null
            settle("skills" to 1000)
            shot("09-skills", 300)
            settle("tools" to 1000)
            shot("10-tools", 300)
            engine.openCapture("photo")
            settle("candidate_gags" to 1000); shot("11-gags", 300)
            engine.deleteGagPack("p1")
            settle("lode" to 1000); shot("12-lode", 300)
            settle("learning_on" to 1000); shot("12b-lode-recorder", 300)
            settle("learning_overview" to 1000); shot("13-learn", 300)
            settle("process_summary" to 600)
            shot("14-process", 300)
            engine.refresh()
            settle("automation_list" to 1000)
            shot("15-automation", 300)
            engine.openAutomationDetail("a1"); settle(null, 1000); shot("15b-early-open", 500)
            settle("automation" to 1000); shot("15c-detail", 500)
            engine.refresh(); engine.openAutomationDetail("x")
            settle("automation_error" to 1000); shot("15c-error", 500)
            engine.refresh(); engine.openAutomationDetail("a1"); settle("automation" to 1000)
            settle("automation_run" to 1000); shot("15d-run", 500)
            engine.refresh(); engine.openAutomationDetail("a1"); settle("automation" to 1000)
            settle("automation_approve" to 1000); shot("15e-approve", 500)
            engine.refresh(); engine.openAutomationStatus("a1"); settle("automation_request" to 1000)
            shot("15f-status-friendly", 500)
            engine.refresh(); engine.openAutomationStatus("a1"); settle("automation" to 1000)
            settle("automation_status" to 1000); shot("15g-status-result", 500)
            engine.openAutomationSources("a1"); settle("discord_requests" to 1000)
            engine.refresh(); engine.openAutomationSources("a1")
            settle("discord_sources" to 1000); shot("15g-sources-dialog", 500)
            engine.closeAutomationDetail()
            engine.openAutomationCreate(); settle("blocks" to 1000)
            shot("15h-create", 500)
            engine.saveAutomationCreate()
            settle("automation" to 1000); settle("automation_create" to 1000)
            shot("15i-create-saved", 500)
            engine.openAutomationCreate(); settle("blocks" to 1000)
            engine.saveAutomationCreate()
            settle("automation" to 1000); settle("automation_create_invalid" to 1000)
            shot("15j-create-invalid", 500)
            engine.openAutomationEdit("a1"); settle("automation" to 1000)
            shot("15k-edit", 500)
            // The export is started here but not awaited until the end of the run. If the upload
            // or its check fails, that failure only shows up there, after every shot has been
            // taken.
            val exportTaken = engine.exportAutomation("a1"); settle("automation_zip" to 1000)
            shot("15l-exported", 400)
            engine.askDeleteAutomation("a1")
            shot("15m-delete-confirm", 400)
            engine.deleteAutomation("a1"); settle("discord_automations_410" to 1000); settle("automation" to 1000)
            shot("15n-deleted", 500)
            engine.cancelDeleteAutomation()
            engine.openAutomationCreate(); settle("blocks" to 1000)
            engine.dirtyAutomation("a1")
            // 1000 + 60_000 = 61_000 is larger than the 60_000 intervalMs given to DeskEngine.
            settle("automation" to 1000); settle("discord_slash_dead" to 1000 + 60_000L)
            shot("15o-deleted-elsewhere", 500)
            settle("automation_slash" to null, 7_500)
            frame("s1-slash")
            settle("starter_files" to null, 1_500)
            shot("15p-starter", 500)
            engine.closeAutomationDetail()
            engine.refresh()
            settle("learning_on" to null, 1_000); shot("18-badge-drawer", 400)
            engine.drawerOpen = false
            engine.openLinkGuard(
                "https://view.standard.notes/#/notes/9f2c81a0?mode=readonly".toUri())
            shot("18b-link-picker", 300)
            engine.cancelLinkGuard()
            engine.openCapture("type")
            settle(null, 500)
            engine.onEditorInput(Snapshot("- lone morning pledge\n", 0, 0, 21), 2000)
            settle(null, 1500)
            engine.editorSync.chipUntilMs = 1
            shot("02c-write-edit-synced", 400)
            engine.editorSync.chipUntilMs = 0
            // The export is awaited here; a failed Result throws into the catch.
            val upload = exportTaken.await().getOrThrow()
            check(upload.data, exportTaken.name).getOrThrow()
            // The total counts requests received by both fake servers. The actions figure comes
            // from the main server only.
            val totalReq = srv.bodies.size + deskSrv.bodies.size
            val report = "ProofRun(${width}dp): total $totalReq / actions ${srv.actionBodies.size}"
            System.err.println(report)
          } catch (e: Throwable) {
            System.err.println("ProofRun FAILED: ${e.stackTraceToString()}")
            code[0] = 1
          }
          // This runs on both the success and failure paths, so application always returns and run
          // reaches its return.
          exitApplication()
        }
      }
    }
    return code[0]
  }
}
