/*
 * Sealed hierarchy of dialler states, letting a when over PhoneState be exhaustive; singleton
 * states carry no data.
 */
package ai.rentafen.app

/** Where the app is in its dialler lifecycle. */
sealed class PhoneState {
    data object SignedOut : PhoneState()
    data object SigningIn : PhoneState()
    data object Ready : PhoneState()
    data class Ringing(val from: String) : PhoneState()
    data object Connecting : PhoneState()
    /**
     * connected defaults to false unless passed explicitly.
     */
    data class InCall(val muted: Boolean, val route: AudioRoute, val connected: Boolean = false) : PhoneState()
    data class Ended(val reason: String) : PhoneState()
    data class Failed(val message: String) : PhoneState()
}
