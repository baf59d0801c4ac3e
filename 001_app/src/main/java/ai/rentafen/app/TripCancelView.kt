package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

/** The whole cancellation plate. Each section is nullable and is only present when the
 *  snapshot carries it. */
data class TripCancelView(
    val tripId: String?,
    /** Which exit link the snapshot asks for; "withdraw" selects the withdraw link. */
    val exit: String?,
    /** Set only when the snapshot marks the trip as held. */
    val holdNotice: String?,
    val cancel: CancelTerms?,
    val request: CancelRequestCard?,
    val withdraw: WithdrawWords?,
) {
    /** The link to render at the foot of the status, if any, as
     *  `(lead, label, "cancel"|"withdraw")`. The withdraw link wins when `exit` asks for it;
     *  otherwise the cancel entry link is offered when a request is possible. */
    val exitLink: Triple<String, String, String>?
        get() {
            // No link while the trip is held or a request is already open.
            if (holdNotice != null || request != null) return null
            return when {
                // Checked before the cancel branch, so a withdraw link asked for by `exit` wins
                // even when a cancel request is also possible. A request already withdrawn never
                // gets one.
                withdraw != null && !withdraw.withdrawn && exit == "withdraw" ->
                    Triple(withdraw.lead, withdraw.linkLabel, "withdraw")
                cancel != null && cancel.canRequest -> {
                    // A missing entry label drops the link entirely rather than falling through to
                    // the else branch.
                    val label = cancel.entryLabel ?: return null
                    Triple(cancel.entryLead.orEmpty(), label, "cancel")
                }
                else -> null
            }
        }

    companion object {
        fun from(o: JsonObject?): TripCancelView? {
            // A null object yields no view, the same as a snapshot without `v`.
            if (o == null) return null
            // A snapshot without `v` is ignored.
            int(o, "v") ?: return null

            val c = obj(o, "cancel")
            // Sheet and fee row are read only under `cancel`. When they are absent, their words
            // fall back to empty strings.
            val sh = c?.let { obj(it, "sheet") }
            val fee = c?.let { obj(it, "fee_row") }
            val r = obj(o, "request")
            val w = obj(o, "withdraw")
            val ws = w?.let { obj(it, "sheet") }
            val wd = w?.let { obj(it, "done") }

            val cancel = c?.let {
                // A missing `can_request` counts as false, so no cancel entry link is offered.
                CancelTerms(
                    title = str(it, "title") ?: "Cancel",
                    heading = str(it, "heading").orEmpty(),
                    intro = str(it, "intro").orEmpty(),
                    summary = str(it, "terms_summary"),
                    missingLine = str(it, "terms_missing_line"),
                    feeLabel = fee?.let { f -> str(f, "label") }.orEmpty(),
                    feeValue = fee?.let { f -> str(f, "value") }.orEmpty(),
                    feeUrl = fee?.let { f -> str(f, "url") },
                    sourceLine = str(it, "source_line"),
                    openAgreementLabel = str(it, "open_agreement_label"),
                    requestLabel = str(it, "request_label").orEmpty(),
                    keepLabel = str(it, "keep_label").orEmpty(),
                    canRequest = bool(it, "can_request") ?: false,
                    entryLead = str(it, "entry_lead"),
                    entryLabel = str(it, "entry_label"),
                    sheet = CancelSheetWords(
                        eyebrow = sh?.let { s -> str(s, "eyebrow") }.orEmpty(),
                        headline = sh?.let { s -> str(s, "headline") }.orEmpty(),
                        body = sh?.let { s -> str(s, "body") }.orEmpty(),
                        noteLabel = sh?.let { s -> str(s, "note_label") }.orEmpty(),
                        notePlaceholder = sh?.let { s -> str(s, "note_placeholder") }.orEmpty(),
                        sendLabel = sh?.let { s -> str(s, "send_label") }.orEmpty(),
                    ),
                )
            }

            // Only a request whose state is exactly "open" counts. Any other or missing state
            // leaves it null, so exit links can show again.
            val request = r?.takeIf { str(it, "state") == "open" }?.let {
                CancelRequestCard(
                    eyebrow = str(it, "eyebrow").orEmpty(),
                    title = str(it, "title").orEmpty(),
                    body = str(it, "body").orEmpty(),
                    sentLabel = str(it, "sent_label").orEmpty(),
                    note = str(it, "note"),
                    withdrawLabel = str(it, "withdraw_label").orEmpty(),
                )
            }

            // Arguments are positional, so their order must follow the WithdrawWords constructor.
            val withdraw = w?.let {
                WithdrawWords(
                    bool(it, "withdrawn") ?: false,
                    str(it, "lead").orEmpty(),
                    str(it, "link_label").orEmpty(),
                    // Withdraw confirmation sheet.
                    ws?.let { s -> str(s, "eyebrow") }.orEmpty(),
                    ws?.let { s -> str(s, "headline") }.orEmpty(),
                    ws?.let { s -> str(s, "body") }.orEmpty(),
                    ws?.let { s -> str(s, "confirm_label") }.orEmpty(),
                    ws?.let { s -> str(s, "keep_label") }.orEmpty(),
                    // Withdraw done state.
                    wd?.let { s -> str(s, "eyebrow") }.orEmpty(),
                    wd?.let { s -> str(s, "title") }.orEmpty(),
                    wd?.let { s -> str(s, "body") }.orEmpty(),
                    wd?.let { s -> str(s, "action_label") }.orEmpty(),
                )
            }

            // A hold flag without `hold_notice` leaves holdNotice null, so exitLink does not treat
            // the trip as held.
            return TripCancelView(
                tripId = str(o, "trip_id"),
                exit = str(o, "exit"),
                holdNotice = if (bool(o, "hold") == true) str(o, "hold_notice") else null,
                cancel = cancel,
                request = request,
                withdraw = withdraw,
            )
        }
    }
}
