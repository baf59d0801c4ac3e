package ai.rentafen.app

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

// This file is an excerpt of FakeRentafenServer. It holds the builders for the
// secure-flow panels (checking, fee, contract steps) and for the new-trip stage,
// next step and turn blocks. Members used here but declared in other parts:
//   @Volatile private var optionCount: Int
//   @Volatile private var noStatusLine: Boolean
//   private val FAKE_NEXT_STEP: Map<String, Triple<String, String, String?>>
//   private val FAKE_ACTION_LABEL: Map<String, String>
//   private val JOURNEY_LABELS: Map<String, String>
//   private fun fakePanelKey(st: String): String
//   private fun secureStep(key: String, label: String, sub: String, state: String, meta: String): JsonObject
//   private fun secureButton(...): JsonObject  (five String parameters, the last two optional)
//   private fun fakeStatusLine(s: String): JsonObject
//   private fun feeDueLines(builder: JsonArrayBuilder)
//   private fun feeDueButtons(server: FakeRentafenServer, builder: JsonArrayBuilder)
//   private fun feeDueFootLink(builder: JsonObjectBuilder)
//   private fun preparingLines(builder: JsonArrayBuilder)
//   private fun preparingButtons(server: FakeRentafenServer, builder: JsonArrayBuilder)
//   private fun portalOpenLines(builder: JsonArrayBuilder)
//   private fun portalOpenButtons(server: FakeRentafenServer, builder: JsonArrayBuilder)
//   private fun portalOpenFootLink(builder: JsonObjectBuilder)
//   private fun portalAfterLines(server: FakeRentafenServer, builder: JsonArrayBuilder)
//   private fun portalAfterButtons(builder: JsonArrayBuilder)
//   private fun paperLines(builder: JsonArrayBuilder)
//   private fun paperButtons(server: FakeRentafenServer, builder: JsonArrayBuilder)
//   private fun readyToSignLines(builder: JsonArrayBuilder)
//   private fun readyToSignButtons(server: FakeRentafenServer, builder: JsonArrayBuilder)
//   private fun defaultLines(builder: JsonArrayBuilder)
//   private fun defaultButtons(builder: JsonArrayBuilder)
class FakeRentafenServer() : AutoCloseable {

    // =====================================================================
    //  The "Secure your flight" panel: the three-step contract flow, served by the fake.
    // =====================================================================

    @Volatile private var secureHold: Boolean = true          // true = held until a set time,
                                                              //   false = held with no expiry shown.
    @Volatile private var signingRoute: String? = null        // "operator_portal" when signing on
                                                              //   the operator's own portal.
    @Volatile private var portalState: String = "offered"     // the portal sub-state;
                                                              //   "portal_confirmed" once the
                                                              //   operator has confirmed.
    @Volatile private var portalPaperAllowed: Boolean = false // portal_open: when true, the panel
                                                              //   carries a foot link.

    private fun fakeSecureOperator(builder: JsonObjectBuilder) {
        builder.put("name", "Canary Air Charter")
        builder.put("tail", "Citation XLS+ \u00b7 G-CNRY")
    }

    private fun fakeSecureRegistration(builder: JsonObjectBuilder) {
        builder.put("label", "Operator and aircraft registration")
        builder.put("sub", "Shown here once your deposit is paid.")
    }

    private fun fakeSecureCheckingLines(builder: JsonArrayBuilder) {
        builder.add(JsonPrimitive("We are waiting for the payment provider to confirm \u00a31,284 has arrived. A card payment usually lands in a minute or two."))
        builder.add(JsonPrimitive("You can leave this screen. We will tell you here, and by notification, the moment it is confirmed."))
    }

    private fun fakeSecureCheckingButtons(server: FakeRentafenServer, builder: JsonArrayBuilder) {
        builder.add(server.secureButton("Checking your payment\u2026", null, "busy"))
    }

    // The operator's hold on the flight: a set expiry when held, otherwise no countdown.
    private fun fakeSecureHold(server: FakeRentafenServer, builder: JsonObjectBuilder) {
        if (server.secureHold) {
            // expires_at and the text both use day offset 2 at 18:00, so the timestamp and the
            // wording name the same moment.
            builder.put("expires_at", FakeDay.iso(2) + "T18:00:00Z")
            builder.put("text", "Held for you until " + FakeDay.dowShort(2) + ", 18:00")
        } else {
            // The key is sent as an explicit JSON null, so "expires_at" is present in both
            // branches.
            builder.put("expires_at", JsonNull)
            builder.put("text", "The operator is holding this flight for you.")
        }
    }

    // The three-step shell: which step is current.
    private fun fakeSecureLayout(paid: Boolean, builder: JsonObjectBuilder) {
        builder.put("layout", "secure_your_flight_v1")
        // Before payment the current step is "confirmed"; once paid it moves to "fee_paid".
        builder.put("current", if (paid) "fee_paid" else "confirmed")
    }

    private fun fakeSecureFeeSummary(builder: JsonObjectBuilder) {
        builder.put("fee_label", "Deposit")
        builder.put("fee_text", "\u00a31,284")
        builder.put("balance_label", "+ Operator balance")
        builder.put("balance_text", "\u00a317,116")
        builder.put("balance_due_text", "Pay by " + FakeDay.dm(FakeDay.BALANCE))
        builder.put("total_text", "= \u00a318,400, the price we quoted you")
        // The figures must agree with fee_text, balance_text and total_text: 1,284 + 17,116 =
        // 18,400.
        builder.put("sum_text", "Deposit \u00a31,284 + balance \u00a317,116 = \u00a318,400, the " +
            "price we quoted you")
    }

    private fun fakeSecureFeeSteps(
        fee: JsonObject,
        server: FakeRentafenServer,
        paid: Boolean,
        signMeta: String,
        builder: JsonArrayBuilder,
    ) {
        builder.add(fee)
        builder.add(server.secureStep(
            "sign", "Sign the contract",
            if (server.signingRoute == "operator_portal") "On the operator's own portal."
            else "We return it to the operator.",
            if (paid) "current" else "todo", signMeta))
        builder.add(server.secureStep("pay_balance", "Pay the balance to the operator",
            "Direct to them, by the date in your contract.", "todo", ""))
    }

    private fun fakeSecureStage(
        st: String,
        server: FakeRentafenServer,
        builder: JsonObjectBuilder,
    ) {
        builder.put("state", st)
        // The branch follows the panel key, while "state" keeps the raw st, so several states can
        // share one panel.
        when (server.fakePanelKey(st)) {
            "fee_due" -> {
                builder.put("eyebrow", "Step 1 of 3 \u00b7 Pay your deposit")
                builder.putJsonArray("lines") { feeDueLines(this) }
                builder.putJsonArray("buttons") { feeDueButtons(server, this) }
                builder.put("foot",
                    "Opens our secure payment page: card, or Bitcoin on-chain with 10% off. Then it brings you back here.")
                builder.putJsonObject("foot_link") { feeDueFootLink(this) }
            }
            "ready_to_sign" -> {
                builder.put("eyebrow", "Step 2 of 3 \u00b7 Sign the contract")
                builder.putJsonArray("lines") { readyToSignLines(this) }
                builder.putJsonArray("buttons") { readyToSignButtons(server, this) }
                builder.put("foot", "You can stop and come back at any point; nothing is lost.")
            }
            "preparing" -> {
                builder.put("eyebrow", "Step 2 of 3 \u00b7 Your contract is being prepared")
                builder.putJsonArray("lines") { preparingLines(this) }
                builder.putJsonArray("buttons") { preparingButtons(server, this) }
                builder.put("foot", "The contract is between you and the operator. Rentafen is " +
                    "your broker, not a party to it.")
            }
            "portal_open" -> {
                // Only the portal and paper panels carry a "route"; the other panels omit the key.
                builder.put("route", "operator_portal")
                builder.put("eyebrow", "Step 2 of 3 \u00b7 Sign on the operator's portal")
                builder.putJsonArray("lines") { portalOpenLines(this) }
                builder.putJsonArray("buttons") { portalOpenButtons(server, this) }
                // The foot text and the foot_link below both follow portalPaperAllowed. When the
                // link is shown, the shorter foot is used.
                builder.put("foot", if (server.portalPaperAllowed)
                    "You can come back at any point."
                else "You can stop and come back at any point; nothing is lost.")
                if (server.portalPaperAllowed) {
                    builder.putJsonObject("foot_link") { portalOpenFootLink(this) }
                }
            }
            "portal_after" -> {
                builder.put("route", "operator_portal")
                builder.put("portal_state", server.portalState)
                // Only the exact value "portal_confirmed" reads as confirmed; any other portal
                // state shows as waiting.
                builder.put("eyebrow", if (server.portalState == "portal_confirmed")
                    "Step 2 of 3 \u00b7 The operator has confirmed"
                else "Step 2 of 3 \u00b7 Waiting for the operator")
                builder.putJsonArray("lines") { portalAfterLines(server, this) }
                builder.putJsonArray("buttons") { portalAfterButtons(this) }
                builder.put("foot", "The contract is between you and the operator. Rentafen is " +
                    "your broker, not a party to it.")
            }
            "paper" -> {
                builder.put("route", "wet_ink_scan")
                builder.put("eyebrow", "Step 2 of 3 \u00b7 Sign the contract on paper")
                builder.putJsonArray("lines") { paperLines(this) }
                builder.putJsonArray("buttons") { paperButtons(server, this) }
                builder.put("foot", "You can stop and come back at any point; nothing is lost.")
            }
            else -> {
                builder.put("eyebrow", "Step 2 of 3 \u00b7 Thank you, we have your copy")
                builder.putJsonArray("lines") { defaultLines(this) }
                builder.putJsonArray("buttons") { defaultButtons(this) }
                builder.put("foot", "The contract is between you and the operator. Rentafen is " +
                    "your broker, not a party to it.")
            }
        }
    }

    private fun fakeSecureChecking(
        server: FakeRentafenServer,
        builder: JsonObjectBuilder,
    ) {
        // The checking panel has no route and no foot_link, and it is the only builder here that
        // sets step_meta.
        builder.put("state", "checking")
        builder.put("eyebrow", "Step 1 of 3 \u00b7 Checking your payment")
        builder.putJsonArray("lines") { fakeSecureCheckingLines(this) }
        builder.putJsonArray("buttons") { fakeSecureCheckingButtons(server, this) }
        builder.put("foot", "Nothing is shown as paid until the money has actually arrived.")
        builder.put("step_meta", "Checking\u2026")
    }

    private fun newTripStage(
        s: String,
        server: FakeRentafenServer,
        builder: JsonObjectBuilder,
    ) {
        builder.put("stage", s)
        // A stage missing from JOURNEY_STAGES gives -1 here.
        builder.put("stage_index", JOURNEY_STAGES.indexOf(s))
        // With no label for the stage, the raw stage key is shown instead.
        builder.put("label", server.JOURNEY_LABELS[s] ?: s)
        // Both counts carry optionCount only at the "options" stage and are 0 at every other
        // stage.
        builder.put("options_count", if (s == "options") server.optionCount else 0)
        builder.put("shortlisted_count", if (s == "options") server.optionCount else 0)
        // The fake never reports the deal as signed.
        builder.put("may_say_signed", false)

        // Only "choose", "pay_fee" and "sign" pass through as next_action. Any other action, or a
        // stage with no FAKE_NEXT_STEP entry, gives null, and the turn then says nothing is due.
        val na = server.FAKE_NEXT_STEP[s]?.third?.takeIf { it in setOf("choose", "pay_fee", "sign") }
        builder.put("next_action", na)
        // With no FAKE_NEXT_STEP entry for the stage, the "next_step" key is left out entirely
        // rather than set to null.
        server.FAKE_NEXT_STEP[s]?.let { (title, body0, action) ->
            builder.putJsonObject("next_step") {
                newTripNextStep(s, title, server, body0, action, this)
            }
        }

        builder.putJsonObject("turn") { newTripTurn(na, server, this) }
        // When noStatusLine is set, the key is omitted, not set to null.
        if (!server.noStatusLine) builder.put("status_line", server.fakeStatusLine(s))
    }

    private fun newTripNextStep(
        s: String, title: String, server: FakeRentafenServer, body0: String, action: String?, builder: JsonObjectBuilder,
    ) {
        builder.put("key", s)
        builder.put("eyebrow", if (s == "searching") "Finding your options"
            else if (s == "options") "Options ready" else "What happens next")
        builder.put("title", title)
        // At "options" the stored body0 is ignored and the body is built from optionCount. The
        // count word gets a capital so it can open the sentence.
        val body = if (s == "options") {
            val word = countWord(server.optionCount)
            val n = word.replaceFirstChar { it.uppercase() }
            "$n aircraft, our pick first, each at an all-in price for the whole aircraft."
        } else body0
        builder.put("body", body)
        // Only "searching" gets a meta line; every other stage sends an explicit null.
        builder.put("meta", if (s == "searching") "We will tell you when they are ready" else null)
        builder.put("action", action)
        // This is null when there is no action or when the action has no label.
        builder.put("action_label", action?.let { server.FAKE_ACTION_LABEL[it] })
    }

    // The single thing that says who is up, and what.
    private fun newTripTurn(na: String?, server: FakeRentafenServer, builder: JsonObjectBuilder) {
        // This flag and the text below both depend on na, so "clients" is true exactly when the
        // text begins "Over to you".
        builder.put("clients", na != null)
        builder.put("text",
            if (na != null) "Over to you: ${server.FAKE_ACTION_LABEL[na]!!.replaceFirstChar { it.lowercase() }}"
            else "Nothing for you to do now")
    }
}
