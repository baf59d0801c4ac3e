package ai.rentafen.app

import kotlinx.coroutines.flow.StateFlow

/**
 * The salesperson's desk phone, as the app sees it.
 */
interface DeskPhone {

    /** Where the line stands right now. Observable from any screen. */
    val state: StateFlow<PhoneState>

    /** Connects the line with the given login token. */
    fun signIn(loginToken: String)

    /** Leaves. */
    fun signOut()

    /** Picks up the ringing incoming leg. */
    fun answer()

    /** Declines it. */
    fun decline()

    /** Ends the live leg. */
    fun hangUp()

    /** One DTMF digit. */
    fun dtmf(digit: String)

    fun setMute(muted: Boolean)

    fun setRoute(route: AudioRoute)

    /** Where the call can go, so the desk is offered only what the phone has. */
    fun routes(): List<AudioRoute>

    /**
     * Ensures the permissions a call needs.
     * Returns whether the call can happen now. The default is true, so a phone
     * with no permission step never has to override it.
     */
    suspend fun ensurePermissions(): Boolean = true
}

/**
 * The route after [current], cycling through [available].
 *
 * Returns [current] when nothing is available.
 */
fun nextRoute(current: AudioRoute, available: List<AudioRoute>): AudioRoute {
    // Checked first because mod by a size of zero throws; with no routes there is nothing to cycle
    // to.
    if (available.isEmpty()) return current
    // A miss gives -1, and (-1 + 1) mod n is 0. With three routes, the last at index 2 gives (2 +
    // 1) mod 3 = 0, so it wraps to the first.
    val at = available.indexOf(current)
    // indexOf misses if the current route has since gone (the headphones were
    // unplugged). Start from the first available.
    return available[(at + 1).mod(available.size)]
}

/**
 * What the phone block tells the rep, in one calm line.
 *
 * A pure function of the state, readable at a glance against [PhoneState].
 */
fun phoneLine(p: PhoneState): String = when (p) {
    // The when has no else branch, so a new PhoneState case will not compile until it gets its
    // line here.
    PhoneState.SignedOut -> "The desk line is off."
    PhoneState.SigningIn -> "Connecting the desk line…"
    PhoneState.Ready -> "Desk line ready. Your call rings here."
    is PhoneState.Ringing -> "Desk call ringing. Answer to hear the client's details."
    PhoneState.Connecting -> "Answering…"
    is PhoneState.InCall -> if (p.connected) "Connecting the client. You are recorded, as the opening line says."
    else "Listen, then press Connect to dial the client."
    is PhoneState.Ended -> p.reason
    is PhoneState.Failed -> p.message
}
