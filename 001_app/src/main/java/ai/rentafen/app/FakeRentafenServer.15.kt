/*
 * Builds the trip hero part of the fake server's JSON replies by writing into kotlinx builders
 * that callers pass in. tripHeroBody reads the server's mutable state, chiefly landed,
 * journeyStage, secureState, chosenState and agreementState, and decides which keys go into the
 * hero object. Being landed takes precedence over the journey stage for the stage, next step, turn
 * and status line. The fakeSecure helpers each add a fixed block of notes or buttons, in a set
 * order, for the deposit, contract, portal and paper steps of securing a flight.
 */
package ai.rentafen.app

import java.util.Locale
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * A local, in-process fake of the server. It answers the app's calls from
 * canned data, so every surface can be seen with no backend.
 */
class FakeRentafenServer : AutoCloseable {


    /**
     * Writes a fixed hero image, built on the server's base URL, for the trip-hero path ending in
     * NCE, with source "destination".
     */
    private fun tripHeroDestination(server: FakeRentafenServer, builder: JsonObjectBuilder) {
        builder.put("url", "${server.base}/api/v1/trip-hero/NCE")
        builder.put("source", "destination")
        builder.put("alt", "Nice seafront with a private jet")
    }

    /**
     * Points the hero at the first photo (index 0) of the server's tail aircraft, and lets
     * tripHeroFallbacks fill the fallback_urls array.
     */
    private fun tripHeroTail(server: FakeRentafenServer, builder: JsonObjectBuilder) {
        builder.put("url", "${server.base}/api/v1/aircraft/${server.tailAircraftId}/photo/0")
        builder.put("source", "tail")
        builder.putJsonArray("fallback_urls") {
            tripHeroFallbacks(server = server, array = this)
        }
    }

    /**
     * The trip hero: the journey stage, the next step, the client's turn, the
     * status line and the agreement.
     */
    private fun tripHeroBody(server: FakeRentafenServer, builder: JsonObjectBuilder) {
        // Landed wins over any journey stage and writes only stage and label, with no stage_index,
        // badges or counts. When neither landed nor journeyStage is set, this block writes
        // nothing.
        if (server.landed) {
            builder.put("stage", "landed")
            builder.put("label", "flown")
        } else server.journeyStage?.let { js ->
            builder.put("stage", js)
            // indexOf gives -1 for a stage that is not in JOURNEY_STAGES, so an unknown stage
            // still gets a numeric index.
            builder.put("stage_index", JOURNEY_STAGES.indexOf(js))
            // The label reads "Secure your flight" whenever secureState is set, or at "chosen"
            // once feeState is "paid". Otherwise it looks up JOURNEY_LABELS and falls back to the
            // raw stage name.
            builder.put("label", if (server.secureState != null || (js == "chosen" && server.feeState == "paid")) "Secure your flight" else (server.JOURNEY_LABELS[js] ?: js))
            // The secure block, while the flight is being secured.
            server.secureState?.let {
                builder.put("secure", server.fakeSecure(it))
            }
            builder.put("next_action", server.fakeNextAction(js))
            builder.putJsonArray("badges") {
                tripHeroBadges(
                    s = js,
                    server = server,
                    array = this,
                )
            }
            // While searching, the count is fixed at 2. shortlisted_count mirrors optionCount only
            // at "options" and is 0 at every other stage.
            builder.put("options_count", if (js == "searching") 2 else server.optionCount)
            builder.put("shortlisted_count", if (js == "options") server.optionCount else 0)
            // Always false here; only the agreement block below can set its own may_say_signed to
            // true.
            builder.put("may_say_signed", false)
            builder.put("money_visible", server.fakeMoneyVisible(js))
        }
        // The confirmation is written whenever chosenState is set, even when landed or when no
        // stage is set.
        server.chosenState?.let { cs ->
            builder.putJsonObject("confirmation") {
                tripHeroConfirmation(
                    cs = cs,
                    server = server,
                    builder = this,
                )
            }
        }
        // Uses the same landed-first stage as the block above. A stage with no FAKE_NEXT_STEP
        // entry gets no next_step, and the entry is destructured into title, body and action.
        val oStage = if (server.landed) "landed" else server.journeyStage
        if (oStage != null) {
            server.FAKE_NEXT_STEP[oStage]?.let { (title0, body0, action0) ->
                // Before the flight with a passport still missing, the step
                // points at passports instead.
                val pre = oStage == "pre_flight" && !server.passportOnFile
                val title: String = title0
                val action = if (pre) "passports" else action0
                // The options body is built at read time to say how many were
                // found, the number as a word.
                val body: String = if (!pre) {
                    if (oStage == "options") {
                        // If countWord returns "three", cap becomes "Three" and the body starts
                        // "Three aircraft, our pick first". The isNotEmpty check keeps numbers[0]
                        // from failing on an empty word.
                        val numbers = countWord(server.optionCount)

                        // Sentence case by hand.
                        val cap = if (numbers.isNotEmpty()) numbers[0].uppercase(Locale.ROOT) + numbers.substring(1) else numbers

                        "$cap aircraft, our pick first, each at an all-in price for the whole aircraft."
                    } else body0
                } else "It has where to meet and what to bring. Passports are still needed for everyone flying, so please add them before you go."

                builder.putJsonObject("next_step") {
                    // The eyebrow is "Finding your options" at "searching" and "Options ready" at
                    // "options". Every other stage, landed included, gets "What happens next".
                    tripHeroNextStep(
                        s = oStage,
                        eyebrow = if (oStage == "searching") "Finding your options" else (if (oStage == "options") "Options ready" else "What happens next"),
                        title = title,
                        body = body,
                        action = action,
                        server = server,
                        builder = this,
                    )
                }
            }
        }
        // The operator's answer, once a flight is chosen.
        if (!server.landed && server.journeyStage == "chosen") {
            // operator_answer is written only at "chosen" and only when fakeOperatorAnswer returns
            // an object. The same call is made again below to read its turn text.
            fakeOperatorAnswer(server)?.let {

                builder.put("operator_answer", it)
            }
        }
        // Only a stage that is not landed and not null gets a turn from this branch. The landed
        // turn is written separately below, so the two never both write "turn".
        if (!server.landed) {
            // The client's turn: what they owe next, if anything.
            val oStage = server.journeyStage

            if (oStage != null) {

                val na = server.fakeNextAction(oStage)

                // clients is true when there is a next action or at "signed". At "signed" the
                // label is fixed; otherwise it comes from FAKE_ACTION_LABEL, and it is null when
                // there is no action.
                val clients = na != null || oStage == "signed"
                val lbl = if (oStage == "signed")
                            "Pay the operator" else if (na != null) server.FAKE_ACTION_LABEL[na] else null
                // An operator's answer, when there is one, makes the turn.
                val ans = if (oStage == "chosen") {
                    // contentOrNull turns a JSON null turn_text into a Kotlin null, which sends
                    // the code to the fallback turn.
                    fakeOperatorAnswer(server)?.get("turn_text")?.jsonPrimitive?.contentOrNull

                } else null

                // An operator answer's text replaces the fallback entirely, so exactly one "turn"
                // object is written per call.
                if (ans != null) {

                    builder.putJsonObject("turn") {
                        tripHeroTurnAnswer(
                            ans = ans,
                            builder = this,
                        )
                    }
                } else {
                    builder.putJsonObject("turn") {
                        tripHeroTurnFallback(
                            clients = clients,
                            lbl = lbl,
                            builder = this,
                        )
                    }
                }
            }
        }
        if (server.landed) {
            // Landed: nothing for the client to do.
            builder.putJsonObject("turn") {
                put("clients", false)
                put("text", "Nothing for you to do now")
            }
        }
        // noStatusLine suppresses the line. Otherwise it uses the landed-first stage, and nothing
        // is written when there is no stage at all.
        if (!server.noStatusLine) {
            val stState = if (server.landed) "landed" else server.journeyStage
            if (stState != null) {

                builder.put("status_line", server.fakeStatusLine(stState))
            }
        }
        // The agreement, shown only at its own stages or before any stage.
        server.agreementState?.let { ast ->

            val aStage = server.journeyStage

            // With a journey stage set, the agreement appears only if that stage is in
            // AGREEMENT_STAGES. With no stage, it always appears.
            val ast2 = if (aStage == null || aStage in server.AGREEMENT_STAGES) ast else null
            if (ast2 != null) {

                builder.putJsonObject("agreement") {
                    put("state", ast2)
                    put("fee_due", server.agreementFeeDue)
                    // Signing and adding a signed copy are offered only in "ready", and
                    // may_say_signed is true only in "signed".
                    put("can_sign", ast2 == "ready")
                    put("can_add_signed_copy", ast2 == "ready")
                    put("may_say_signed", ast2 == "signed")

                    // The fee card appears only while the agreement is "preparing" and a fee is
                    // still due.
                    if (server.agreementFeeDue && ast2 == "preparing") {
                        putJsonObject("fee_card") {
                            tripHeroFeeCard(builder = this)
                        }
                    }
                }
            }
        }
    }

    private fun fakeSecureDepositNotes(array: JsonArrayBuilder) {
        // Two fixed deposit notes, added in reading order.
        array.add(JsonPrimitive("Your deposit is part of your \u00a318,400, not added to it. It is refunded in full if the operator cancels or the flight does not operate."))
        array.add(JsonPrimitive("When it is paid, we release your contract with the operator to you here, to read and sign."))
    }

    /**
     * All three buttons send "pay_fee". The two wallet buttons differ only by platform (ios,
     * android), and the card button is secondary and carries no platform.
     */
    private fun fakeSecureWalletButtons(server: FakeRentafenServer, array: JsonArrayBuilder) {
        array.add(server.secureButton("Pay \u00a31,284 with Apple Pay", "pay_fee", "primary", method = "wallet", platform = "ios"))
        array.add(server.secureButton("Pay \u00a31,284 with Google Pay", "pay_fee", "primary", method = "wallet", platform = "android"))
        array.add(server.secureButton("Pay \u00a31,284 by card", "pay_fee", "secondary", method = "card"))
    }

    /**
     * Offers a bank transfer as a text link whose action is "open_invoice".
     */
    private fun fakeSecureBankTransfer(builder: JsonObjectBuilder) {
        builder.put("lead", "Prefer a bank transfer?")
        builder.put("text", "Our bank details are on your invoice")
        builder.put("action", "open_invoice")
    }

    /**
     * The first note stamps the receipt with the date from FakeDay.dm(0).
     */
    private fun fakeSecurePaidNotes(array: JsonArrayBuilder) {
        array.add(JsonPrimitive(
            "Thank you, \u00a31,284 received on ${FakeDay.dm(0)}. " +
                "Your flight is now with Canary Air Charter, who is putting the contract in your name."))
        array.add(JsonPrimitive(
            "It appears here to read and sign as soon as it is ready. " +
                "We will let you know; there is nothing to do until then."))
    }

    /**
     * A single secondary button with action "fee_receipt".
     */
    private fun fakeSecureReceiptButton(server: FakeRentafenServer, array: JsonArrayBuilder) {
        array.add(server.secureButton("Save deposit receipt (PDF)", "fee_receipt", "secondary"))
    }

    /**
     * Notes for the route where the operator's portal takes the signature.
     */
    private fun fakeSecureContractReady(array: JsonArrayBuilder) {
        array.add(JsonPrimitive(
            "Your contract with Canary Air Charter is ready. " +
                "It sets out the flight, the cancellation terms and the balance due date."))
        array.add(JsonPrimitive(
            "The operator takes signatures through its own secure portal. " +
                "Sign there, then tell us here."))
    }

    /**
     * "open_portal" leads and "portal_signed" lets the client report that they have signed.
     */
    private fun fakeSecurePortalButtons(server: FakeRentafenServer, array: JsonArrayBuilder) {
        array.add(server.secureButton("Sign on the operator's portal", "open_portal", "primary"))
        array.add(server.secureButton("I've signed it", "portal_signed", "secondary"))
    }

    /**
     * Offers paper signing as a text link whose action is "choose_paper".
     */
    private fun fakeSecurePaperOption(builder: JsonObjectBuilder) {
        builder.put("lead", "Prefer paper?")
        builder.put("text", "Print, sign and scan it instead")
        builder.put("action", "choose_paper")
    }

    /**
     * Only the exact value "portal_confirmed" gives the confirmed note. Any other value, null
     * included, gives the waiting note.
     */
    private fun fakeSecurePortalStatus(server: FakeRentafenServer, array: JsonArrayBuilder) {
        // The note depends on whether the operator has confirmed on its portal yet.
        array.add(JsonPrimitive(
            if (server.portalState == "portal_confirmed")
                "The operator has confirmed your contract. Next, pay the balance to the operator by the date in your contract."
            else
                "Thank you. The operator confirms the contract on its portal, and we will let you know here as soon as it has."))
    }

    /**
     * Adds nothing, so the array is left exactly as it was passed in.
     */
    private fun fakeSecureEmpty(array: JsonArrayBuilder) {
    }

    /**
     * The first note matches the other contract-ready notes; the second describes the
     * print-and-scan route.
     */
    private fun fakeSecurePaperContract(array: JsonArrayBuilder) {
        array.add(JsonPrimitive(
            "Your contract with Canary Air Charter is ready. " +
                "It sets out the flight, the cancellation terms and the balance due date."))
        array.add(JsonPrimitive(
            "Print it, sign it, then scan the signed pages back here. " +
                "We check it and return it to the operator for you."))
    }

    /**
     * Uses the same actions, "sign" and "add_signed_copy", as the in-app signing buttons below,
     * but with paper-first labels.
     */
    private fun fakeSecurePaperButtons(server: FakeRentafenServer, array: JsonArrayBuilder) {
        array.add(server.secureButton("Read and print the contract", "sign", "primary"))
        array.add(server.secureButton("Scan your signed copy", "add_signed_copy", "secondary"))
    }

    /**
     * Notes for signing in the app, where the signed contract is sent on to the operator.
     */
    private fun fakeSecureSignContract(array: JsonArrayBuilder) {
        array.add(JsonPrimitive(
            "Your contract with Canary Air Charter is ready. " +
                "It sets out the flight, the cancellation terms and the balance due date."))
        array.add(JsonPrimitive(
            "Read it and sign it in the app. " +
                "When you sign, we return it to the operator for you."))
    }

    private fun fakeSecureSignButtons(server: FakeRentafenServer, array: JsonArrayBuilder) {
        array.add(server.secureButton("Read and sign the contract", "sign", "primary"))
        array.add(server.secureButton("I signed a printed copy", "add_signed_copy", "secondary"))
    }

    /**
     * A single note for the step where the signed contract is being checked.
     */
    private fun fakeSecureCheckNotes(array: JsonArrayBuilder) {
        array.add(JsonPrimitive(
            "We check it with the operator before we confirm anything. " +
                "Nothing more to do for now."))
    }

    /**
     * Adds nothing, so the array is left as passed in.
     */
    private fun fakeSecureEmptyEnd(array: JsonArrayBuilder) {
    }

}
