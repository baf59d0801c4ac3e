package ai.rentafen.app

/**
 * Sends a message to the team through [help].
 */
suspend fun messageTeamAction(help: HelpEngine) = help.messageTeam()
