/*
 * Names three stages, EMAIL, SENT and CODE, with ordinals zero through two.
 */
package ai.rentafen.app

enum class CodeStage { EMAIL, SENT, CODE }
