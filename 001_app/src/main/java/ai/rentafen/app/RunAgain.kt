package ai.rentafen.app

/** Runs the action handed to signedOutIf. */
internal suspend fun DeskEngine.runAgain(again: suspend () -> Unit) = again()
