/*
 * Names four camera access states: granted, ask, denied and none.
 */
package ai.rentafen.app

enum class CameraAccess { GRANTED, ASK, DENIED, NONE }
