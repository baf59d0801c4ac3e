package ai.rentafen.app

import net.seq1.kit.ui.ThemeMode

/**
 * The app's whole UI state, one immutable snapshot. Every field has a default,
 * so `AppState()` is the signed-out starting point.
 */
data class AppState(
    val phase: Phase = Phase.SIGNED_OUT,

    /* auth */
    val signInError: String? = null,
    /** Which stage the code sign-in is showing: the email step first, then the code step. */
    val codeStage: CodeStage = CodeStage.EMAIL,
    /** The address typed at the email step. */
    val signInEmail: String? = null,
    val codeBusy: Boolean = false,
    val codeNotice: String? = null,
    val signedInByCode: Boolean = false,

    /* launch */ val splash: Boolean = false,

    /* data */
    val trips: List<TripView> = emptyList(),
    val homeTripId: String? = null,
    val checklist: Map<String, Boolean> = emptyMap(),
    val timeline: Timeline? = null,
    /** Hero image bytes, keyed by trip id. */
    val heroImages: Map<String, ByteArray> = emptyMap(),
    val heroFallbackShown: Set<String> = emptySet(),

    /* session */
    val sessionExpiresAt: String? = null,

    val platform: String? = null,

    /* ui */
    val tab: Tab = Tab.TRIPS,
    val sheetOpen: Boolean = false,
    val agent: List<AgentItem> = emptyList(),
    val thinking: Boolean = false,
    val rating: TurnRating? = null,
    val conversationId: String? = null,
    val push: PushState = PushState.NOT_ASKED,
    val rateUrl: String? = null,
    val offline: Boolean = false,
    /** The last user-facing failure, for the screens that render one. */
    val lastError: String? = null,

    val refreshing: Boolean = false,
    /** The appearance preference; null until it is known. */
    val theme: ThemeMode? = null,

    /** The flight-status screen is up; `tab` stays where it was underneath. */
    val statusOpen: Boolean = false,
    /** The fee-explanation screen is up; `tab` stays where it was underneath. */
    val feeOpen: Boolean = false,
    val fee: FeeScreen? = null,
    val feeBusy: Boolean = false,
    val feeNotice: String? = null,
    val secureChecking: String? = null,

    /* cancellation */
    val tripCancel: TripCancelView? = null,
    val cancelOpen: Boolean = false,
    val cancelSheet: String? = null,
    val cancelNote: String = "",
    val cancelBusy: Boolean = false,
    val cancelNotice: String? = null,

    /* change a trip */
    val tripChange: TripChangeView? = null,
    val changeSheetOpen: Boolean = false,
    val changeKind: String? = null,
    val changeValue: String = "",
    val changeNote: String = "",
    val changeBusy: Boolean = false,
    val changeNotice: String? = null,

    /* refund */
    val refund: RefundView? = null,
    val refundAddressOpen: Boolean = false,
    val refundAddress: String = "",
    val refundBusy: Boolean = false,
    val refundNotice: String? = null,

    /** Null means not fetched yet. */
    val messages: List<TripMessage>? = null,
    val messageSending: Boolean = false,
    val messageNotice: String? = null,
    val threadCut: Set<String>? = null,
    val revealOptions: Boolean = false,
    val wallet: Wallet? = null,
    val passportUploading: Boolean = false,

    /* identity */
    val scan: ScanState? = null,
    val document: DocumentViewerState? = null,
    val esign: EsignState? = null,
    val postTrip: PostTrip? = null,
    val postTripFor: String? = null,
    val postTripLoading: Boolean = false,
    val ratingBusy: Boolean = false,
    val ratingNotice: String? = null,
    val walletNotice: String? = null,

    /* travellers */
    val travellers: Travellers? = null,

    /* The traveller the scan lands on (0 = primary). */
    val scanFor: Int = 0,
    val uploadingIndex: Int = 0,
    val travellerForm: TravellerFormState? = null,

    /* step-up · signing key */
    val stepUpRequired: Boolean = false,
    val signingKey: SigningKeyStatus = SigningKeyStatus.NONE,
    val signingKeyId: String? = null,
    val signingKeyStorage: String? = null,
    val stepUpOpen: Boolean = false,
    val stepUpPending: String? = null,
    val stepUpBusy: Boolean = false,
    val stepUpNotice: String? = null,
    /** Whether [stepUpNotice] is shown as an error rather than a hint. */
    val stepUpError: Boolean = false,

    // chips — AGENT_CHIPS until replaced.
    val chips: List<Pair<String, String>> = AGENT_CHIPS,

    val noTrip: Boolean = false,

    /* no-trip home data */
    val noTripChips: List<Pair<String, String>> = emptyList(),
    val deskGranted: Boolean = false,
    val deskShift: String = "none",
    val returningSummary: String? = null,
    val openEnquiries: Int = 0,

    /* account */
    /** The profile backing the account surface. Null until read. */
    val profile: Profile? = null,
    val accountSheet: AccountSheet? = null,
    val accountBusy: Boolean = false,
    val accountNotice: String? = null,
    val accountError: Boolean = false,
    /** A pending email change, held between submit and code confirmation. */
    val emailChangeTo: String? = null,

    /* new trip */
    val newTrip: Boolean = false,

    /* trip edit */
    val editSheetOpen: Boolean = false,
    val editSheet: TripEditSheet? = null,
    val editNotice: String? = null,
    val dockPrefill: String? = null,

    /* Per-trip journey documents, keyed by trip id. */
    val journeys: Map<String, JourneyView> = emptyMap(),

    val optionsNew: Map<String, String> = emptyMap(),

    /* options & compare */
    val tripOptions: TripOptions? = null,
    val compareOpen: Boolean = false,
    val compare: CompareView? = null,
    val compareBusy: Boolean = false,
    val compareNotice: String? = null,
    val compareSelected: String? = null,
    val optionDetail: String? = null,
    val optionImages: Map<String, ByteArray> = emptyMap(),
    val signedCopy: SignedCopyState? = null,
    val agreementRead: Set<String> = emptySet(),

    /* operator payment */
    val opPay: OperatorPayScreen? = null,
    val payments: PaymentsView? = null,
    val paidSheet: PaidSheetState? = null,
    val choose: ChooseState? = null,
    val share: ShareState? = null,
    val choice: ChoiceView? = null,
    val decline: DeclineState? = null,
    val operatorQuestions: OperatorQuestions? = null,
    val askOperator: AskOperatorState? = null,

    /* layout */
    val layout: WideLayout = WideLayout.PHONE,
    val tripFilter: TripFilter = TripFilter.ALL
) {
    /** The home trip's journey document, if loaded. */
    val homeJourney: JourneyView? get() = homeTrip?.let { journeys[it.id] }

    // Every input comes from homeTrip. That trip falls back to the first trip when homeTripId is
    // null or matches no trip, and is null only when trips is empty.
    val requestedId: String? get() = requestedOptionId(choice, homeJourney, homeTrip?.id)

    // Null until a journey document is loaded for the home trip's id.
    val homeSecure: SecureView? get() = homeJourney?.secure

    /** The pane the trips tab shows; documents whenever there is no trip. */
    val pane: TripPane get() = if (noTrip) TripPane.DOCUMENTS else tripPaneFor(homeJourney)

    // False whenever noTrip is set, because pane is then DOCUMENTS. Otherwise the options document
    // must be ready and either unkeyed or keyed to the home trip. An options document still held
    // for another trip keeps the pane hidden.
    val optionsPaneShown: Boolean
        get() = pane == TripPane.OPTIONS &&
            tripOptions?.let { it.ready && (it.tripId == null || it.tripId == homeTrip?.id) } == true

    /** The options document when it is unkeyed or belongs to the home trip. */
    val homeOptions: TripOptions? get() = tripOptions?.takeIf { it.tripId == null || it.tripId == homeTrip?.id }

    // Always exactly one element, the current pane.
    val panes: List<TripPane> get() = listOf(pane)

    /* the trip the whole surface is about. */
    val homeTrip: TripView? get() = trips.firstOrNull { it.id == homeTripId } ?: trips.firstOrNull()

    /** The wallet when it belongs to the home trip, or when either side has no trip to match. */
    val tripWallet: Wallet?
        get() = wallet?.takeIf { it.forTrip == null || homeTrip == null || it.forTrip == homeTrip?.id }

    // Only these three phases count as signed in. RESTORING is included, so a session being
    // restored at launch already reads as signed in.
    val signedIn: Boolean get() = phase == Phase.RESTORING || phase == Phase.FIRST_RUN || phase == Phase.HOME

    /** The dock chips — the no-trip set when there is no trip. */
    val shownChips: List<Pair<String, String>> get() = if (noTrip) noTripChips else chips

    /** The name of the screen currently shown. */
    val screen: String
        get() = when {
            // The first matching branch wins, so the launch and first-run phases outrank any open
            // tab or screen. Any other phase, including signed out, falls through to the tab and
            // trip checks below.
            phase == Phase.RESTORING -> "launch"
            phase == Phase.FIRST_RUN -> "first_run"
            // The wallet, account and desk tabs outrank noTrip, so those tabs keep their own names
            // on the no-trip home.
            tab == Tab.WALLET -> "wallet"
            tab == Tab.ACCOUNT -> "account"
            tab == Tab.DESK -> "desk"
            // The no-trip home outranks the new-trip, flight-status and compare flags. While
            // noTrip is set, those flags are never reported even if they are on.
            noTrip -> "no_trip_home"
            newTrip -> "new_trip"
            statusOpen -> "flight_status"
            compareOpen -> "trip_compare"
            else -> when (pane) {
                TripPane.OPTIONS -> "trip_options"
                TripPane.DOCUMENTS -> "trip_documents"
            }
        }
}
