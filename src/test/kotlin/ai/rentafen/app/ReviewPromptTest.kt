/*
 * Tests when ReviewPrompt asks a store for a review. One test drives the engine from the options
 * stage through choosing an option, then waits for the recording store to see a request. The other
 * builds a ReviewPrompt by hand with prefs for its ledger, a clock lambda and a lambda giving the
 * stores JSON, and steps that clock itself. A request goes out only through the prompt's hook.
 * Each test builds fresh prefs, so no ledger carries over between prompts.
 */
package ai.rentafen.app

import ai.rentafen.store.RecordingStoreReview
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import net.seq1.kit.desktop.FilePrefs

/** A22 store review prompt when due (ReviewPrompt / ReviewRules, the store stand-in, the fake's app-stores list). */
class ReviewPromptTest {
    /**
     * Each call makes a new temporary directory, so every prompt starts with an empty ledger.
     */
    private fun prefs() = FilePrefs("review-test", Files.createTempDirectory("rentafen-review").toFile())

    @Test
    fun `A22 choosing an option asks the live store for a review once`() {
        val store = RecordingStoreReview("flathub")
        withFlows({ journeyStage = "options" }, prefs()) { engine, _ ->
            engine.storeReview = store
            val id = engine.state.value.homeOptions!!.options.first().id
            engine.chooseOption(id)
            engine.confirmChoice()
            // The request reaches the store some time after confirmChoice returns, so the test
            // polls every 50 ms and gives up after 8 seconds.
            withTimeout(8_000) { while (store.requests.isEmpty()) delay(50) }
            val ledger = engine.reviewPrompt.ledger()
            assertEquals(1, ledger.asks)
            assertEquals(ReviewMoment.OPTION_CHOSEN, ledger.lastAskMoment)
            assertEquals("https://stores.example/flathub/rentafen", engine.storeReviewUrl())
        }
    }

    @Test
    fun `A22 asks wait 90 days between them, stop after three, and never go to a store that is not live`() = runBlocking {
        // The prompt reads the clock through the `{ now }` lambda, so adding to `now` moves the
        // prompt's time without any waiting.
        var now = 1_000_000_000_000L
        // Only "flathub" is listed, and it is marked live; the second prompt below uses a store
        // that is not in this map.
        val stores = JsonObject(mapOf("flathub" to JsonObject(mapOf("live" to JsonPrimitive(true)))))
        val prompt = ReviewPrompt(prefs(), { now }) { stores }
        val store = RecordingStoreReview("flathub")
        // No hook yet: the moment is kept, nothing is asked.
        assertFalse(prompt.moment(ReviewMoment.PASSPORT_ADDED))
        // From here on a due moment reaches the recording store.
        prompt.hook = store
        // A moment name the prompt does not know is refused even with a hook set.
        assertFalse(prompt.moment("not_a_moment"))
        assertTrue(prompt.moment(ReviewMoment.OPTION_CHOSEN))
        // This comes straight after the OPTION_CHOSEN ask with no time passed, so the 90-day gap
        // refuses it.
        assertFalse(prompt.moment(ReviewMoment.AGREEMENT_SIGNED))
        repeat(2) {
            // 91 days is 91 × 86,400,000 = 7,862,400,000 ms, one day past the gap, so both
            // TRIP_RATED moments ask. That makes asks two and three.
            now += 91L * 24 * 60 * 60 * 1000
            assertTrue(prompt.moment(ReviewMoment.TRIP_RATED))
        }
        now += 91L * 24 * 60 * 60 * 1000
        // A further 91 days have passed, but three asks are already spent, so the store's count
        // stays at 3.
        assertFalse(prompt.moment(ReviewMoment.TRIP_RATED))
        assertEquals(3, store.requests.size)

        // "snap_store" is missing from the stores JSON, so it is not live and is never asked. The
        // moment is still written to this prompt's own ledger.
        val other = ReviewPrompt(prefs(), { now }) { stores }.apply { hook = RecordingStoreReview("snap_store") }
        assertFalse(other.moment(ReviewMoment.OPTION_CHOSEN))
        assertEquals(setOf(ReviewMoment.OPTION_CHOSEN), other.ledger().moments)
    }
}
