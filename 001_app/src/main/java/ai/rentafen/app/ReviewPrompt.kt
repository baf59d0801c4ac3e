package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

import net.seq1.kit.ui.KeyValueStore

/** In-app review prompt.
 *
 *  Storage is injected. The ledger is always persisted before the platform
 *  review request is made. */
class ReviewPrompt(
    private val prefs: KeyValueStore?,
    private val clock: () -> Long,
    /** Fetches the live marketplace stores. */
    private val fetchStores: suspend () -> JsonObject,
) {
    /**
     * While null, moments are still recorded but no review is ever requested.
     */
    var hook: StoreReview? = null

    /** Called after a request with (moment, storeId, asks). */
    var onAsk: (suspend (String, String, Int) -> Unit)? = null

    /** Records that [id] happened, and requests a review when ReviewRules
     *  allow it and the hook's store is live. Returns whether the request
     *  was made. */
    suspend fun moment(id: String): Boolean {
        if (id !in ReviewMoment.ALL) return false
        val prefs = this.prefs ?: return false // no store: moments cannot persist.
        val current = ledger()
        val next = current.copy(moments = current.moments + id)
        prefs.putString(KEY, next.encode()) // persist FIRST: a kill below keeps the ledger.
        val hook = this.hook ?: return false // no hook: recorded, never asked.
        // Checked against next, so the moment just recorded already counts.
        if (!ReviewRules.due(next, clock(), storeLive = true)) return false
        if (!ReviewRules.storeLive(fetchStores(), hook.store)) return false // no broken-link asks.
        // No suspension between the ledger write below and request().
        val done =
            next.copy(
                lastAskAt = clock(),
                asks = next.asks + 1,
                lastAskMoment = id,
            )
        prefs.putString(KEY, done.encode()) // persisted before request().
        // The ask is counted and true returned even if the request throws.
        runCatching { hook.request() } // a failing request is ignored.
        // Receives the incremented count, so the first ask reports 1; a failing callback is
        // ignored.
        onAsk?.let { runCatching { it(id, hook.store, done.asks) } }
        return true
    }

    /** The stored ledger, creating the first-run anchor on first read. */
    fun ledger(): ReviewLedger {
        // Nothing persists here, so every call returns a new ledger anchored at the current time.
        val prefs = this.prefs ?: return ReviewLedger(clock())
        ReviewLedger.decode(prefs.getString(KEY))?.let { return it }
        // An unreadable stored value is replaced too, which resets installedAt to now.
        val fresh = ReviewLedger(clock())
        prefs.putString(KEY, fresh.encode()) // first read anchors installedAt.
        return fresh
    }

    companion object {
        /** Preferences key holding the encoded ledger. */
        const val KEY = "rentafen_review_ledger"
    }
}
