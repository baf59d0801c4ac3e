/*
 * One labelled step whose state is a plain String and whose sub text may be null.
 */
package ai.rentafen.app

data class ChangeStep(val label: String, val sub: String?, val state: String)
