package ai.rentafen.app

/**
 * The states the mark can draw. THINKING and STREAMING dim to [MarkLight.THINKING_FLOOR] while
 * the phone moves (see [MarkLight.level]); the others always render at full light.
 */
enum class MarkState {
    STILL,
    IDLE,
    /**
     * MarkLight.level's when has no else branch, so every new state must be added there.
     */
    THINKING,
    STREAMING,
    ERROR,
}
