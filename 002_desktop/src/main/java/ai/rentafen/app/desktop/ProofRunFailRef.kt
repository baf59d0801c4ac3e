/*
 * Wraps the harness's fail call as a plain function taking a message.
 */
package ai.rentafen.app.desktop

import net.seq1.kit.desktop.E2eHarness

/** A typed `E2eHarness.fail` reference. */
internal class ProofRunFailRef(private val harness: E2eHarness) : (String) -> Unit {
    /**
     * Passes the message to harness.fail unchanged.
     */
    override fun invoke(message: String) = harness.fail(message)
}
