package ai.rentafen.app

/** Audio health counters. */
data class DeskAudioStats(
    val inboundFrames: Long,
    val inboundPeakRms: Double,
    val inboundSpeechFrames: Long,
    val outboundFramesPushed: Long,
    val bytesSent: Long,
    val bytesReceived: Long,
    val packetsReceived: Long,
)
