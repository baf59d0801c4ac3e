/*
 * Checks the wallet and account features end to end through AppUnderTest and the fake server. Each
 * test signs in, calls an engine action, and checks the AppState it returns or the engine's
 * current state, along with what the fake recorded. until is used where state arrives
 * asynchronously after a tab change. The appearance tests build prefs over temp folders, so a
 * theme can be read back by a second engine or kept apart on purpose.
 */
package ai.rentafen.app

import ai.rentafen.app.desktop.DesktopRentafenHost
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.seq1.kit.ui.ThemeMode
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** A18 wallet, A19 account. */
class AccountTest {
    @Test
    fun `A18 the wallet tab lists the trip's documents and passport`() = runBlocking {
        AppUnderTest().use { app ->
            app.signedIn().engine.selectTab(Tab.WALLET)
            // Selecting the tab starts the wallet load in the background, so the test waits for it
            // to appear.
            val st = app.until { it.wallet != null }
            assertEquals("wallet", st.screen)
            assertTrue(st.wallet!!.docs.isNotEmpty())
            assertEquals(app.srv.passportOnFile, st.wallet!!.passportOnFile)
        }
    }

    @Test
    fun `A19 name, phone and email are changed, the email with its code`() = runBlocking {
        AppUnderTest().use { app ->
            app.signedIn().engine.selectTab(Tab.ACCOUNT)
            assertEquals("Alex", app.until { it.profile != null }.profile?.firstName)
            // The tab's own profile load may still be in flight; let a load finish before saving.
            app.engine.loadProfile()
            // A blank first name is refused with false, and the notice says why.
            assertFalse(app.engine.saveName(" ", "Lee"))
            assertEquals("Enter your first and last name.", app.engine.state.value.accountNotice)
            assertTrue(app.engine.saveName("Ann", "Lee") && app.engine.savePhone("+44 7700 900123"))
            app.engine.state.value.profile!!.let { assertEquals(listOf("Ann", "Lee", "+44 7700 900123"), listOf(it.firstName, it.lastName, it.phone)) }
            // requestEmailChange returns the new state, whose notice names the address the code
            // went to.
            assertEquals("Code sent to ann@example.com.", app.engine.requestEmailChange("ann@example.com").accountNotice)
            // The fake hands back the code it emailed.
            val code = app.fake("/__fake/email-code?email=ann@example.com")
            // Picks a code that is sure to differ from the real one, whatever the real one is.
            val wrong = if (code == "123456") "654321" else "123456"
            assertEquals("That code is not right. Check the latest email and try again.", app.engine.verifyEmailChange(wrong).accountNotice)
            // Only the real code changes the profile's email.
            assertEquals("ann@example.com", app.engine.verifyEmailChange(code).profile?.email)
        }
    }

    @Test
    fun `A19 a preference is saved, a bad one refused with its reason`() = runBlocking {
        AppUnderTest().use { app ->
            app.signedIn()
            // true means the server accepted the preference and the profile now holds it.
            assertTrue(app.engine.savePreferences(mapOf("preferred_contact_channel" to "phone")))
            assertEquals("phone", app.engine.state.value.profile?.preferences?.get("preferred_contact_channel"))
            // The refusal returns false and leaves the server's reason as the notice, with
            // accountError set.
            assertFalse(app.engine.savePreferences(mapOf("preferred_contact_channel" to "fax")))
            val st = app.engine.state.value
            assertTrue(st.accountError)
            assertEquals("contact channel must be email, chat or phone", st.accountNotice)
        }
    }

    @Test
    fun `A19 the appearance is kept for the next launch`() = runBlocking {
        // Both app instances read prefs from this one folder, which stands in for a restart on the
        // same machine.
        val dir = Files.createTempDirectory("rentafen-theme").toFile()
        AppUnderTest(prefs = DesktopRentafenHost(dir).prefs("rentafen")).use { app ->
            app.signedIn().engine.setTheme(ThemeMode.BLUE)
            assertEquals(ThemeMode.BLUE, app.engine.state.value.theme)
            // DAY is set after BLUE, so the next launch must read the latest value, not the first
            // one.
            app.engine.setTheme(ThemeMode.DAY)
        }
        // This fresh engine never signs in, so its theme can only come from the stored prefs.
        AppUnderTest(prefs = DesktopRentafenHost(dir).prefs("rentafen")).use { app ->
            assertEquals(ThemeMode.DAY, app.engine.state.value.theme)
        }
    }

    @Test
    fun `A19 the appearance follows the account to another device`() = runBlocking<Unit> {
        // Each call makes a new folder, so the two engines share no local prefs and only the
        // server can carry the theme across.
        fun prefs() = DesktopRentafenHost(Files.createTempDirectory("rentafen-device").toFile()).prefs("rentafen")
        AppUnderTest(prefs = prefs()).use { app ->
            app.signedIn().engine.setTheme(ThemeMode.BLUE)
            // Polls every 20 ms, for up to 5 s, until the fake has stored the theme's wire value
            // in the profile.
            withTimeout(5_000) { while (app.srv.profilePrefs["appearance"] != ThemeMode.BLUE.wire) delay(20) }
            val other = RentafenEngine(OkHttpRentafenApi(app.srv.base), MemorySessionStore(), app.scope, "desktop", { 0L }, prefs())
            // Before sign-in the second device has no theme at all.
            assertEquals(null, other.state.value.theme)
            other.redeem(app.srv.mint())
            // After it signs in to the same account, the theme arrives from the server.
            withTimeout(5_000) { other.state.first { it.theme == ThemeMode.BLUE } }
        }
    }

    @Test
    fun `A19 delete account asks a stale session for a code, then signs out`() = runBlocking {
        AppUnderTest().use { app ->
            app.signedIn()
            // Ageing the sessions makes the next sensitive action ask for a step-up code.
            app.srv.ageSessions()
            assertTrue(app.engine.deleteAccount().stepUpOpen)
            // Nothing is deleted while the step-up is still open.
            assertEquals(0, app.srv.accountDeletes)
            // The right code sends the deletion that was waiting on it.
            app.engine.verifyStepUp(assertNotNull(app.srv.emailedStepUpCode()))
            assertEquals(Phase.SIGNED_OUT, app.engine.state.value.phase)
            assertEquals(1, app.srv.accountDeletes)
        }
        // A fresh app with a fresh session, which is not aged, so the delete goes straight
        // through.
        AppUnderTest().use { app ->
            app.signedIn()
            val st = app.engine.deleteAccount()
            assertEquals(Phase.SIGNED_OUT, st.phase)
            // The sign-out after a delete carries the deletion notice in signInError.
            assertEquals(ACCOUNT_DELETED_NOTICE, st.signInError)
            assertEquals(1, app.srv.accountDeletes)
        }
    }

    @Test
    fun `A19 sign out ends the session and keeps the appearance`() = runBlocking {
        AppUnderTest().use { app ->
            app.signedIn().engine.setTheme(ThemeMode.NIGHT)
            // signOut clears the trips and the agent conversation but keeps the theme set just
            // before.
            val st = app.engine.signOut()
            assertEquals(Phase.SIGNED_OUT, st.phase)
            assertTrue(st.trips.isEmpty() && st.agent.isEmpty())
            assertEquals(ThemeMode.NIGHT, st.theme)
            // A refresh while signed out changes nothing.
            assertEquals(st, app.engine.refresh())
        }
    }
}
