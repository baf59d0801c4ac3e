/*
 * Bundles a fresh fake server, its own coroutine scope and an engine with a real clock. Tests open
 * it with use, so close always runs. signedIn redeems a minted pairing link and finishes the first
 * run. until waits on the engine's state flow.
 */
package ai.rentafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import net.seq1.kit.ui.KeyValueStore
import java.net.URL

/** The app's engine against a fresh fake server, built as the proof runs build it. */
class AppUnderTest(
    store: SessionStore = MemorySessionStore(),
    prefs: KeyValueStore? = null,
    val srv: FakeRentafenServer = FakeRentafenServer(),
) : AutoCloseable {
    /**
     * The SupervisorJob keeps one failing engine coroutine from cancelling the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * With prefs left null, the engine gets no stored preferences.
     */
    val engine = RentafenEngine(OkHttpRentafenApi(srv.base), store, scope, "desktop", { System.currentTimeMillis() }, prefs)

    /** Flips one of the fake's /__fake/ switches. */
    fun fake(pathAndQuery: String): String = URL(srv.base + pathAndQuery).readText()

    /** The first state that satisfies [ok], waited for at most [ms]. */
    suspend fun until(ms: Long = 5_000, ok: (AppState) -> Boolean): AppState =
        withTimeout(ms) { engine.state.first(ok) }

    /** Signed in with a minted pairing link and past the first run. */
    suspend fun signedIn(noTrip: Boolean = false): AppUnderTest {
        engine.redeem(srv.mint(noTrip))
        engine.finishFirstRun()
        return this
    }

    /**
     * The scope is cancelled before the server closes, so engine coroutines stop before their
     * server goes away.
     */
    override fun close() { scope.cancel(); srv.close() }
}
