@file:JvmName("ProofRunKt")

package ai.rentafen.app.desktop

import ai.rentafen.app.AccountSheet
import ai.rentafen.app.AgentItem
import ai.rentafen.app.AppState
import ai.rentafen.app.BackLayer
import ai.rentafen.app.CallSlot
import ai.rentafen.app.ClientCallState
import ai.rentafen.app.DeskEngine
import ai.rentafen.app.DocOutcome
import ai.rentafen.app.DocStage
import ai.rentafen.app.FakeDeskPhone
import ai.rentafen.app.FakeDeskServer
import ai.rentafen.app.FakeRentafenServer
import ai.rentafen.app.LayoutProbe
import ai.rentafen.app.MemoryDeskStore
import ai.rentafen.app.MemorySessionStore
import ai.rentafen.app.OkHttpDeskApi
import ai.rentafen.app.OkHttpRentafenApi
import ai.rentafen.app.PdfSeam
import ai.rentafen.app.RentafenApp
import ai.rentafen.app.RentafenEngine
import ai.rentafen.app.ScanKind
import ai.rentafen.app.Tab
import ai.rentafen.app.TripPane
import ai.rentafen.app.closeTopLayer
import ai.rentafen.app.documentActionFor
import ai.rentafen.app.topLayer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import java.awt.Robot
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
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
    KitMotion.set(true)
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
      CoroutineScope(SupervisorJob() + Dispatchers.Default), { 1_794_474_000_000L }, pollMs = 60_000L)
    engine.attachDesk(desk)
    engine.setTheme(ThemeMode.NIGHT)
    val proofPlatform = ProofPlatform(ProofMic())
    // The camera path of the scan flow runs on the proof camera.
    val cam = ProofCamera()
    proofPlatform.proofCamera = cam

    // The window's effect lambda can't assign to a local val, so it writes the exit code into this
    // one-slot array. It is read after application returns: the harness verdict, or 1 when the
    // journey threw.
    val code = IntArray(1)
    application(exitProcessOnExit = false) {
      // The window is pinned at the origin with a fixed width by 844 dp size. Because it is
      // undecorated and not resizable, every shot has the same dimensions.
      val ws = rememberWindowState(position = WindowPosition(0.dp, 0.dp), width = width.dp, height = 844.dp)
      Window(onCloseRequest = ::exitApplication, state = ws, title = "Rentafen",
        undecorated = true, resizable = false) {
        RentafenApp(engine, proofPlatform)
        LaunchedEffect(Unit) {
          val win = this@Window
          // These local wrappers bind the harness, window and box maps, so each step only passes a
          // name (and a wait).
          val shot: suspend (String) -> Unit = { n -> shot(h, win, boxes, perFrame, n) }
          val shotFor: suspend (String, Long) -> Unit = { n, s -> shot(h, win, boxes, perFrame, n, s) }
          val grab: (String) -> Unit = { n -> tripSwitchProofGrab(h, win, boxes, perFrame, n) }
          val fail: (String) -> Unit = h::fail
          val moved = mutableListOf<String>()
          // n wheel notches over the middle of the window; positive scrolls down.
          val wheel: (Int) -> Unit = { n ->
            runCatching {
              val w = win.window; val o = w.locationOnScreen
              Robot().run { mouseMove(o.x + w.width / 2, o.y + w.height / 2); mouseWheel(n) }
            }
          }
          val splash = LoginSplashProof(engine, grab, mutableSetOf(), fail)
          try {
            // Sign-in: the handoff screen, the keyboard over it, a bad email.
            shot("01-handoff")
            // The splash and launch filmstrips are of the motion itself.
            KitMotion.set(false)
            splash.keyboard()
            engine.requestCode("not-an-email")
            shot("02-handoff-bad-email")
            // The first sign-in of the install, without a trip: the splash, then the welcome.
            engine.redeem(srv.mint(noTrip = true))
            splash.firstSignInFilmstrip("02s")
            shot("02g-no-trip-welcome")
            engine.send("Yes, start the enquiry for two on Friday 4 December")
            shot("02h-no-trip-enquiry")
            engine.signOut()
            // A second trip, so the switcher has two pills to switch between. Set after the no-trip
            // enquiry, which would otherwise take its stage.
            srv.setSecondTripStage("booked")
            // A second sign-in, with a trip: no splash, the first run, its replays, the launch.
            engine.redeem(srv.mint())
            shot("03-first-run")
            returningConversationProblem(engine.state.value, srv.fakeConversationId)?.let(fail)
            splash.tripVariant()
            engine.finishFirstRun()
            splash.launchFilmstrip()
            KitMotion.set(true)

            // Home: the trip with its photos.
            engine.selectTab(Tab.TRIPS)
            engine.selectPane(TripPane.DOCUMENTS)
            u10ProofFramesThemed(shot, engine, "18e-trip-photos")

            // Documents: an old session opens the agreement, the viewer, e-sign, a signed copy.
            oldSessionOpensDocument(engine, shotFor, fail)
            documentViewerProof(engine, srv, proofPlatform.pdf, shotFor, fail)
            esignProof(engine, srv, shotFor, fail)
            engine.openSignedCopy()
            engine.addSignedCopyFile(signedPageJpeg())
            shot("12s1-signed-copy-added")
            engine.sendSignedCopy()
            shot("12s2-signed-copy-sent")

            // Scan: a passport through the camera, then the scan opened from the traveller form.
            engine.selectTab(Tab.WALLET); engine.loadWallet()
            engine.openScan(ScanKind.PASSPORT, cam.access())
            shotFor("12t0a-scan-capture", 1100)
            cam.capture({ engine.scanCaptured(it) }, { engine.scanFailed(it) })
            shotFor("12t0b-scan-review", 1100)
            engine.scanUse()
            shotFor("12t0c-scan-used", 1100)
            engine.openTravellerForm(0)
            travellerFormScanOnTop(engine, cam, shotFor, fail)
            engine.closeTravellerForm()

            // Account: an email change asks for a step-up first.
            engine.selectTab(Tab.ACCOUNT)
            engine.openAccountSheet(AccountSheet.EMAIL)
            // An aged session is asked for a step-up before the change.
            srv.ageSessions()
            engine.requestEmailChange("alex.new@example.com")
            if (!engine.state.value.stepUpOpen) fail("the email change on an aged session asked for no step-up")
            emailChangeStepUp(engine, srv, shotFor)
            engine.closeStepUp(); engine.closeAccountSheet()

            // The agent: one turn.
            engine.selectTab(Tab.TRIPS)
            engine.openAgent()
            engine.send("When should I be at the airport?")
            shot("21-journey-agent-turn")
            engine.closeAgent()

            // The trip switch, there and back, then the photos again.
            val home = engine.state.value.homeTrip?.id
            val other = engine.state.value.trips.firstOrNull { it.id != home }?.id
            if (home == null || other == null) fail("no second trip to switch to: ${engine.state.value.trips.map { it.id }}")
            else tripSwitchProof(engine, other, home, h, win, boxes, perFrame)
            u10ProofFramesThemed(shot, engine, "18i-trip-photos")

            // Options: back on options, options mode, documents waiting for the choice.
            srv.setJourneyStage("options"); engine.refresh(); engine.loadOptions()
            engine.selectPane(TripPane.OPTIONS)
            shot("19i-journey-back-on-options")
            optionsModeProofFrames(engine, srv, shot)
            documentsWaitProofFrames(engine, srv, fail, shot)
            // The "XLS+" option: choose, request, decline.
            engine.loadOptions()
            val xlsId = engine.state.value.tripOptions?.options?.firstOrNull { "XLS+" in it.label }?.id
              ?: error("no XLS+ option: ${engine.state.value.tripOptions?.options?.map { it.label }}")
            chooseProofFrames(engine, srv, xlsId, wheel, shot, fail)
            // Changes to a booked trip.
            changeRequestProofFrames(engine, srv, shot)
            // Ask the operator, then the client call.
            srv.setJourneyStage("options")
            u10ProofFrames(engine, srv, xlsId, wheel, shot)

            // The checks over the frames.
            splash.check(perFrame)
            splash.checkLaunch(perFrame)
            tripPhotoChecks(perFrame, fail)
            checkTripSwitchFrames(perFrame, moved, h)
            chooseBoxes(perFrame, fail) { moved += it }
            changeBoxes(perFrame, fail) { moved += it }
            docsWaitBoxes(perFrame, fail) { moved += it }
            threadEndChecks(perFrame, fail)
            checkClientCallFrames(perFrame, clientCallFrameNames, moved, h)
            // Moved blocks are recorded for review, not failed.
            h.log("ProofRun(${width}dp): ${perFrame.size} frames; moved=${moved.size}" +
              moved.joinToString("") { "\n  $it" })
          } catch (e: Throwable) {
            h.fail("ProofRun FAILED: ${e.stackTraceToString()}")
          }
          code[0] = h.verdict()
          srv.close(); deskSrv.close()
          // This runs on both the success and failure paths, so application always returns and run
          // reaches its return.
          exitApplication()
        }
      }
    }
    return code[0]
  }
}

/**
 * Waits [settleMs], then until two reads of the probed boxes 150 ms apart agree (at most 40
 * tries), captures the window and records a copy of the boxes under [name].
 */
suspend fun shot(
  h: E2eHarness,
  scope: FrameWindowScope,
  boxes: LinkedHashMap<String, List<Int>>,
  perFrame: LinkedHashMap<String, Map<String, List<Int>>>,
  name: String,
  settleMs: Long = 1_100,
) {
  delay(settleMs)
  var tries = 0
  while (tries < 40) {
    val before = synchronized(boxes) { LinkedHashMap(boxes) }
    delay(150)
    val after = synchronized(boxes) { LinkedHashMap(boxes) }
    if (before == after) break
    tries++
  }
  h.capture(scope, name)
  synchronized(boxes) { perFrame[name] = LinkedHashMap(boxes) }
}

private val RHYTHM_EASED = listOf("status-clock", "operator-safety")

fun threadEndChecks(perFrame: Map<String, Map<String, List<Int>>>, fail: (String) -> Unit) {
  val d = "22d-journey-operator-answered"
  // The answered frame is checked in default, day and blue-light variants; a missing one is
  // reported and the others still run.
  for (n in listOf(d, "$d-day", "$d-blue-light")) {
    val f = perFrame[n]
    if (f == null) {
      fail("no frame $n")
      continue
    }
    val answer = f["thread-operator-answer"]
    val thread = f["messages-thread"]
    val dock = f["dock"]
    if (answer == null || thread == null) {
      fail("no operator answer or thread box in $n: answer=$answer thread=$thread")
      continue
    }
    // Index 1 is compared as a top edge and index 3 as a height, so the answer must be non-empty,
    // start below the thread's top and end above its bottom.
    if (answer[3] <= 0 || answer[1] <= thread[1] ||
      threadEndChecksBottom(answer) >= threadEndChecksBottom(thread)
    ) {
      fail("the operator answer is not wholly inside the thread (cut off or scrolled away) in $n: $answer vs thread $thread")
    }
    if (dock != null && threadEndChecksBottom(thread) > dock[1]) {
      fail("the thread runs under the dock in $n: $thread vs dock $dock")
    }
    // No visible rating row may sit under the operator's answer.
    f["turn-rating"]?.takeIf { it[3] > 0 }?.let {
      fail("an agent rating row sits under the operator's answer in $n: $it")
    }
  }
  // The hold notice row in 22f must be at full height and above the dock.
  val held = perFrame["22f-journey-ask-operator-held"] ?: return fail("no frame 22f-journey-ask-operator-held")
  // The notice's height in the answered frame is the full height expected in 22f.
  val notice = perFrame[d]?.get("message-notice")?.let { it[3] }
  val noticeBox = held["message-notice"]
  val dock = held["dock"]
  if (noticeBox == null || notice == null || noticeBox[3] < notice ||
    (dock != null && threadEndChecksBottom(noticeBox) > dock[1])
  ) {
    fail("the hold notice row is not on screen in 22f: $noticeBox (full height $notice) vs dock $dock")
  }
}

// The client-call journey frames, from the offer card to the hang-up and the call-back answer.
// Uses the helpers:
// private suspend fun clientCallProofFramesThemed(names: List<String>, shot: suspend (String) -> Unit, engine: RentafenEngine, name: String)
// private suspend fun clientCallProofFramesUntil(ok: () -> Boolean)
suspend fun clientCallProofFrames(
    engine: RentafenEngine, srv: FakeRentafenServer, wheel: (Int) -> Unit,
    shot: suspend (String) -> Unit,
): List<String> {
    // Frame names in the order they were shot; this list is returned.
    val names = mutableListOf<String>()
    val phone = FakeDeskPhone()
    engine.attachClientPhone(phone)
    srv.callFree = true
    // Clearing the server call state makes this run start with no call in progress. It is cleared
    // again before each later call.
    srv.callState = null
    // The answer is held so the call stays in Finding long enough for the 23b frame. Setting it
    // false at 23c lets the call go through.
    srv.callAnswerHeld = true
    engine.closeStepUp()
    engine.closeAccountSheet()
    engine.openAgent()
    engine.loadMessages()
    // 23a — the client asks to talk; the agent answers with a call offer card.
    engine.send("Could I speak to someone about the return? It might be easier to talk it through.")
    wheel(60)
    clientCallProofFramesThemed(names, shot, engine, "23a-journey-call-offer-card")
    // The card is read from the last agent item, so the reply to the send above must be last in
    // the thread. If no call_offer card is there, the run stops with an error.
    val card = (engine.state.value.agent.lastOrNull() as? AgentItem.Reply)
        ?.cards?.firstOrNull { it.kind == "call_offer" }?.data
        ?: error("no call_offer card in the thread")
    // 23b — Call now: the find screen, while the answer is held.
    engine.callCardTap("call_now", card)
    clientCallProofFramesUntil { engine.clientCall.state.value is ClientCallState.Finding }
    clientCallProofFramesThemed(names, shot, engine, "23b-journey-call-finding")
    // 23c — the answer comes through: in call.
    srv.callAnswerHeld = false
    clientCallProofFramesUntil { engine.clientCall.state.value is ClientCallState.InCall }
    clientCallProofFramesThemed(names, shot, engine, "23c-journey-call-in-call")
    // 23d — muted.
    engine.clientCall.setMute(true)
    shot("23d-journey-call-muted"); names += "23d-journey-call-muted"
    // Unmuting here keeps the muted state out of every later frame.
    engine.clientCall.setMute(false)
    // 23e — hang up: the ended line.
    engine.clientCall.hangUp()
    clientCallProofFramesUntil { engine.clientCall.state.value is ClientCallState.Ended }
    clientCallProofFramesThemed(names, shot, engine, "23e-journey-call-ended-line")
    engine.clientCall.dismiss()
    // 23f — nobody free: the sheet.
    srv.callFree = false
    srv.callState = null
    // Starting straight from the card's slots while nobody is free gives the 23f sheet without a
    // new offer.
    engine.clientCall.start(srv.tripId, CallSlot.list(card))
    clientCallProofFramesThemed(names, shot, engine, "23f-journey-call-nobody-free-sheet")
    engine.clientCall.dismiss()
    // 23g — the book-only offer.
    engine.send("Can we talk it through later today?")
    wheel(60)
    clientCallProofFramesThemed(names, shot, engine, "23g-journey-call-offer-book-only")
    val bookOnly = (engine.state.value.agent.lastOrNull() as? AgentItem.Reply)
        ?.cards?.firstOrNull { it.kind == "call_offer" }?.data
        ?: error("no busy call_offer card")
    // 23h — Book: the book sheet.
    engine.callCardTap("book", bookOnly)
    clientCallProofFramesThemed(names, shot, engine, "23h-journey-call-book-sheet")
    engine.clientCall.dismiss()
    // 23r — call-back: a ring comes in.
    srv.callFree = true
    srv.callState = null
    srv.ringRef = "CB12CD34"; srv.ringJoined = false
    srv.callAnswerHeld = true
    engine.clientCall.checkRing()
    clientCallProofFramesUntil { engine.clientCall.state.value is ClientCallState.Ringing }
    clientCallProofFramesThemed(names, shot, engine, "23r-journey-call-back-ringing")
    // 23s — answer the ring: the find screen.
    engine.clientCall.answerRing()
    clientCallProofFramesUntil { engine.clientCall.state.value is ClientCallState.Finding }
    shot("23s-journey-call-back-answered"); names += "23s-journey-call-back-answered"
    // Hang up and wait until the call has left the strip.
    srv.callAnswerHeld = false
    engine.clientCall.hangUp()
    // Waiting until the call is off the strip lets dismiss and closeAgent act on a finished call.
    clientCallProofFramesUntil { !engine.clientCall.state.value.onStrip }
    engine.clientCall.dismiss()
    srv.callState = null
    engine.closeAgent()
    return names
}

fun tripPhotoChecks(
    perFrame: Map<String, Map<String, List<Int>>>,
    fail: (String) -> Unit,
) {
    for (p in listOf("18e", "18i")) {
        for (suffix in listOf("", "-day", "-blue-light")) {
            val n = "$p-trip-photos$suffix"
            val v = perFrame[n]
            if (v == null) {
                fail("no frame $n")
                continue
            }
            val band = v["route-band"]
            val photo = v["route-band-photo"]
            if (band == null || photo == null) {
                fail("no route band photo in $n: band=$band photo=$photo")
                continue
            }
            if (photo != band) {
                fail("the route band photo is not the band's background in $n: $photo vs band $band")
            }
            // Trip pills that were laid out with a non-empty photo box.
            val pills = v.filterKeys { it.startsWith("trip-pill-photo-") }
                .filterValues { it[2] > 0 && it[3] > 0 }
            if (pills.size < 2) fail("fewer than two trip pills wear a photo in $n: ${pills.keys}")
            // Every pill must sit vertically inside the trip switcher row.
            val row = v["trip-switcher"]
            // Without a switcher row, pill placement goes unchecked.
            if (row != null) {
                pills.forEach { (k, b) ->
                    if (b[1] < row[1] || b[1] + b[3] > row[1] + row[3]) {
                        fail("$k is outside the trip row in $n: $b vs $row")
                    }
                }
            }
        }
    }
}

fun checkClientCallFrames(
    perFrame: Map<String, Map<String, List<Int>>>,
    callFrames: List<String>,
    moved: MutableList<String>,
    h: E2eHarness,
) {
    if (callFrames.isEmpty()) h.fail("the in-app call frames were never shot")
    // One dock, one bar, one sheet: those keys must not move between the frames
    // that carry them.
    for (tag in listOf("dock-slot", "bar", "sheet", "messages-thread", "message-notice",
        "call-strip", "call-sheet-card")) {
        val seen = perFrame.filterKeys { it in callFrames && tag in perFrame[it]!! }
            .mapValues { it.value[tag]!! }
        // Only frames that carry the tag are compared, so a tag missing from a frame never counts
        // as a move. More than one distinct box is recorded, not failed.
        if (seen.values.toSet().size > 1) {
            moved += "call $tag ${seen.entries.joinToString { "${it.key}=${it.value}" }}"
        }
    }
    // The strip sits where the dock sits: one slot, one bottom.
    val dockBox = perFrame["23a-journey-call-offer-card"]?.get("dock")
    for (n in listOf(
        "23b-journey-call-finding",
        "23c-journey-call-in-call",
        "23d-journey-call-muted",
    )) {
        val strip = perFrame[n]?.get("call-strip")
        if (strip == null) h.fail("the call strip was not laid out in $n")
        else if (strip != dockBox) h.fail("the call strip $strip is not the dock's box $dockBox in $n")
    }
    // Each call sheet frame must lay out the call sheet card.
    for (n in listOf(
        "23f-journey-call-nobody-free-sheet",
        "23h-journey-call-book-sheet",
    )) {
        if (perFrame[n]?.containsKey("call-sheet-card") != true)
            h.fail("the call sheet was not laid out in $n")
    }
    // A missing card counts as height 0. Width and height are kept so the log compares sizes and
    // ignores position.
    val offer = perFrame.filterKeys {
        it in callFrames &&
            (perFrame[it]!!["thread-call-offer-card"]?.get(3) ?: 0) > 0
    }.mapValues { it.value["thread-call-offer-card"]!!.subList(2, 4) }
    if (offer.isEmpty()) h.fail("the call offer card was never laid out")
    h.log(
        "in-app call: ${callFrames.size} frames, strip = dock $dockBox, offer card sizes " +
            "${offer.values.toSet()}",
    )
}

// The document viewer proof: the agreement is refused while still being checked, then opens
// with its pages, is saved, printed and closed. The older session check follows.
suspend fun documentViewerProof(
    engine: RentafenEngine,
    srv: FakeRentafenServer,
    pdf: PdfSeam,
    shot: suspend (String, Long) -> Unit,
    fail: (String) -> Unit
) {
    // A document that is still being checked is refused in place.
    srv.setDocumentPdfRefusal("being_checked")
    engine.openDocument("agreement")
    shot("12k1-document-being-checked", 1100)
    documentViewerProofThemes(engine, shot, "12k1-document-being-checked")
    if (engine.state.value.document?.stage != DocStage.REFUSED)
        fail("a refused agreement was not drawn in place: ${engine.state.value.document}")
    srv.setDocumentPdfRefusal(null)

    // Without the refusal the agreement opens with its pages.
    engine.openDocument("agreement")
    shot("12k2-document-agreement-open", 1800)
    documentViewerProofThemes(engine, shot, "12k2-document-agreement-open")
    if (engine.state.value.document?.stage != DocStage.READY || engine.state.value.document?.pages != 2)
        fail("the agreement did not open with its 2 pages: ${engine.state.value.document}")

    // Save and print from the viewer, then close it.
    val saved = documentViewerProofAct(engine, pdf, "save")
    shot("12k3-document-saved", 1100)
    if (saved?.code != "saved") fail("Save on the viewer did not save a copy: $saved")
    val printed = documentViewerProofAct(engine, pdf, "print")
    shot("12k4-document-print-prepared", 1100)
    documentViewerProofThemes(engine, shot, "12k4-document-print-prepared")
    if (printed?.code != "print_prepared" || !printed.ok)
        fail("Print on the viewer did not lay the pages through the print path: $printed")
    engine.closeDocument()
    shot("12k5-document-closed", 1100)
    if (engine.state.value.document != null) fail("the viewer stayed open after Close")
}

suspend fun oldSessionOpensDocument(
    engine: RentafenEngine,
    shot: suspend (String, Long) -> Unit,
    fail: (String) -> Unit
) {
    engine.openDocument("agreement")
    shot("12d-old-session-documents-open", 1400)
    if (stateValueStage(engine) != DocStage.READY) {
        fail("an old session did not open the agreement in the viewer: ${engine.state.value.document}")
    }
    engine.closeDocument()
}

private fun stateValueStage(engine: RentafenEngine): DocStage? =
    engine.state.value.document?.stage

suspend fun emailChangeStepUp(
    engine: RentafenEngine,
    srv: FakeRentafenServer,
    shot: suspend (String, Long) -> Unit,
) {
    // Returns with no frame when no step-up is open.
    if (!engine.state.value.stepUpOpen) return
    shot("13h2-account-email-step-up", 1100)
    // The !! throws if the server has no emailed code, so the step-up cannot pass silently.
    val code = srv.emailedStepUpCode()!!
    engine.verifyStepUp(code)
}

/**
 * "Not for me": open an option's detail from the list, decline it with a reason,
 * and confirm it drops to the bottom and greys out (no longer the pick). We start
 * from a clean decline state, then undo it.
 */
suspend fun declineProofFrames(
    engine: RentafenEngine,
    srv: FakeRentafenServer,
    xlsId: String,
    wheel: (Int) -> Unit,
    shot: suspend (String) -> Unit,
    fail: (String) -> Unit,
) {
    // Cleared before loadOptions so the reloaded list carries no earlier declines.
    srv.declinedOptions.clear() // start from a clean decline state

    // Reload the (now-clean) option set, before picking.
    engine.selectPane(TripPane.OPTIONS); engine.loadOptions()
    shot("20f-journey-not-for-me-before")

    // Open the XLS+ option's detail sheet, then Not for me from the sheet.
    engine.openOptionDetail(xlsId)
    shot("20f2-journey-option-detail-not-for-me")
    engine.openDecline(xlsId)
    declineProofFramesThemed(shot, engine, "20g-journey-not-for-me-sheet")
    engine.pickDeclineReason("Too expensive")
    declineProofFramesThemed(shot, engine, "20h-journey-not-for-me-reason")
    engine.confirmDecline()
    // The declined option greys out and moves last. Proved in the default palette AND under
    // Blue Light: the faded row must read as clearly declined in both.
    declineProofFramesThemed(shot, engine, "20i-journey-not-for-me-declined")
    // Scroll past the hero, to the option list, to prove the decline is shown.
    wheel(60)
    shot("20i2-journey-not-for-me-declined-list")
    engine.setTheme(ThemeMode.BLUE)
    shot("20i3-journey-not-for-me-declined-list-blue-light")
    // Frames after this point are taken under NIGHT, not Blue Light.
    engine.setTheme(ThemeMode.NIGHT)
    wheel(-80) // back to the top for the Undo

    // The declined option must be last, carry the chosen reason, and no longer be the pick.
    val after = engine.state.value.tripOptions?.options ?: emptyList()
    // lastOrNull makes an empty option list fail the check instead of throwing, and after.last()
    // is only reached once lastOrNull matched.
    val greyedLast = after.lastOrNull()?.id == xlsId && after.last().declined?.reason == "Too expensive" &&
        engine.state.value.tripOptions?.pick?.id != xlsId
    if (!greyedLast)
        fail("not for me: expected the XLS+ greyed last and not our pick, " +
            "saw ${after.map { "${it.id.takeLast(1)}:${it.declined?.reason}" }}")

    // Undo: the XLS+ is back first in the list.
    engine.undoDecline(xlsId)
    shot("20j-journey-not-for-me-undone")

    val topId = engine.state.value.tripOptions?.options?.firstOrNull()?.id
    if (topId != xlsId) fail("not for me: Undo did not put the XLS+ back first")
    // Exactly one decline + one undo reached the server.
    if (srv.declineCalls != 1 || srv.undoDeclineCalls != 1 || srv.declinedOptions.isNotEmpty())
        fail("not for me: expected one decline and one undo, saw ${srv.declineCalls}/${srv.undoDeclineCalls}")
}

fun chooseBoxes(
  perFrame: Map<String, Map<String, List<Int>>>,
  fail: (String) -> Unit,
  moved: (String) -> Unit,
) {
  // The choose sheet card must be laid out in every sheet frame, on the same box.
  val sheetFrames = listOf("20a-journey-choose-sheet",
    "20a2-journey-choose-sheet-day",
    "20a3-journey-choose-sheet-blue-light",
    "20b-journey-choose-refused")
  val sheetBoxes = sheetFrames.map { it to perFrame[it]?.get("choose-sheet-card") }
  if (sheetBoxes.any { it.second == null }) {
    fail("the choose sheet was never laid out: $sheetBoxes")
  } else if (sheetBoxes.map { it.second }.toSet().size > 1) {
    // Each box is read as [x, y, width, height]; the null check above keeps the `!!` from
    // throwing.
    moved("choose-sheet-card " + sheetBoxes.joinToString {
      "${it.first}@${it.second!![0]}x${it.second!![1]} size ${it.second!![2]}x${it.second!![3]}"
    })
  }
  declineBoxes(perFrame, fail, moved)
  optionsModeBoxes(perFrame, fail, moved)
  // The options lead must hold the same box in every choose frame.
  val liveBoxes = listOf("19i-journey-back-on-options",
    "20c-journey-choose-before",
    "20d-journey-choose-checking",
    "20d2-journey-choose-checking-day",
    "20d3-journey-choose-checking-blue-light",
    "20e-journey-choose-undone"
  ).map { it to perFrame[it]?.get("options-lead") }
  if (liveBoxes.any { it.second == null }) {
    fail("the stage card was not laid out in every choose frame: $liveBoxes")
  } else if (liveBoxes.map { it.second }.toSet().size > 1) {
    moved("stage-card around Choose " + liveBoxes.joinToString {
      "${it.first}@${it.second!![0]}x${it.second!![1]} size ${it.second!![2]}x${it.second!![3]}"
    })
  }
}

// Scanning from the open traveller form puts the scan screen on top; Back must leave the form open.
suspend fun travellerFormScanOnTop(engine: RentafenEngine, cam: ProofCamera, shot: suspend (String, Long) -> Unit, fail: (String) -> Unit) {
  engine.scanFromForm(cam.access())
  shot("12t0d-traveller-form-scan-on-top", 1100)
  // Checked before closing, while the scan screen should still be on top.
  if (topLayer(engine.state.value) != BackLayer.SCAN) {
    fail("the scan screen opened from the traveller form is not the top layer: ${topLayer(engine.state.value)}")
  }
  engine.closeTopLayer()
  shot("12t0e-traveller-form-after-scan-back", 1100)
  if (engine.state.value.scan != null || engine.state.value.travellerForm == null) {
    fail("Back from the scan screen did not leave the traveller form open")
  }
}

// The returning customer must resume the latest conversation when there is no home trip and no trips.
fun returningConversationProblem(st: AppState, latest: String?): String? {
  // When a home trip or any trip exists, no conversation should be resumed, so `want` is null.
  val want = if (st.homeTrip == null && st.trips.isEmpty()) latest else null
  return if (st.conversationId != want) {
    "the returning customer did not resume the right conversation: ${st.conversationId} " + "(want $want)"
  } else null
}

fun checkTripSwitchFrames(perFrame: Map<String, Map<String, List<Int>>>, moved: MutableList<String>, h: E2eHarness) {
  val frames = perFrame.keys.filter { "-trip-switch-" in it }
  // Two mid-switch grabs per switch across two switches give the expected four frames.
  if (frames.size < 4) h.fail("only ${frames.size} mid trip-switch frames")
  for (f in frames) {
    // For example "18j-trip-switch-120ms" is compared against "18j-trip-switched".
    val settled = f.substringBefore("-trip-switch-") + "-trip-switched"
    val later = perFrame[settled] ?: run { h.fail("no settled frame for $f"); continue }
    val now = perFrame[f]!!
    for (t in listOf("trip-switcher", "pane-body", "dock", "bar", "trip-header")) {
      // A block missing from either frame is skipped here rather than reported as moved.
      if (t in now && t in later && now[t] != later[t]) moved += "$t mid trip switch $f=${now[t]} vs settled ${later[t]}"
    }
  }
  for (screen in listOf("18j", "18k")) {
    // A missing settled frame is skipped; the loop above already fails for it when mid frames
    // exist.
    val d = perFrame["$screen-trip-switched"] ?: continue
    for (t in listOf("route-band", "turn-line", "pane-body", "pane-doc-rows"))
      if (d[t] == null) h.fail("the settled trip switch $screen has no $t")
  }
  h.log("trip switch: ${frames.size} mid-switch frames, fixed blocks held: ${frames.joinToString()}")
}

// Switches to `to` and then to `back`, grabbing the boxes 120 ms and 370 ms into each switch
// and once more after it has settled.
suspend fun tripSwitchProof(engine: RentafenEngine, to: String, back: String, h: E2eHarness, window: FrameWindowScope, boxes: Map<String, List<Int>>, perFrame: MutableMap<String, Map<String, List<Int>>>) {
  // Let the screen settle before the first switch.
  delay(900)
  // The tags must match the names checkTripSwitchFrames looks for: "18j" is the switch to `to`,
  // "18k" the switch back.
  for ((target, tag) in listOf(to to "18j", back to "18k")) {
    engine.selectTrip(target)
    delay(120)
    tripSwitchProofGrab(h, window, boxes, perFrame, "$tag-trip-switch-120ms")
    delay(250)
    tripSwitchProofGrab(h, window, boxes, perFrame, "$tag-trip-switch-370ms")
    // The settled grab lands about 1400 ms after selectTrip (120 + 250 + 1030), well past the 370
    // ms grab.
    delay(1030)
    tripSwitchProofGrab(h, window, boxes, perFrame, "$tag-trip-switched")
  }
}

/**
 * The compare-request journey: the table before a request, the request sheet
 * and Not yet, a confirmed request carried home, the table with the request
 * in place, a second request held, and the request withdrawn again. Each step
 * is shot in Night, Day and Blue Light where the journey asks for it, and
 * every broken rule is reported through [fail].
 */
suspend fun requestProofFrames(
    engine: RentafenEngine,
    srv: FakeRentafenServer,
    xlsId: String,
    wheel: (Int) -> Unit,
    shot: suspend (String) -> Unit,
    fail: (String) -> Unit,
) {
    // Set before refresh so the table opens with three columns, which leaves another column to try
    // for the second pick further down.
    srv.optionCount = 3
    engine.refresh()
    engine.openCompare()
    shot("20k-journey-compare-before-request")
    // Scroll to the end of the table.
    wheel(12)
    shot("20k4-journey-compare-table-end")
    // Scroll back before the theme sweep below.
    wheel(-40)
    engine.setTheme(ThemeMode.DAY)
    shot("20k2-journey-compare-before-request-day")
    engine.setTheme(ThemeMode.BLUE)
    shot("20k3-journey-compare-before-request-blue-light")
    // Back to Night for the request journey.
    engine.setTheme(ThemeMode.NIGHT)
    // The option ids of the compare table's columns.
    val cols = engine.state.value.compare?.columns?.map { it.optionId } ?: emptyList()
    if (xlsId !in cols) {
        fail("request proof: the compare table has no column for $xlsId: $cols")
        // Stop here, since every later step picks xlsId and would only add follow-on failures.
        return
    }
    // The request sheet opens over the table, so Not yet goes back to it.
    engine.chooseOption(xlsId)
    shot("20l-journey-compare-request-sheet")
    if (!engine.state.value.compareOpen) fail("the request sheet must open over the table (Not yet goes back to it)")
    // The request sheet in Day and Blue Light.
    engine.setTheme(ThemeMode.DAY)
    shot("20l2-journey-compare-request-sheet-day")
    engine.setTheme(ThemeMode.BLUE)
    shot("20l3-journey-compare-request-sheet-blue-light")
    // Back to Night before Not yet, so that frame matches the Night journey.
    engine.setTheme(ThemeMode.NIGHT)
    engine.closeChoose()
    shot("20l4-journey-compare-not-yet")
    if (!engine.state.value.compareOpen) fail("Not yet must leave the client on the table")
    engine.chooseOption(xlsId)
    engine.confirmChoice()
    // A confirmed request leaves Compare for the trip, on the Options pane.
    shot("20m-journey-home-requested")
    // One snapshot, so all three checks read the same state.
    val s = engine.state.value
    if (s.compareOpen) fail("a sent request must leave Compare for the trip")
    if (s.requestedId != xlsId) fail("the requested option is ${s.requestedId}, expected $xlsId")
    if (s.pane != TripPane.OPTIONS) fail("after a request the Options pane is in view, saw ${s.pane}")
    engine.setTheme(ThemeMode.DAY)
    shot("20m2-journey-home-requested-day")
    engine.setTheme(ThemeMode.BLUE)
    shot("20m3-journey-home-requested-blue-light")
    engine.setTheme(ThemeMode.NIGHT)
    // Back to the table with the request in place.
    engine.openCompare()
    shot("20n-journey-compare-requested")
    // Scroll to the table's end again.
    wheel(12)
    shot("20n5-journey-compare-requested-table-end")
    // Scrolls back further than the twelve steps forward, so the themed shots below start from the
    // top of the table.
    wheel(-40)
    engine.setTheme(ThemeMode.DAY)
    shot("20n2-journey-compare-requested-day")
    engine.setTheme(ThemeMode.BLUE)
    shot("20n3-journey-compare-requested-blue-light")
    engine.setTheme(ThemeMode.NIGHT)
    // A second pick while a request stands must neither open a sheet nor
    // reach the server.
    val before = srv.selectCalls
    // Taken before the attempt, so any server call it makes shows up in the count.
    val other = cols.firstOrNull { it != xlsId }
    // With only one column there is no second pick, and the checks below pass without testing
    // anything.
    if (other != null) engine.chooseOption(other)
    if (engine.state.value.choose != null) fail("a second request opened a sheet")
    if (srv.selectCalls != before) fail("a second request reached app_select_option")
    // The requested option must survive the attempt.
    if (engine.state.value.requestedId != xlsId) {
        fail("a second request moved the client's pick to ${engine.state.value.requestedId}")
    }
    shot("20n4-journey-compare-second-request-held")
    // Compare is closed first, so the withdrawal happens from the trip and its frame shows home.
    engine.closeCompare()
    // Withdrawing the request must clear it on both the client and the server.
    engine.undoChoice()
    shot("20o-journey-home-request-withdrawn")
    if (engine.state.value.requestedId != null || srv.chosenState != null) {
        fail(
            "Change aircraft inside the window must clear the request " +
                "(requested=${engine.state.value.requestedId}, server=${srv.chosenState})"
        )
    }
}

// Fails when a change-flow box is laid out in fewer than two frames, and reports it as moved when its box differs between frames.
fun changeBoxes(perFrame: Map<String, Map<String, List<Int>>>, fail: (String) -> Unit, moved: (String) -> Unit) {
    val frames = perFrame.keys.filter { it.startsWith("22") && it.contains("-journey-change-") }
    listOf(
        "stage-card" to { _: String -> true }, "change-sheet-card" to { _: String -> true },
        "change-body" to { _: String -> true }, "change-steps" to { _: String -> true }
    ).forEach { (tag, pick) ->
        val seen = frames.filter(pick).mapNotNull { n -> perFrame[n]?.get(tag)?.let { n to it } }.toMap()
        // Lists compare by value, so identical boxes collapse into one set entry.
        val distinct = seen.values.toSet()
        // fail does not return, so moved may still fire for this tag.
        if (seen.size < 2) fail("change proof: $tag was laid out in ${seen.size} frame(s): ${seen.keys}")
        if (distinct.size > 1) moved("change $tag " + seen.entries.joinToString { "${it.key} ${it.value}" })
    }
}

/**
 * Captures a proof frame for each journey-change state, from no request through sent, with the
 * operator, answered and agreed, applied, refused and kept.
 */
suspend fun changeRequestProofFrames(engine: RentafenEngine, srv: FakeRentafenServer, shot: suspend (String) -> Unit) {
    // No change status, so the first frame has no request to show.
    srv.setChangeStatus(null)
    srv.setJourneyStage("booked")
    engine.selectPane(TripPane.DOCUMENTS); engine.refresh()
    shot("22a-journey-change-no-request")

    // The request sheet, empty, and filled in on the time it is for.
    engine.openEditTrip()
    changeRequestProofFramesThemed(shot, engine, "22b-journey-change-edit-sheet-request-button")
    engine.openChangeSheet(); engine.setChangeValue("11:00")
    changeRequestProofFramesThemed(shot, engine, "22c-journey-change-sheet-time")
    // The other two change kinds.
    engine.setChangeKind("passengers"); shot("22c2-journey-change-sheet-passengers")
    engine.setChangeKind("other"); shot("22c3-journey-change-sheet-something-else")
    // A time value that cannot be used is refused.
    engine.setChangeKind("time"); engine.setChangeValue("half ten"); engine.sendChangeRequest()
    shot("22c4-journey-change-sheet-refused-value")
    engine.setChangeValue("11:00"); engine.sendChangeRequest()
    changeRequestProofFramesThemed(shot, engine, "22d-journey-change-sent")

    // The operator has taken it on.
    srv.setChangeStatus("with_operator"); engine.loadChange()
    changeRequestProofFramesThemed(shot, engine, "22e-journey-change-with-operator")

    // An answer in hand: the yes, the yes at a higher price, and agreeing to it.
    srv.setChangeStatus("answered"); srv.setChangeCan(true); srv.setChangeDiff(0.0); engine.loadChange()
    changeRequestProofFramesThemed(shot, engine, "22f-journey-change-answered-yes")
    // Only the price difference changes here; the answered status and the yes from the line above
    // still hold.
    srv.setChangeDiff(1250.0); engine.loadChange()
    shot("22f2-journey-change-answered-yes-price-up")
    engine.changeAction("agree")
    changeRequestProofFramesThemed(shot, engine, "22g-journey-change-agreed")

    // The agreed change once it has been applied.
    srv.setChangeApplied(true); engine.loadChange(); shot("22g2-journey-change-applied")

    // The no, and a yes answered with keep.
    srv.setChangeStatus("answered"); srv.setChangeCan(false); srv.setChangeApplied(false); engine.loadChange()
    changeRequestProofFramesThemed(shot, engine, "22h-journey-change-answered-no")
    // Sets status, yes and a zero difference again after the refusal, so that keep answers a plain
    // yes.
    srv.setChangeStatus("answered"); srv.setChangeCan(true); srv.setChangeDiff(0.0); engine.loadChange()
    engine.changeAction("keep")
    shot("22i-journey-change-kept")
    // Clears the request afterwards, so whatever runs next starts from the same no-request state
    // this function assumes at its start.
    srv.setChangeStatus(null); engine.loadChange()
}

private suspend fun clientCallProofFramesThemed(
    names: MutableList<String>,
    shot: suspend (String) -> Unit,
    engine: RentafenEngine,
    name: String,
) {
    // Names are recorded before the shots, in the order they are taken.
    names += listOf(name, "$name-day", "$name-blue-light")
    shot(name)
    engine.setTheme(ThemeMode.DAY)
    shot("$name-day")
    engine.setTheme(ThemeMode.BLUE)
    shot("$name-blue-light")
    // Leaves the engine on NIGHT for whatever follows.
    engine.setTheme(ThemeMode.NIGHT)
}

// Polls `ok` every 100ms, giving up after 60 waits.
private suspend fun clientCallProofFramesUntil(ok: () -> Boolean) {
    var i = 0
    // Returns after about 6s even if ok is still false; the caller gets no signal.
    while (!ok() && i < 60) {
        delay(100)
        i++
    }
}

private suspend fun u10ProofFramesThemed(
    shot: suspend (String) -> Unit,
    engine: RentafenEngine,
    name: String,
) {
    shot(name)
    engine.setTheme(ThemeMode.DAY)
    shot("$name-day")
    engine.setTheme(ThemeMode.BLUE)
    shot("$name-blue-light")
    engine.setTheme(ThemeMode.NIGHT)
}

/**
 * Box of `tag` with the heights of the eased boxes above it taken off its top.
 * A box that reaches the bottom of the content loses its height entry.
 */
fun rhythmFree(frame: Map<String, List<Int>>, tag: String): List<Int>? {
    if (tag in RHYTHM_EASED) return null
    val b = frame[tag] ?: return null
    val clearEasing = RHYTHM_EASED
        .mapNotNull { e -> frame[e]?.takeIf { it[3] > 0 && b[3] > 0 && b[1] >= it[1] + it[3] } }
        .sumOf { it[3] }
    // Without a content box nothing reaches the bottom, so the height is always kept.
    val contentBottom = frame["content"]?.let { it[1] + it[3] } ?: Int.MAX_VALUE
    val easing = b[3] > 0 && b[1] + b[3] >= contentBottom
    return if (easing) {
        listOf(
            b[0],
            b[1] - clearEasing,
            b[2],
        )
    } else {
        listOf(
            b[0],
            b[1] - clearEasing,
            b[2],
            b[3],
        )
    }
}

private fun threadEndChecksBottom(b: List<Int>): Int = b[1] + b[3]

private suspend fun documentViewerProofThemes(
    engine: RentafenEngine,
    shot: suspend (name: String, dwellMs: Long) -> Unit,
    name: String,
) {
    engine.setTheme(ThemeMode.DAY)
    shot("$name-day", 1400)
    engine.setTheme(ThemeMode.BLUE)
    shot("$name-blue-light", 1400)
    engine.setTheme(ThemeMode.NIGHT)
}

/**
 * One document action, awaited until the document's outcome changes;
 * yields null if no new outcome arrives within the timeout.
 */
private suspend fun documentViewerProofAct(
    engine: RentafenEngine,
    pdf: PdfSeam,
    action: String,
): DocOutcome? {
    // Read before the action so that an outcome it produces counts as new.
    val before = engine.state.value.document?.lastOutcome
    documentActionFor(engine, pdf, action)
    return withTimeoutOrNull(20_000) {
        // Compares by identity, so a new outcome equal to the old one still ends the wait; polled
        // every 50ms.
        while (engine.state.value.document?.lastOutcome === before) delay(50)
        engine.state.value.document?.lastOutcome
    }
}

// ── themed screenshot sequences ──────────────────────────────────────────────
// Each captures the frame under the current theme, then re-captures it in day and blue-light,
// and leaves the engine in night.
private suspend fun declineProofFramesThemed(shot: suspend (String) -> Unit, engine: RentafenEngine, n: String) {
    shot(n)
    engine.setTheme(ThemeMode.DAY); shot("$n-day")
    engine.setTheme(ThemeMode.BLUE); shot("$n-blue-light")
    // Because this sequence ends in night, the next sequence's bare shot is also taken in night
    // unless the theme changes in between.
    engine.setTheme(ThemeMode.NIGHT)
}

private suspend fun changeRequestProofFramesThemed(shot: suspend (String) -> Unit, engine: RentafenEngine, n: String) {
    shot(n)
    engine.setTheme(ThemeMode.DAY); shot("$n-day")
    engine.setTheme(ThemeMode.BLUE); shot("$n-blue-light")
    engine.setTheme(ThemeMode.NIGHT)
}

private suspend fun optionsModeProofFramesThemed(shot: suspend (String) -> Unit, engine: RentafenEngine, n: String) {
    shot(n)
    engine.setTheme(ThemeMode.DAY); shot("$n-day")
    engine.setTheme(ThemeMode.BLUE); shot("$n-blue-light")
    engine.setTheme(ThemeMode.NIGHT)
}

// Captures the frame and records a copy of the current boxes under the frame's name.
private fun tripSwitchProofGrab(
    harness: E2eHarness,
    window: FrameWindowScope,
    change3Snapshots: Map<String, List<Int>>,
    change3Last: MutableMap<String, Map<String, List<Int>>>,
    name: String,
) {
    // The snapshot is taken after the capture returns, and it is stored under the same name as the
    // image.
    harness.capture(window, name)
    // Copying under the map's own lock keeps the copy whole against writers that lock the same
    // map. LinkedHashMap keeps the entry order, but the inner lists are shared with the live map,
    // not copied.
    synchronized(change3Snapshots) {
        change3Last[name] = LinkedHashMap(change3Snapshots)
    }
}

// Frame names collected from the client-call proof run.
val clientCallFrameNames: MutableList<String> = ArrayList<String>()

/**
 * Drives one scripted ask-the-operator journey and captures a named frame at each stage; callers
 * must pass an option id that openOptionDetail accepts.
 */
suspend fun u10ProofFrames(engine: RentafenEngine, srv: FakeRentafenServer, xlsId: String, wheel: (Int) -> Unit, shot: suspend (String) -> Unit) {
    // Start from a clean operator state.
    srv.operatorQuestions.clear()
    srv.operatorHold = false
    engine.selectPane(TripPane.OPTIONS)
    engine.refresh()
    engine.openOptionDetail(xlsId)
    u10ProofFramesThemed(shot, engine, "22a-journey-option-detail-no-operator-line")
    engine.startAskOperator(xlsId)
    u10ProofFramesThemed(shot, engine, "22b-journey-ask-operator-armed")
    engine.send("How many seats does it have?")
    wheel(60)
    u10ProofFramesThemed(shot, engine, "22b2-journey-ask-about-answered-by-rentafen")
    wheel(-80)
    engine.send("Is there room for two golf bags and a pushchair?")
    wheel(60)
    u10ProofFramesThemed(shot, engine, "22c-journey-operator-question-asked")
    wheel(-80)
    // The answer only shows after refresh and reloading the agent messages.
    srv.operatorAnswers("Yes, the hold takes up to six standard bags and a folded pushchair.")
    engine.refresh()
    engine.openAgent()
    engine.loadMessages()
    wheel(60)
    u10ProofFramesThemed(shot, engine, "22d-journey-operator-answered")
    wheel(-80)
    engine.closeAgent()
    engine.selectPane(TripPane.OPTIONS)
    engine.openOptionDetail(xlsId)
    u10ProofFramesThemed(shot, engine, "22e-journey-option-detail-after-answer")
    engine.closeOptionDetail()
    // The operator is put on hold for the next question.
    srv.operatorHold = true
    engine.refresh()
    engine.openOptionDetail(xlsId)
    engine.startAskOperator(xlsId)
    engine.send("Can our dog come in the cabin?")
    wheel(60)
    shot("22f-journey-ask-operator-held")
    wheel(-80)
    engine.closeAgent()
    // Reset hold and questions so the client-call run starts clean.
    srv.operatorHold = false
    srv.operatorQuestions.clear()
    engine.refresh()
    engine.selectPane(TripPane.DOCUMENTS)
    // Appends without clearing, so repeated runs accumulate names.
    clientCallFrameNames.addAll(clientCallProofFrames(engine, srv, wheel, shot))
    engine.refresh()
    engine.selectPane(TripPane.DOCUMENTS)
}

fun declineBoxes(perFrame: Map<String, Map<String, List<Int>>>, fail: (String) -> Unit, moved: (String) -> Unit) {
    // The not for me sheet must be laid out in every one of these frames and
    // land on the same box every time.
    val sheets = listOf(
        "20g-journey-not-for-me-sheet",
        "20g-journey-not-for-me-sheet-day",
        "20g-journey-not-for-me-sheet-blue-light",
        "20h-journey-not-for-me-reason",
    ).map { id -> id to perFrame[id]?.get("decline-sheet-card") }
    when {
        // This is checked first because when stops at the first match, so a missing frame is
        // reported only through fail and never also as moved.
        sheets.any { it.second == null } ->
            fail("the not for me sheet was never laid out: $sheets")
        // Lists compare by content, so frames with equal boxes collapse into one set entry, and a
        // second entry means the box moved.
        sheets.map { it.second }.toSet().size > 1 ->
            moved("decline-sheet-card ${sheets.joinToString { "${it.first}=${it.second}" }}")
    }
    // The option list opens with the same lead box in each of these frames.
    val panes = listOf(
        "20f-journey-not-for-me-before",
        "20i-journey-not-for-me-declined",
        "20j-journey-not-for-me-undone",
    ).map { id -> id to perFrame[id]?.get("options-lead") }
    when {
        panes.any { it.second == null } ->
            fail("the options lead box was not laid out in every not-for-me frame: $panes")
        panes.map { it.second }.toSet().size > 1 ->
            moved("options-lead ${panes.joinToString { "${it.first}=${it.second}" }}")
    }
}

// The choose-sheet proof: walks the engine through choosing, refusing, checking and undoing an
// option, takes a screenshot at each step, then hands over to the request and decline proofs.
suspend fun chooseProofFrames(
    engine: RentafenEngine,
    srv: FakeRentafenServer,
    xlsId: String,
    wheel: (Int) -> Unit,
    shot: suspend (String) -> Unit,
    fail: (String) -> Unit,
) {
    // Open the sheet for the offered option and frame it in each theme.
    engine.selectPane(TripPane.OPTIONS)
    engine.chooseOption(xlsId)
    shot("20a-journey-choose-sheet")
    engine.setTheme(ThemeMode.DAY)
    shot("20a2-journey-choose-sheet-day")
    engine.setTheme(ThemeMode.BLUE)
    shot("20a3-journey-choose-sheet-blue-light")
    // Restore the night theme before moving on, so every later frame is taken in night mode like
    // the first one.
    engine.setTheme(ThemeMode.NIGHT)
    engine.closeChoose()
    // The refused press: the server answers the choice with a refusal reason.
    srv.chooseRefusal = "Your trip is being handled by the team directly, so choosing here is paused. They will be in touch."
    engine.chooseOption(xlsId)
    shot("20b-journey-choose-refused")
    engine.closeChoose()
    // Clear the refusal so the next choice goes through; otherwise the commit check below would
    // fail.
    srv.chooseRefusal = null
    // Start from the documents pane, then choose, confirm and undo the same option.
    engine.selectPane(TripPane.DOCUMENTS)
    shot("20c-journey-choose-before")
    engine.selectPane(TripPane.OPTIONS)
    engine.chooseOption(xlsId)
    engine.confirmChoice()
    shot("20d-journey-choose-checking")
    engine.setTheme(ThemeMode.DAY)
    shot("20d2-journey-choose-checking-day")
    engine.setTheme(ThemeMode.BLUE)
    shot("20d3-journey-choose-checking-blue-light")
    engine.setTheme(ThemeMode.NIGHT)
    engine.undoChoice()
    shot("20e-journey-choose-undone")
    // Across this whole proof, exactly one commit and one undo are expected, and the undo must
    // leave no chosen state.
    if (srv.selectCalls != 1 || srv.undoCalls != 1 || srv.chosenState != null) {
        val f = "choose proof: expected one commit and one undo, saw select=" + srv.selectCalls + " undo=" + srv.undoCalls + " state=" + srv.chosenState
        fail(f)
    }
    // Hand over to the request proof, then the decline proof.
    requestProofFrames(engine, srv, xlsId, wheel, shot, fail)
    declineProofFrames(engine, srv, xlsId, wheel, { shot(it) }, { fail(it) })
}

// Option-mode proof steps: drive the engine through the options journey, then check the drawn boxes.
suspend fun optionsModeProofFrames(engine: RentafenEngine, srv: FakeRentafenServer, shot: suspend (String) -> Unit) {
    srv.setJourneyStage("options"); srv.setOptionCount(3)
    engine.refresh()
    engine.loadOptions()
    optionsModeProofFramesThemed(shot, engine, "19o-journey-options-mode")
    for (answer in arrayOf("checking", "confirmed", "price_changed", "not_available", "conditions_changed")) {
        srv.setJourneyStage("chosen"); srv.setOperatorAnswer(answer)
        engine.refresh(); engine.loadOptions()
        // Underscores become hyphens in frame names, e.g. "price_changed" gives
        // "19p-journey-options-answer-price-changed".
        optionsModeProofFramesThemed(shot, engine, "19p-journey-options-answer-${answer.replace('_', '-')}")
    }
    // Puts the fake server back to the shortlist stage with "checking" and three options, so
    // nothing after this inherits the last answer.
    srv.setJourneyStage("options"); srv.setOperatorAnswer("checking"); srv.setOptionCount(3)
    engine.refresh(); engine.loadOptions()
}

// Checks the options-mode frames: every tag is laid out and is reported when it moves while its rhythm-free
// layout moves too, the shortlist frames draw the pick card and chips and no old block, and every answer
// frame draws the answer slot.
fun optionsModeBoxes(perFrame: Map<String, Map<String, List<Int>>>, fail: (String) -> Unit, moved: (String) -> Unit) {
    val modeFrames = perFrame.keys.filter { it.startsWith("19o-") || it.startsWith("19p-") }
    // Eighteen is six captures (one shortlist, five answers) times three themes.
    if (modeFrames.size < 18) fail("options mode: expected 18 frames (shortlist + 5 answers, three themes), saw ${modeFrames.size}")
    for (tag in listOf("options-header", "options-next", "options-sub", "options-lead")) {
        val drawn = modeFrames.map { it to perFrame[it]?.get(tag) }
        val free = modeFrames.map { perFrame[it]?.let { rhythmFree(it, tag) } }
        // A tag missing from any frame fails and skips the move check for that tag.
        if (drawn.any { it.second == null }) { fail("options mode: $tag not laid out in ${drawn.filter { it.second == null }.map { it.first }}"); continue }
        // A move is reported only when the drawn boxes differ and the rhythm-free layout differs
        // too.
        if (drawn.map { it.second }.toSet().size > 1 && free.toSet().size > 1)
            // Prints each box's second and third values as "AxB".
            moved("options mode $tag ${drawn.joinToString { (n, b) -> "$n=${b?.drop(1)?.first()}x${b?.drop(1)?.get(1)}" }}")
    }
    for (f in modeFrames.filter { it.startsWith("19o-") }) {
        if (perFrame[f]?.containsKey("options-pick-card") != true) fail("options mode: our pick card not drawn in $f")
        if (perFrame[f]?.containsKey("options-chips") != true) fail("options mode: the chips over the dock not drawn in $f")
        // None of the older blocks may still be drawn: route band, turn line, panes or stage card.
        perFrame[f]?.keys?.let { keys ->
            val stale = setOf("route-band", "turn-line", "panes", "stage-card")
            if (keys.any { it in stale }) fail("options mode: an old block is still drawn in $f: ${keys.filter { it in stale }}")
        }
    }
    for (f in modeFrames.filter { it.startsWith("19p-") }) {
        // Every answer frame draws the answer slot.
        if (perFrame[f]?.containsKey("options-answer") != true) fail("options mode: the answer slot not drawn in $f")
    }
}
