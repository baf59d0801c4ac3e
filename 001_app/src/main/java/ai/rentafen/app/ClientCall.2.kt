/*
 * Formats elapsed call time as a minutes:seconds clock and declares fixed call constants.
 */
package ai.rentafen.app

const val CLIENT_CALL_VERIFY = "EXAMPLECO-APP-CLIENT-CALL-P2-2026-11-17"
const val CLIENT_RING_VERIFY = "EXAMPLECO-APP-CLIENT-CALL-P3-2026-11-19"

const val CLIENT_RING_WINDOW_S = 30L

/** Formats elapsed call time as m:ss. */
fun callClock(elapsedMs: Long): String {
    val sec = (elapsedMs / 1000).coerceAtLeast(0)
    val mm = sec / 60; val ss = sec % 60
    // Negative input clamps to 0:00; 125000 ms gives 125 s, so "2:05" once seconds are padded.
    return "$mm:${ss.toString().padStart(2, '0')}"
}
