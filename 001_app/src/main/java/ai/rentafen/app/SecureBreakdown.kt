/*
 * Display strings for a fee, a balance and totals, with balanceDueText optional.
 */
package ai.rentafen.app

data class SecureBreakdown(
    val feeLabel: String, val feeText: String,
    val balanceLabel: String, val balanceText: String,
    val totalText: String, val sumText: String,
    val balanceDueText: String? = null,
)
