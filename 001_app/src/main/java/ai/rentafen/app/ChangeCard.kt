/*
 * Holds one request's status text and heading with an ordered ChangeStep list, ChangeAction list
 * and a body that may be null.
 */
package ai.rentafen.app

data class ChangeCard(
    val requestId: String,
    val kind: String,
    val status: String,
    val head: String,
    val steps: List<ChangeStep>,
    val body: String?,
    val actions: List<ChangeAction>,
)
