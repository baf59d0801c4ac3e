/*
 * Holds receipt wording, document title and subtitle, and a flag marking whether it is available.
 */
package ai.rentafen.app

data class FeeReceipt(
    val title: String,
    val headline: String,
    val body: String,
    val docTitle: String,
    val docSub: String,
    val saveLabel: String,
    val available: Boolean,
)
