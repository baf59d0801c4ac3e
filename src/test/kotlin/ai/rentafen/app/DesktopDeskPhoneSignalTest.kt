/*
 * Drives one whole desk-line call. The phone signs in against FakeSignalServer, which rings after
 * 300 ms. The test then answers, sends a DTMF digit, hangs up and reads the media stats. Sign-in,
 * ringing and connecting happen asynchronously, so each step waits on phone.state before the next
 * call. The server keeps the token, the digits and a log of received messages for the checks, and
 * the finally block signs out and closes it whatever failed.
 */
package ai.rentafen.app

import ai.rentafen.signal.FakeSignalServer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The desk line (D3): DesktopDeskPhone over VertoClient against the signalling stand-in, with real WebRTC media. */
class DesktopDeskPhoneSignalTest {
    /**
     * Polls ok every 100 ms until it holds or ms has passed, then evaluates it once more so a
     * condition that turns true right at the deadline still passes; the default 15_000 ms allows
     * about 150 polls.
     */
    private fun waitFor(ms: Long = 15_000, ok: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!ok() && System.currentTimeMillis() < end) Thread.sleep(100)
        return ok()
    }

    @Test
    fun `D3 the desk line signs in, rings, answers, connects with DTMF 1 and hangs up`() {
        val srv = FakeSignalServer(ringAfterMs = 300).start()
        // Synthetic audio (a tone) stands in for the microphone on a machine without one.
        val phone = DesktopDeskPhone(synthetic = "", url = srv.url)
        try {
            phone.signIn("desk-login-token")
            assertTrue(waitFor { phone.state.value is PhoneState.Ringing }, "rang: ${phone.state.value}")
            assertEquals("desk-login-token", srv.token)
            phone.answer()
            assertTrue(waitFor { phone.state.value is PhoneState.InCall }, "in call: ${phone.state.value}")
            phone.dtmf("1")
            // InCall comes before connected turns true, so this wait is separate; the digit is
            // then expected at the server as exactly "1" within five seconds.
            assertTrue(waitFor { (phone.state.value as? PhoneState.InCall)?.connected == true })
            assertTrue(waitFor(5_000) { srv.digits.toString() == "1" })
            // Keeps the call up so audio runs for a while before hang-up, since the stats read
            // after Ended must show non-zero frames and bytes.
            Thread.sleep(1_500)
            phone.hangUp()
            assertTrue(waitFor { phone.state.value is PhoneState.Ended })
            // The server logs each message it receives, and hanging up must put an inbound bye in
            // that log within five seconds.
            assertTrue(waitFor(5_000) { "in:telnyx_rtc.bye" in srv.log })
            val stats = phone.audioStats()
            // Both ends talk (tones), so speech arrives and RTP flows both ways.
            assertTrue(stats.inboundSpeechFrames > 0 && stats.bytesReceived > 0 && stats.bytesSent > 0, "stats: $stats")
        } finally {
            // Runs even when an assertion failed, so the phone is signed out before the server is
            // closed.
            phone.signOut()
            srv.close()
        }
    }
}
