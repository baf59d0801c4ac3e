package ai.rentafen.app

/**
 * Reports that something is wrong through [help].
 */
suspend fun somethingWrongAction(help: HelpEngine) = help.somethingWrong()
