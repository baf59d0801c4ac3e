package ai.rentafen.app

/**
 * Places a call to the team through [help].
 */
suspend fun callTeamAction(help: HelpEngine) = help.callTeam()
