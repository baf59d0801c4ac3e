/*
 * Enum with exactly two values, OURS and YOURS, and no members.
 */
package ai.rentafen.app

enum class PickMark { OURS, YOURS }
