/*
 * Wraps DeskHarness.runStep as a (name, ok) function bound to one steps list.
 */
package ai.rentafen.app

internal class DeskHarnessStep(
    private val steps: MutableList<Pair<String, Boolean>>,
) : ((String, Boolean) -> Unit) {
    override fun invoke(name: String, ok: Boolean) = DeskHarness.runStep(steps, name, ok)
}
