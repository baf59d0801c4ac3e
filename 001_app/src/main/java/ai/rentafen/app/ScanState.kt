/*
 * Holds one scan's state as a plain class, so equals and hashCode can handle the captured shot
 * bytes explicitly.
 */
package ai.rentafen.app

class ScanState(
    val kind: ScanKind,
    val stage: ScanStage,
    val shot: ByteArray? = null,
    val notice: String? = null,
    val torch: Boolean = false,
) {
    /**
     * Kind is not a parameter, so every copy keeps the original scan kind.
     */
    fun copy(
        stage: ScanStage = this.stage,
        shot: ByteArray? = this.shot,
        notice: String? = this.notice,
        torch: Boolean = this.torch,
    ): ScanState = ScanState(kind, stage, shot, notice, torch)

    // Shots compare by identity; the hash uses only their size.
    override fun equals(other: Any?): Boolean =
        other is ScanState && other.kind == kind && other.stage == stage && other.shot === shot && other.notice == notice && other.torch == torch
    override fun hashCode(): Int = listOf(kind, stage, shot?.size, notice, torch).hashCode()
}
