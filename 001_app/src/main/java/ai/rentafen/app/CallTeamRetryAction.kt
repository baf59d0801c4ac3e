package ai.rentafen.app

/**
 * Places the call to the team again, identical to [callTeamAction].
 */
suspend fun callTeamRetryAction(help: HelpEngine) = help.callTeam()
