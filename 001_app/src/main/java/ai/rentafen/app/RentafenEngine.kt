package ai.rentafen.app

/**
 * Pure logic the screens call: timings, notices, sign-in input checks, error wording and
 * tab visibility.
 */

// --- Launch restore timings -------------------------------------------------------------

/** The restore hold's outer bound. */
const val RESTORE_HOLD_MAX_MS: Long = 3_500L

/** The settle time after a review step. */
const val REVIEW_SETTLE_MS: Long = 1_500L

/** The launch surface's minimum on-screen time. */
const val LAUNCH_MIN_MS: Long = 1_600L

// --- Notices and step-up reasons -------------------------------------------------------

/** Shown after the account is deleted and the user signed out. */
const val ACCOUNT_DELETED_NOTICE = "Your account has been deleted and you are signed out."

/** Shown when the app session is over. */
const val SESSION_ENDED = "Your app session has ended. Open the link in your latest Rentafen email to sign in again."

// Step-up reasons.
const val STEP_UP_SIGN = "sign"
const val STEP_UP_SIGNED_COPY = "signed_copy"
const val STEP_UP_DOCUMENT_PREFIX = "document:"
const val STEP_UP_ESIGN = "esign"

/** The ASCII digits of a typed code, at most six; everything else dropped. */
fun cleanCode(raw: String): String = raw.filter { it in '0'..'9' }.take(6)

/** Local email shape only: a client pre-gate so obvious typos never become sends. */
fun looksLikeEmail(raw: String): Boolean {
    val e = raw.trim()
    val at = e.indexOf('@')
    return e.length in 5..254 && at > 0 && at == e.lastIndexOf('@') &&
        e.indexOf('.', at) > at + 1 && !e.endsWith(".") && e.none { it.isWhitespace() }
}

/** Is this reply a step-up demand ("step_up_required:<reason>")? The code before the first
 * ':' must match exactly. */
fun isStepUpRequired(r: ToolReply): Boolean =
    str(r.result, "error")?.substringBefore(':')?.trim() == "step_up_required"

/** The sentence for a wire error code; falls back to the text after ':' or [ToolReply.error]. */
fun codeErrorMessage(r: ToolReply): String {
    // Offline is checked first, so it wins over any error code in the result.
    if (r.offline) return "No connection. Check your signal and try again."
    // A result with no "error" field uses the reply's own error text.
    val raw = str(r.result, "error") ?: return r.error()
    // Only the part before the first ':' selects the sentence. For unknown codes, "foo: Bad input"
    // gives "Bad input", "foo" gives "foo", and "foo:" falls back to the reply's error.
    return when (raw.substringBefore(':').trim()) {
        "wrong_code" -> "That code is not right. Check the latest email and try again."
        "expired" -> "That code has run out. Ask for a new one."
        "rate_limited" -> "Too many requests. Wait a few minutes, then try again."
        "too_many_attempts" -> "Too many wrong tries on that code. Ask for a new one."
        "blocked_use_email_link" -> "For your security, open the sign-in link in your latest Rentafen email instead."
        "unavailable" -> "Sign in is not available for this address. Try another email address."
        else -> raw.substringAfter(':', raw).trim().ifEmpty { r.error() }
    }
}

/**
 * The tabs this user sees, in order: the Desk tab is hidden unless granted.
 */
fun visibleTabs(st: AppState): List<Tab> = Tab.entries.filter { it != Tab.DESK || st.deskGranted }
