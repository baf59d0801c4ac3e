package ai.rentafen.app

/**
 * Places the call to the team again, identical to [callTeam].
 */
suspend fun callUsInstead(help: HelpEngine) = help.callTeam()
