package ai.rentafen.app

/**
 * Places a call to the team through [help].
 */
suspend fun callTeam(help: HelpEngine) = help.callTeam()
