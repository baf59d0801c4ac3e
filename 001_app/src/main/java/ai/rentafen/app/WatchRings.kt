/*
 * Returns true for every call state except Ringing.
 */
package ai.rentafen.app

fun ClientCallState.isNotRinging(): Boolean = this !is ClientCallState.Ringing
