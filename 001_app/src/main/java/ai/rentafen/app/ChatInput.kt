/*
 * Enum with a single constant, AGENT, so an exhaustive when over it needs one branch.
 */
package ai.rentafen.app

enum class ChatInput { AGENT }
