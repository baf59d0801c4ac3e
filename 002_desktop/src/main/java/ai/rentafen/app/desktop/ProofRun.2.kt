/*
 * Checks element boxes recorded per screenshot frame, each a list of Ints where index 1 is read as
 * a top edge and index 3 as a height. For the three answered-frame variants, the operator answer
 * must lie inside the message thread, the thread must end above the dock, and no visible rating
 * row may remain. The held frame's notice row must then reach full height above the dock. Each
 * failure goes to fail, and checking continues where it can.
 */
package ai.rentafen.app.desktop

private val clientCallFrameNames: MutableList<String> = ArrayList()

private val RHYTHM_EASED = listOf("status-clock", "operator-safety")

fun threadEndChecks(perFrame: Map<String, Map<String, List<Int>>>, fail: (String) -> Unit) {
  val d = "22d-journey-operator-answered"
  // Covers the base name plus its day and blue-light variants.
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
    // The answer needs positive height and a top strictly below the thread's top, so equal tops
    // (say 100 and 100) fail.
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
  // Full height is the notice height in the base answered frame, so a missing base frame or notice
  // also fails.
  val notice = perFrame[d]?.get("message-notice")?.let { it[3] }
  val noticeBox = held["message-notice"]
  val dock = held["dock"]
  if (noticeBox == null || notice == null || noticeBox[3] < notice ||
    (dock != null && threadEndChecksBottom(noticeBox) > dock[1])
  ) {
    fail("the hold notice row is not on screen in 22f: $noticeBox (full height $notice) vs dock $dock")
  }
}
