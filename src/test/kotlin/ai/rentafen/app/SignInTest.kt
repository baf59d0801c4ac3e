/*
 * Covers sign-in by emailed code and by pairing link, session restore at launch, and the first-run
 * flow. Most tests use AppUnderTest, which pairs an engine with a fake server. Codes and links
 * come from that server (emailedCode, mint, a /__fake route) instead of real email. The restore
 * test builds engines straight from desktopEngine on one shared directory, so a later launch reads
 * what an earlier one stored. Each engine call returns the new state, and the tests check both
 * that returned state and engine.state afterwards.
 */
package ai.rentafen.app

import ai.rentafen.app.desktop.DesktopRentafenHost
import ai.rentafen.app.desktop.desktopEngine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.seq1.kit.ui.Kit
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** A1 sign in, A2 first run. */
class SignInTest {
    /**
     * Any syntactically valid address works, since the fake server mints codes for whatever email
     * is asked.
     */
    private val email = "traveller@example.com"

    @Test
    fun `A1 sign in with an emailed code`() = runBlocking {
        AppUnderTest().use { app ->
            val st = app.engine.requestCode(email)
            assertEquals(CodeStage.SENT, st.codeStage)
            assertEquals(email, st.codeNotice)
            // The code as a user of the fake reads it (the fake sends no email).
            app.engine.verifyCode(app.fake("/__fake/email-code?email=$email"))
            val s = app.engine.state.value
            // The sign-in error is passed as the assertion message, so a refused code shows its
            // reason on failure.
            assertEquals(Phase.FIRST_RUN, s.phase, s.signInError)
            assertTrue(s.signedInByCode && s.homeTrip != null)
        }
    }

    @Test
    fun `A1 a bad email, a wrong code and a spent code are refused with their messages`() = runBlocking {
        AppUnderTest().use { app ->
            assertEquals("Enter the email address you booked with.", app.engine.requestCode("not-an-email").signInError)
            app.engine.requestCode(email)
            // The fake server keeps the code it minted for this address; `!!` fails the test if
            // none was sent.
            val right = app.srv.emailedCode(email)!!
            // The wrong code is chosen so it can never equal the real one: if the real code
            // happened to be 123456, 654321 is used instead.
            val wrong = if (right == "123456") "654321" else "123456"
            assertEquals("That code is not right. Check the latest email and try again.", app.engine.verifyCode(wrong).signInError)
            repeat(3) { app.engine.verifyCode(wrong) }
            assertEquals("Too many wrong tries on that code. Ask for a new one.", app.engine.verifyCode(wrong).signInError)
            // The fifth wrong try spent the code: even the right one has run out now.
            assertEquals("That code has run out. Ask for a new one.", app.engine.verifyCode(right).signInError)
            // A refused code leaves the engine signed out.
            assertEquals(Phase.SIGNED_OUT, app.engine.state.value.phase)
        }
    }

    @Test
    fun `A1 a pairing link signs in once, a used or foreign link is refused`() = runBlocking {
        AppUnderTest().use { app ->
            val link = app.srv.mint()
            // The web form of the link (…/app/open?t=…) carries the same token.
            assertEquals(Phase.FIRST_RUN, app.engine.redeem("https://rentafen.example/app/open?t=" + link.substringAfter("t=")).phase)
            // Signing out first means the same link is tried again while signed out, so it must be
            // refused as used.
            app.engine.signOut()
            assertEquals("This link has been used or has expired. Use the sign-in link in your booking email.",
                app.engine.redeem(link).signInError)
            assertEquals("That is not a Rentafen sign-in link. Use the link in your booking email.",
                app.engine.redeem("https://example.com/nothing").signInError)
            assertEquals(Phase.SIGNED_OUT, app.engine.state.value.phase)
        }
    }

    @Test
    fun `A1 the session is restored at launch and its end is told`() = runBlocking {
        // The test builds engines directly instead of through AppUnderTest, because three engines
        // must share one home directory and one server.
        FakeRentafenServer().use { srv ->
            val dir = Files.createTempDirectory("rentafen-signin").toFile()
            Kit.install(DesktopRentafenHost(dir))
            // The first engine stores the session in `dir` when it redeems the link.
            val first = desktopEngine(dir, srv.base)
            first.redeem(srv.mint())
            // The next launch reads the stored session: the launch screen, then home with the trip.
            val next = desktopEngine(dir, srv.base)
            // A fresh engine on the same directory starts in RESTORING before the stored session
            // has been checked.
            assertEquals(Phase.RESTORING, next.state.value.phase)
            // Waits up to 8 seconds for the restore to reach HOME, then checks that the trips came
            // with it.
            val home = withTimeout(8_000) { next.state.first { it.phase == Phase.HOME } }
            assertTrue(home.trips.isNotEmpty())
            // The session ends on the server (signed out elsewhere): the next read says so.
            first.signOut()
            // The second engine still holds the session that `first` ended on the server, so a
            // refresh is told the session has ended.
            val ended = next.refresh()
            assertEquals(SESSION_ENDED, ended.signInError)
            assertEquals(Phase.SIGNED_OUT, ended.phase)
            // A third launch starts signed out, so the ended session was cleared from storage.
            assertEquals(Phase.SIGNED_OUT, desktopEngine(dir, srv.base).state.value.phase)
        }
    }

    @Test
    fun `A2 first run shows the splash once, the checklist, then home`() = runBlocking {
        // Prefs on disk keep the splash-seen mark across the sign-out below.
        val prefs = DesktopRentafenHost(Files.createTempDirectory("rentafen-first").toFile()).prefs("rentafen")
        AppUnderTest(prefs = prefs).use { app ->
            val st = app.engine.redeem(app.srv.mint())
            assertEquals(Phase.FIRST_RUN, st.phase)
            assertTrue(st.splash)
            // The first-run checklist holds exactly these three keys, no more.
            assertEquals(setOf("documents_in_wallet", "add_missing_passports", "allow_flight_updates"), st.checklist.keys)
            app.engine.finishSplash()
            app.engine.finishFirstRun()
            assertEquals(Phase.HOME, app.engine.state.value.phase)
            // Finishing first run lands on the trip-documents screen.
            assertEquals("trip_documents", app.engine.state.value.screen)
            app.engine.signOut()
            // The splash is once per device.
            assertTrue(!app.engine.redeem(app.srv.mint()).splash)
        }
    }
}
