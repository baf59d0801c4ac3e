/*
 * Names four call stages: idle, dialling, in call and wrap-up.
 */
package ai.rentafen.app

enum class CallPhase { IDLE, DIALLING, IN_CALL, WRAP_UP }
