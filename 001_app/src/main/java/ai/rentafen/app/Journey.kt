package ai.rentafen.app

import androidx.compose.ui.unit.dp

// ── Journey ──
// Pure derivation rules for the in-app journey views.

/** The stage spine, in order. */
val JOURNEY_STAGES = listOf(
    "enquiry", "searching", "options", "chosen", "fee", "agreement",
    "signed", "booked", "pre_flight", "in_flight", "landed", "closed"
)

// The most options shown.
const val MAX_OPTIONS = 5

// ── Compare grid geometry ──
// Row tops come from the row heights below and column lefts from the
// visible column count, so cells never overlap.

// The matrix rows the compare head block stands for.
val GRID_HEAD_ROWS = setOf("photo", "aircraft", "price")

// Matrix row label → content height, in display order.
val GRID_ROW_HEIGHT: Map<String, Int> = linkedMapOf(
    "photo" to 100, "aircraft" to 0, "price" to 0, "included" to 38,
    "held_until" to 38, "flight_time" to 22, "stops" to 22, "seats" to 22,
    "range" to 22, "cruise_speed" to 22, "cabin_height" to 22, "baggage" to 22,
    "age" to 38, "safety" to 22
)
const val COMPARE_HEAD_HEIGHT = 68
/**
 * Every row adds the label height and COMPARE_ROW_GAP: "photo" is 30 + 100 + 12 = 142, and
 * "aircraft" is 30 + 0 + 12 = 42.
 */
const val COMPARE_LABEL_HEIGHT = 30
const val COMPARE_ROW_GAP = 12
/**
 * Gaps fall between visible columns only. At 700dp with 3 columns, each is (700 - 32 - 16) / 3 =
 * 217. At 250dp with 2 columns the result 105 is raised to 120.
 */
const val COMPARE_COLUMN_GAP = 8
const val COMPARE_CHOOSE_BAR = 60
const val COMPARE_FOOT_PAD = 8

// ── Options pane geometry ──
const val OPTION_ROW_HEIGHT = 84
const val OPTIONS_PICK_REASON_LINES = 3
/**
 * With 3 options the pane is 94 + 84·3 + 100 = 446. A count of 0 is sized as one row (278), and 8
 * is sized as five rows (614).
 */
const val OPTIONS_PICK_LINE = 94
const val OPTIONS_FOOT = 100

/** Height of one compare matrix row: its label plus its content. */
fun compareRowHeight(row: String): Int =
    COMPARE_LABEL_HEIGHT + (GRID_ROW_HEIGHT[row] ?: 0) + COMPARE_ROW_GAP

/** Visible compare columns for a content width in DP — two below 600dp,
 *  three below 900dp, four above, never more than exist and at least one. */
fun compareVisibleColumns(widthDp: Int, n: Int): Int =
    (if (widthDp < 600) 2 else if (widthDp < 900) 3 else 4).coerceAtMost(n).coerceAtLeast(1)

/** The column width the track is sized to: (width - padding - gaps) / n,
 *  at least 120. */
fun compareColumnWidth(widthDp: Int, visible: Int): Int =
    ((widthDp - 32 - COMPARE_COLUMN_GAP * (visible - 1)) / visible).coerceAtLeast(120)

/** Layout height of the options pane, sized from the row count (one to
 *  MAX_OPTIONS rows) rather than measured from a render. */
fun optionsPaneHeight(count: Int): Int =
    OPTIONS_PICK_LINE + OPTION_ROW_HEIGHT * count.coerceIn(1, MAX_OPTIONS) + OPTIONS_FOOT

// ── Whose turn it is ──

const val TURN_NOTHING = "Nothing for you to do now"
const val TURN_YOURS = "Over to you"

// Stage card action keys.
const val ACT_VIEW_OPTIONS = "view_options"
const val ACT_COMPARE = "compare_options"
const val ACT_CHOOSE = "choose_option"

/**
 * 30 seconds, in milliseconds.
 */
const val RESUME_REFRESH_MS = 30000L
/**
 * In seconds, unlike RESUME_REFRESH_MS.
 */
const val OPTIONS_POLL_DEFAULT_S = 20

// Next-step keys.
const val NEXT_PASSPORTS = "passports"
const val NEXT_FLIGHT_BRIEF = "flight_brief"
const val NEXT_RATE = "rate"
const val NEXT_NEW_TRIP = "new_trip"
const val NEXT_PAY_FEE = "pay_fee"
const val NEXT_SIGN = "sign"
const val NEXT_CHOOSE = "choose"

/** True at `signed` once the operator's pay-here state is told or confirmed. */
private fun opPaidHere(j: JourneyView, opPayState: String?): Boolean =
    j.stage == "signed" && (opPayState == "told" || opPayState == "confirmed")

/**
 * Whether it is the client's move: a served turn's `clients` bit, unless
 * the operator is being paid here; otherwise a pending next action, or
 * `signed` while the operator is not yet paid here.
 *
 * [opPayState] is the operator's own pay-here state for the trip.
 */
fun clientsTurn(j: JourneyView?, opPayState: String? = null): Boolean {
    if (j == null) return false
    // A served turn whose clients bit is false is not null, so it is returned and wins over a
    // pending nextAction. The turn is skipped entirely while the operator is being paid here.
    return j.turn?.takeIf { !opPaidHere(j, opPayState) }?.clients
        ?: (j.nextAction != null || (j.stage == "signed" && !opPaidHere(j, opPayState)))
}

/**
 * The whose-turn line. A served turn wins unless the operator is being
 * paid here; when it is not the client's turn, the loop's status text is
 * shown where there is one. Otherwise the client's move is named from the
 * step it stands for.
 */
fun whoseTurn(j: JourneyView?, opPayState: String? = null): WhoseTurn? {
    if (j == null) return null
    // The loop's status text, unless it waits on the client or the
    // operator is being paid here.
    val loop = j.statusLine?.takeIf { it.waitingOn != "you" && !opPaidHere(j, opPayState) }?.text
    // While the operator is being paid here, the served turn is ignored and the line is built from
    // nextAction alone.
    if (!opPaidHere(j, opPayState)) {
        j.turn?.let {
            // A served client's turn, or any served turn with no loop text, is returned as served,
            // without the label built below.
            return if (!it.clients && loop != null) WhoseTurn(false, loop) else it
        }
    }
    // Past this point there is either no served turn or the operator is being paid here.
    if (!clientsTurn(j, opPayState))
        return WhoseTurn(false, loop ?: TURN_NOTHING)
    // Paying the operator at `signed`, else the served label when it
    // belongs to the pending action, else a label for the action key.
    val label = (if (j.stage == "signed" && !opPaidHere(j, opPayState)) "Pay the operator" else null)
        ?: j.nextStep?.actionLabel?.takeIf {
            // The served label is used only when it belongs to the action that is pending now, so
            // a label left from an earlier step is never shown.
            j.nextAction != null && j.nextStep?.action == j.nextAction && it.isNotBlank()
        }
        ?: when (j.nextAction) {
            // Reached only at `signed` with the operator not yet paid here, the same case the
            // first branch names.
            null -> "Pay the operator"
            "choose" -> "Choose your aircraft"
            "passports" -> "Add passports"
            "pay_fee" -> "Secure your flight"
            "sign" -> "Read and sign"
            else -> null
        }
    // The first letter is lowered, so "Read and sign" becomes "Over to you: read and sign". An
    // action key with no label gives TURN_YOURS.
    return WhoseTurn(true, label?.let { "Over to you: ${it.replaceFirstChar { c -> c.lowercase() }}" } ?: TURN_YOURS)
}

// ── What each stage means ──

/** True from the first stage up to `signed`, while nothing is booked. */
fun beforeBooking(j: JourneyView?): Boolean {
    val i = j?.index ?: return false
    // "signed" is index 6, so enquiry through signed count (0..6). A null index gives false.
    return i in 0..JOURNEY_STAGES.indexOf("signed")
}

/** Which trip pane the stage puts in front: options at `options`, else documents. */
fun tripPaneFor(j: JourneyView?): TripPane =
    if (j?.stage == "options") TripPane.OPTIONS else TripPane.DOCUMENTS

/**
 * A trip's rank on a trips list: 0 the client's move, 1 ahead, 2 landed
 * or closed.
 */
fun tripRowRank(j: JourneyView?): Int =
    if (j?.stage == "landed" || j?.stage == "closed") 2
    else if (clientsTurn(j)) 0
    else 1

/**
 * The card for the holding and options stages: a saved choice at
 * `options`, searching, options not yet ready, or ready options. Null
 * otherwise.
 */
fun stageCard(
    j: JourneyView?,
    o: TripOptions?,
    choice: ChoiceView? = null,
    now: Long = 0L
): StageCardView? {
    j ?: return null
    // A choice saved on this device shows as being checked.
    if (choice != null && j.stage == "options") {
        // Chooses between "saved" and "with the team" in the meta line, and only when no notice is
        // served.
        val undoing = choice.canUndo(now)
        val lead = choice.readBack?.let { "$it Nothing is booked yet." }
            ?: "The operator is checking the aircraft and crew. Nothing is booked yet."
        return StageCardView(
            key = "chosen",
            eyebrow = "Checking availability",
            title = "We are confirming your aircraft",
            body = lead,
            meta = choice.notice ?: if (undoing) "Your request is saved" else "Your request is with the team",
            actions = emptyList(),
            // Only while the choice can still change and no notice is shown.
            undoLink = choice.canChange(now) && choice.notice == null
        )
    }
    // Without a served next step, no card shows here, including the not-ready options card.
    val ns = j.nextStep ?: return null
    return when {
        j.stage == "searching" -> StageCardView(
            key = "searching", eyebrow = ns.eyebrow, title = ns.title, body = ns.body, meta = ns.meta,
            actions = emptyList()
        )
        // Null options count as not ready.
        j.stage == "options" && o?.ready != true -> StageCardView(
            key = "searching", eyebrow = "Finding your options", title = "We are asking operators now",
            body = "As options come in we check them and send you a shortlist.",
            meta = "We will tell you when they are ready",
            actions = emptyList()
        )
        j.stage == "options" && o != null && o.ready -> StageCardView(
            key = "options", eyebrow = ns.eyebrow, title = ns.title, body = ns.body, meta = ns.meta,
            // "Compare" only once there are two options to put in columns.
            actions = listOfNotNull(
                CardAction("view_options", "View options"),
                if (o.options.size >= 2) CardAction("compare_options", "Compare") else null
            )
        )
        else -> null
    }
}

/** "no" to "five", else the number itself. */
fun countWord(n: Int): String =
    listOf("no", "one", "two", "three", "four", "five").getOrElse(n) { n.toString() }

/** Hero badge, upper-cased. */
fun heroBadge(j: JourneyView?, status: String?): String =
    (j?.label ?: status?.replace('_', ' ') ?: "your trip").uppercase()

/** Trips-list pill: "Great Yarmouth · In flight". */
fun tripPillLabel(tr: TripView, j: JourneyView?): String {
    // A blank label falls back to the status with underscores as spaces. With no place and no
    // status the pill is "".
    val base = j?.label?.takeIf { it.isNotBlank() } ?: tr.status?.replace('_', ' ')
    // The first letter capitalised.
    val cap = base?.replaceFirstChar { it.uppercase() }
    return listOfNotNull(tr.place, cap).joinToString(" · ")
}

// ── Next step ──

/** The next-step card, drawn only when no stage card, secure block or
 *  agreement takes its place. */
fun drawnNextStep(
    j: JourneyView?,
    o: TripOptions?,
    choice: ChoiceView?,
    now: Long,
    agreement: AgreementView?
): StageCardView? =
    if (stageCard(j, o, choice, now) != null || j?.secure != null) null
    else if (agreement != null) null
    else nextStepCard(j)

/** The served next step as a card; a `choose` action opens the options. */
fun nextStepCard(j: JourneyView?): StageCardView? {
    val n = j?.nextStep ?: return null
    // `choose` is mapped to view_options, so the card opens the options list.
    val action = n.action?.let { if (it == "choose") "view_options" else it }
    val label = n.actionLabel ?: "Open"
    return StageCardView(
        key = "next-${n.key}", eyebrow = n.eyebrow, title = n.title, body = n.body,
        meta = null,
        actions = listOfNotNull(action?.let { CardAction(it, n.actionLabel ?: "Open", label) })
    )
}

/** The route for a next-step key; null for keys with no route. */
fun nextStepRoute(key: String): String? = when (key) {
    "passports" -> "open:travellers"
    "sign" -> "link:agreement"
    "pay_fee" -> "open:fee"
    "flight_brief" -> "agent:flight_brief"
    else -> null
}

// ── The operator's pay-here state, bound to the trip it arrived for ──

fun opPayStateFor(st: AppState, tripId: String?): String? =
    st.opPay?.takeIf { tripId != null && it.tripId == tripId }?.state

// ── The options screen and the operator's answer ──

const val REQUEST_CONFIRMATION = "Request confirmation"
const val CONFIRMATION_REQUESTED = "Confirmation requested"

/**
 * The option a request is waiting on: this device's request for the
 * trip unless it was cancelled, else the served confirmation.
 */
fun requestedOptionId(choice: ChoiceView?, j: JourneyView?, tripId: String?): String? =
    (choice?.takeIf { it.tripId == tripId && it.state != "cancelled" }?.optionId)
        ?: j?.confirmation?.optionId

/** Whose pick a cell is: the requested option marks YOURS alone; with
 *  no request, the suggested option marks OURS. */
fun pickMark(optionId: String, requested: String?, suggested: String?): PickMark? = when (requested) {
    // A standing request removes the suggested mark from every other option, so at most one cell
    // is ever marked.
    null -> if (optionId == suggested) PickMark.OURS else null
    optionId -> PickMark.YOURS
    else -> null
}

/**
 * One compare column's spoken name: its label, price, whose pick it is,
 * then "details".
 */
fun compareHeadLabel(label: String, price: String?, mark: PickMark?): String {
    val p = if (price.isNullOrBlank()) "" else ", $price"
    val m = when (mark) {
        PickMark.YOURS -> ", your pick"
        PickMark.OURS -> ", our pick"
        null -> ""
    }
    // For example "A, 9000, our pick, details". A blank price and no mark leave "A, details".
    return "$label$p$m, details"
}

/**
 * While a request stands, every option other than the requested one is
 * paused.
 */
fun optionPaused(optionId: String, requested: String?): Boolean =
    requested != null && optionId != requested

/**
 * The answer shown beneath a request: the served operator answer, else
 * a "checking" answer built from this device's request or the served
 * confirmation. Null when there is neither.
 */
fun answerView(j: JourneyView?, choice: ChoiceView?): OperatorAnswerView? {
    // A served operator answer always wins over the built checking answer.
    j?.operatorAnswer?.let { return it }
    // A choice saved on this device alone is enough to build the checking answer, even before the
    // server holds a confirmation.
    if (choice == null && j?.confirmation == null) return null
    return OperatorAnswerView(
        "checking",
        choice?.label?.let { "Checking availability · $it" },
        "Checking availability",
        CHOSEN_ASKED_TITLE,
        choice?.readBack?.let { "$it Nothing is booked yet." }
            ?: "They confirm the aircraft, crew and price, usually within a few hours. Nothing is booked yet.",
        ANSWER_FALLBACK_STEPS,
        null,
        choice?.optionId ?: j?.confirmation?.optionId,
        null, null, false, null, null, false, null, null, false, null
    )
}

/** The options screen's mode: at `options` with options ready, ANSWER
 *  once a request stands and ASK before; at `chosen`, ANSWER while an
 *  operator answer is served and nothing is secured. Null otherwise. */
fun optionsMode(j: JourneyView?, o: TripOptions?, requested: String?): OptionsMode? = when {
    j == null -> null
    j.stage == "options" && o != null && o.ready ->
        if (requested != null) OptionsMode.ANSWER else OptionsMode.ASK
    // At `chosen` the answer shows only until something is secured.
    j.stage == "chosen" && j.operatorAnswer != null && j.secure == null -> OptionsMode.ANSWER
    else -> null
}

/** "YOUR PICK" / "OUR PICK". */
const val YOUR_PICK = "YOUR PICK"
const val OUR_PICK = "OUR PICK"

const val REQUESTED_LINE = "We'll check with the operator and come back to you. Nothing is booked yet."

/**
 * Three, the same count as ANSWER_FALLBACK_STEPS.
 */
const val ANSWER_STEPS = 3
const val CHOSEN_ASKED_TITLE = "We have asked the operator"

/** The steps shown beneath a request while no served answer exists. */
val ANSWER_FALLBACK_STEPS = listOf(
    AnswerStep("Asked the operator", true, false),
    AnswerStep("Operator confirms aircraft, crew and price", false, true),
    AnswerStep("You pay the deposit", false, false)
)

const val OPTIONS_NEXT_FALLBACK = "Next: pick one and we ask the operator to confirm it. Nothing is booked."

const val PICK_PHOTO_HEIGHT = 150
const val PICK_CARD_HEIGHT = 336

/** Fixed height of every stage card (change, refund, cancel, agreement, secure), so swapping one for another never moves the page. */
val STAGE_CARD_HEIGHT = 240.dp
const val OPTION_ROW_COMPACT = 68
const val ANSWER_SLOT_HEIGHT = 304
const val OPTIONS_SECTION_LINE = 36
const val OPTIONS_SUB_LINE = 22
const val OPTIONS_CHIPS_ROW = 40

/**
 * The confirm button's label: the served one, else "Request confirmation".
 */
fun optionActionLabel(j: JourneyView?): String =
    j?.nextStep?.optionActionLabel ?: "Request confirmation"

/**
 * The options header's sub line: the answer's header, the served sub
 * line, else a line with the option count.
 */
fun optionsSubLine(j: JourneyView?, o: TripOptions?, answer: OperatorAnswerView?): String =
    answer?.header
        ?: j?.nextStep?.subLine
        ?: (o?.options?.size?.let { "$it ${if (it == 1) "option" else "options"} · our pick first · all-in prices for the whole aircraft" })
        ?: ""

/**
 * The one line under the options. In ask mode it is the instruction; in
 * answer mode the answer's turn text, else the whose-turn line.
 */
fun optionsNextLine(j: JourneyView?, mode: OptionsMode, answer: OperatorAnswerView?): String =
    when (mode) {
        // Ask mode never uses the whose-turn line.
        OptionsMode.ASK -> j?.nextStep?.nextLine ?: OPTIONS_NEXT_FALLBACK
        // In answer mode the whose-turn line is computed without the operator's pay-here state.
        OptionsMode.ANSWER -> answer?.turnText
            ?: whoseTurn(j)?.text ?: TURN_NOTHING
    }

/**
 * The options pane's trip line: the lead word, the departure day and the
 * passenger count, each where known.
 */
fun optionsEyebrow(trip: TripView, lead: String = "Next trip"): String =
    listOfNotNull(
        lead,
        Day.parse(trip.departureDate)?.short,
        trip.passengers?.let { "$it ${if (it == 1) "passenger" else "passengers"}" },
    ).joinToString(" · ")

/** "Lydd → Oostend" from the stored place names, with a dash for a
 *  missing end. */
fun optionsRouteTitle(trip: TripView): String =
    listOf(
        trip.originName ?: trip.origin,
        trip.destinationName ?: trip.destination ?: trip.place,
    ).joinToString(" → ") { it?.let(::placeName) ?: "—" }

/** The options other than the lead. */
fun optionsRest(o: TripOptions?, lead: String?): List<TripOption> =
    o?.options.orEmpty().filter { it.id != lead }

/** A status line resolved to what will draw: the until text with the
 *  time left, or null once its end has passed; otherwise the typical
 *  timing. */
fun statusClock(s: StatusLineView?, nowMs: Long): StatusClock? {
    if (s == null) return null
    val u = s.untilText
    if (u != null) {
        val endsAt = s.endsAtMs
        // A status line whose end has passed draws nothing, and it never falls back to the typical
        // timing.
        if (endsAt != null && endsAt <= nowMs) return null
        // With no end time the until text stands alone; with one, 90 minutes left reads "<until> ·
        // about 2 more hours".
        val left = endsAt?.let { remainingWords(it - nowMs) }
        return StatusClock(if (left != null) "$u · $left" else u, s.atExpiry)
    }
    return s.typical?.let { StatusClock(it, null) }
}

/** The time left in words — "less than an hour more", "about 5 more
 *  hours", "about 3 more days". Null at zero or less. */
fun remainingWords(ms: Long): String? {
    // Beyond 48 hours, ms / 3_600_000L first drops to whole hours, then /24.0 is rounded half to
    // even: 60 hours is 2.5, which gives "about 2 more days", and 84 hours is 3.5, which gives 4.
    if (ms <= 0) return null
    val minutes = ms / 60_000.0
    return when {
        minutes < 60 -> "less than an hour more"
        minutes < 60 * 48 -> {
            // kotlin.math.round rounds halves to even, so 90 minutes gives "about 2 more hours"
            // and 150 minutes also gives 2. Anything under 48 hours stays in hours, up to "about
            // 48 more hours".
            val hours = kotlin.math.round(minutes / 60).toLong()
            "about $hours more ${if (hours == 1L) "hour" else "hours"}"
        }
        else -> "about ${kotlin.math.round(ms / 3_600_000L / 24.0).toLong()} more days"
    }
}

/** The stages before an option is confirmed; money stays hidden while the journey is in one. */
val PRE_CONFIRMATION_STAGES = setOf("enquiry", "searching", "options", "chosen")

/**
 * Whether money is shown. The wallet's or the journey's own
 * `moneyVisible` wins where it exists; otherwise it is shown past the
 * pre-confirmation stages, or when there is no journey.
 */
fun documentsOpen(j: JourneyView?, w: Wallet? = null): Boolean =
    w?.moneyVisible ?: j?.moneyVisible ?: (j == null || j.stage !in PRE_CONFIRMATION_STAGES)
