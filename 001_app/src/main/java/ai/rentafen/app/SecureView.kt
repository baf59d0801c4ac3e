/*
 * Turns a JSON panel object into an immutable view model for the secure-your-flight screen, then
 * derives render-time variants from it. The companion's from rejects the whole view when the
 * screen tag, the three steps, the main panel, the hold text, the title or the state is missing.
 * Breakdown, operator data and the checking panel fall back to null or empty text instead.
 * panelFor and stepsFor take a checking flag and swap in checking content only while state is
 * fee_due.
 */
package ai.rentafen.app

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The Secure Your Flight surface parsed from the agent's panel response.
 * Optional parts are defaulted while parsing; required parts that are missing
 * make the whole view null.
 */
data class SecureView(
    val screen: String,
    val title: String,
    val state: String,
    val holdText: String,
    val holdExpiresAt: String?,
    val steps: List<SecureStep>,
    val breakdown: SecureBreakdown?,
    val operatorName: String?,
    val operatorTail: String?,
    val operatorSlotLabel: String,
    val operatorSlotSub: String,
    val panel: SecurePanel,
    val checkingPanel: SecurePanel?,
) {
    /** The step flagged `current` (drives which rail row activates). */
    val current: SecureStep? get() = steps.firstOrNull { it.state == "current" }
    /**
     * Depends on the name alone, so the operator counts as shown even when operatorTail is null.
     */
    val operatorShown: Boolean get() = operatorName != null

    /** The panel to render for the checking flag: `checkingPanel` while checking
     *  a due fee (falling back to `panel`), otherwise `panel`. */
    fun panelFor(checking: Boolean): SecurePanel =
        if (checking && state == STATE_FEE_DUE) checkingPanel ?: panel else panel

    /** Steps with the current `pay_fee` step's meta swapped to the checking meta. */
    fun stepsFor(checking: Boolean): List<SecureStep> {
        // Example: checking true, state "fee_due", checking step_meta "x" gives the current
        // pay_fee step meta "x" and leaves the other steps as they are.
        val m = if (checking && state == STATE_FEE_DUE) checkingPanel?.stepMeta else null
        // With no checking meta the original list is returned rather than a copy.
        if (m == null) return steps
        return steps.map { if (it.key == "pay_fee" && it.state == "current") it.copy(meta = m) else it }
    }

    companion object {
        /**
         * The only state for which the checking panel and checking step meta are used.
         */
        const val STATE_FEE_DUE = "fee_due"

        /** Parse a `secure_your_flight` panel into a [SecureView]; null on a
         *  malformed panel (not silently half-baked). */
        fun from(o: JsonObject?): SecureView? {
            o ?: return null
            // Any other screen tag is rejected, which is why the constructor below can set screen
            // as a constant.
            if (str(o, "screen") != "secure_your_flight") return null
            val steps = arr(o, "steps").mapNotNull { st ->
                val x = st as? JsonObject ?: return@mapNotNull null
                val key = str(x, "key") ?: return@mapNotNull null
                val label = str(x, "label") ?: return@mapNotNull null
                val sub = str(x, "sub") ?: ""
                // Unrecognised step state degrades to todo, not drop.
                val state = str(x, "state")?.takeIf { it in STEP_STATES } ?: "todo"
                val meta = str(x, "meta") ?: ""
                SecureStep(key = key, label = label, sub = sub, state = state, meta = meta)
            }
            // Steps are counted after malformed ones are dropped: four steps with one missing its
            // label leave three, so the view is accepted, while three steps with one missing its
            // key leave two, so it is rejected.
            if (steps.size != 3) return null

            val panel = panelFrom(obj(o, "panel")) ?: return null

            val hold = obj(o, "hold")
            // A missing hold object or a missing hold text both make the view null.
            val holdText = hold?.let { str(it, "text") } ?: return null
            val holdExpiresAt = hold?.let { str(it, "expires_at") }

            val b = obj(o, "breakdown")
            // If any of the five required breakdown fields is absent, only the breakdown becomes
            // null and the view still parses.
            val breakdown = b?.let {
                val feeLabel = str(it, "fee_label") ?: return@let null
                val feeText = str(it, "fee_text") ?: return@let null
                val balanceLabel = str(it, "balance_label") ?: return@let null
                val balanceText = str(it, "balance_text") ?: return@let null
                val totalText = str(it, "total_text") ?: return@let null
                val sumText = str(it, "sum_text") ?: ""        // optional: never crash if absent
                val balanceDueText = str(it, "balance_due_text")
                SecureBreakdown(feeLabel, feeText, balanceLabel, balanceText, totalText, sumText, balanceDueText)
            }

            val op = obj(o, "operator")
            val slot = obj(o, "operator_slot")

            // A malformed checking_panel becomes null without rejecting the view, so panelFor then
            // falls back to the main panel.
            return SecureView(
                screen = "secure_your_flight",
                title = str(o, "title") ?: return null,
                state = str(o, "state") ?: return null,
                holdText = holdText,
                holdExpiresAt = holdExpiresAt,
                steps = steps,
                breakdown = breakdown,
                operatorName = if (op != null) str(op, "name") else null,
                operatorTail = if (op != null) str(op, "tail") else null,
                operatorSlotLabel = if (slot == null) "" else str(slot, "label") ?: "",
                operatorSlotSub = if (slot == null) "" else str(slot, "sub") ?: "",
                panel = panel,
                checkingPanel = panelFrom(obj(o, "checking_panel")),
            )
        }

        /**
         * Shared by the main and checking panels: eyebrow is the only required field, state
         * defaults to empty, buttons without a label are dropped, and kind defaults to
         * "secondary".
         */
        private fun panelFrom(p: JsonObject?): SecurePanel? {
            p ?: return null
            val buttons = arr(p, "buttons").mapNotNull { bb ->
                val x = bb as? JsonObject ?: return@mapNotNull null
                val label = str(x, "label") ?: return@mapNotNull null
                // Only a JSON string is kept, so a numeric or boolean action becomes null rather
                // than its text.
                val action = (x["action"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                val kind = str(x, "kind") ?: "secondary"
                SecureButton(
                    label = label,
                    action = action,
                    kind = kind,
                    method = str(x, "method"),
                    platform = str(x, "platform"),
                )
            }
            // The whole foot link is dropped if its text or action is missing, and lead defaults
            // to empty.
            val link = obj(p, "foot_link")?.let { fl ->
                SecureFootLink(
                    lead = str(fl, "lead") ?: "",
                    text = str(fl, "text") ?: return@let null,
                    action = str(fl, "action") ?: return@let null,
                )
            }
            return SecurePanel(
                state = str(p, "state") ?: "",
                eyebrow = str(p, "eyebrow") ?: return null,
                lines = strs(p, "lines"),
                buttons = buttons,
                foot = str(p, "foot"),
                footLink = link,
                stepMeta = str(p, "step_meta"),
            )
        }
    }
}
