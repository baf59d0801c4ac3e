package ai.rentafen.app

import kotlinx.serialization.json.JsonObject
import net.seq1.kit.ui.ConsoleTheme
import net.seq1.kit.ui.KeyValueStore
import net.seq1.kit.ui.ThemeMode

class RentafenEngine(private val platform: String, private val prefs: KeyValueStore?) {

    // ── e-sign state updates ──────────────────────────────────────────────────────

    private fun esignNotOnThisDevice(it: EsignState): EsignState =
        it.copy(notice = "This device cannot sign in the app. Use the Brightwell app on your phone, or choose the paper copy.")

    private fun esignMismatch(it: EsignState): EsignState =
        it.copy(notice = "Something did not match. Close this and open it again.")

    /** Maps the reason the phone refused to sign to what the client is told. */
    private fun esignRefused(why: String, st: EsignState): EsignState =
        st.copy(
            working = false,
            notice = when (why) {
                "cancelled" -> "Nothing was sent. Tap Sign when you are ready."
                "no_key" -> "This phone's signing key was removed with its screen lock. Close this and open it again, or choose the paper copy."
                else -> "Your phone could not confirm it was you. Nothing was sent; try again."
            },
        )

    /**
     * working stays true until esignRefused, esignShowResult or esignFailed clears it.
     */
    private fun esignConfirming(it: EsignState): EsignState =
        it.copy(working = true, notice = "Confirm it's you on this ${deviceWord(platform)}.")

    /** Moves the card to its result; an unknown state is shown as still being checked. */
    private fun esignShowResult(res: JsonObject, it: EsignState): EsignState {
        val state = res.str("state") ?: "being_checked"
        // The pending challenge and package summary are cleared, so the result card carries no
        // signing data.
        return it.copy(
            stage = EsignStage.RESULT,
            pendingChallenge = null,
            packageSummary = emptyList(),
            working = false,
            notice = null,
            resultTitle = esignResultTitle(state),
            tellClient = res.str("tell_client"),
            resultState = state,
        )
    }

    /** The server's own words win; otherwise say whether we were offline or what failed. */
    private fun esignFailed(res: JsonObject, r: ToolReply, it: EsignState): EsignState =
        it.copy(
            working = false,
            notice = res.str("tell_client")
                ?: if (r.offline) "No connection. Nothing was sent; try again when you are back online." else r.error(),
        )

    // ── send ──────────────────────────────────────────────────────────────────────

    private fun clearPending(it: String): String? = null

    // ── reply updates from the event stream ───────────────────────────────────────

    private fun appendDelta(t: String, it: AgentItem.Reply): AgentItem.Reply =
        it.copy(text = it.text + t)

    /**
     * Cards are appended in arrival order, and duplicates are kept.
     */
    private fun addCard(kind: String, data: JsonObject, it: AgentItem.Reply): AgentItem.Reply =
        it.copy(cards = it.cards + Card(kind, data))

    /**
     * A missing "text" empties the reply, unlike settleText and finishReply, which keep the
     * streamed text.
     */
    private fun replaceText(e: SseEvent, it: AgentItem.Reply): AgentItem.Reply =
        it.copy(text = e.data.str("text") ?: "")

    /**
     * Marks the reply settled without ending streaming.
     */
    private fun settleText(e: SseEvent, it: AgentItem.Reply): AgentItem.Reply =
        it.copy(text = e.data.str("text") ?: it.text, settled = true)

    /**
     * Ends streaming and records the turn id; the streamed text stays if the event carries none.
     */
    private fun finishReply(e: SseEvent, turn: String, it: AgentItem.Reply): AgentItem.Reply =
        it.copy(text = e.data.str("text") ?: it.text, streaming = false, turnId = turn)

    /** Keeps any text already streamed; only an empty reply gets the error message. */
    private fun failReply(e: SseEvent, it: AgentItem.Reply): AgentItem.Reply =
        it.copy(
            text = it.text.ifEmpty { e.data.str("message") ?: "I could not answer just now. Try again in a moment." },
            streaming = false,
            failed = true,
        )

    private companion object {
        /** Loads the saved theme; an older "blue_light" setting becomes the blue theme. */
        fun loadTheme(prefs: KeyValueStore?): ThemeMode? {
            // ConsoleTheme is used directly rather than built here, so loading or setting the
            // theme changes the state every other reader of it sees.
            val ct = ConsoleTheme
            if (prefs != null) {
                ct.load(prefs)
                // The old "blue_light" flag applies only when no theme choice was saved, so a
                // saved choice always wins over it.
                if (ct.choice.value == null && prefs.getBoolean("blue_light", false)) {
                    ct.set(ThemeMode.BLUE)
                }
            }
            // With no store, this returns whatever choice ConsoleTheme already holds, which may be
            // null.
            return ct.choice.value
        }
    }
}
