package ai.rentafen.app

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceGatheringState
import dev.onvoid.webrtc.RTCIceServer
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCRtpTransceiver
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.RTCStatsType
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.MediaDevices
import dev.onvoid.webrtc.media.audio.AudioDevice
import dev.onvoid.webrtc.media.audio.AudioDeviceModule
import dev.onvoid.webrtc.media.audio.AudioDeviceModuleBase
import dev.onvoid.webrtc.media.audio.AudioOptions
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.audio.AudioTrackSink
import dev.onvoid.webrtc.media.audio.CustomAudioSource
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The desktop desk line over WebRTC: Verto signalling via [VertoClient] and the
 * desktop WebRTC natives.
 *
 *  - Invite → apply the remote offer → create answer → [VertoClient.answer].
 *  - Audio: the inbound WebRTC track is metered; outbound is either the real
 *    mic through an [AudioDeviceModule], or, for synthetic rigs, a
 *    [CustomAudioSource] fed PCM at real-time pace in 10 ms frames with a
 *    [HeadlessAudioDeviceModule].
 *  - Sign-in: a renewal timer fires before the token expires. An expiring
 *    sign-in during a call is deferred until the call ends.
 */
class DesktopDeskPhone(
    private val synthetic: String? = syntheticFromEnv(),
    // RENTAFEN_DESK_SIGNAL points the line at another signalling server (the stand-in in stubs/signal).
    private val url: String = System.getenv("RENTAFEN_DESK_SIGNAL") ?: "wss://rtc.telnyx.com"
) : DeskPhone {

    private val _state = MutableStateFlow<PhoneState>(PhoneState.SignedOut)
    override val state: StateFlow<PhoneState> = _state.asStateFlow()

    private val verto = VertoClient(Listener(), url)

    private fun set(p: PhoneState) { _state.value = p }

    // ── Signalling ───────────────────────────────────────────────────────────

    override fun signIn(loginToken: String) {
        // Connecting counts as live too, so a sign-in cannot drop a call that is being answered.
        if (_state.value is PhoneState.Ringing || _state.value is PhoneState.InCall ||
            _state.value == PhoneState.Connecting) return // never disturb a live call
        set(PhoneState.SigningIn)
        verto.connect(loginToken)
        // Renew before expiry (5 min early). A renewal mid-call is deferred.
        expiryTimer?.cancel(false)
        VertoClient.tokenExpiry(loginToken)?.let { exp ->
            val msUntil = exp * 1000 - System.currentTimeMillis() - 5 * 60_000
            expiryTimer = verto.later(msUntil.coerceAtLeast(60_000)) {
                // A non-null callId means ringing or in a call; ended() performs the deferred
                // renewal.
                if (callId != null) {
                    renewAfterCall = true
                } else {
                    verto.disconnect()
                    set(PhoneState.Failed("The desk line sign-in has expired. Renewing…"))
                }
            }
        }
    }

    override fun signOut() {
        expiryTimer?.cancel(false); expiryTimer = null
        // The bye is sent before disconnecting, while the socket is still open.
        callId?.let { verto.bye(it, false) }
        verto.disconnect()
        // Teardown and the state change run on the signalling thread, the same as the other call
        // handlers.
        verto.post { teardown(); set(PhoneState.SignedOut) }
    }

    override fun answer() {
        verto.post {
            val invite = verto.invite ?: return@post
            // Ignored unless the pending invite is still the ringing call.
            if (_state.value !is PhoneState.Ringing || invite.callId != callId) return@post
            set(PhoneState.Connecting)
            // Any exception while setting up media ends the call.
            runCatching { startMedia(invite) }.onFailure { ended("The call could not be answered.") }
        }
    }

    override fun decline() {
        verto.post {
            val id = callId ?: return@post
            verto.bye(id, true)
            ended("Declined.")
        }
    }

    override fun hangUp() {
        verto.post {
            callId?.let { verto.bye(it, false) }
            ended("Call ended.")
        }
    }

    override fun dtmf(digit: String) {
        verto.post {
            val id = callId ?: return@post
            if (_state.value !is PhoneState.InCall) return@post
            verto.dtmf(id, digit)
            // Pressing 1 acknowledges the call; track it locally.
            if (digit == "1") {
                // Kept in a field so an InCall state created later still carries the
                // acknowledgement; cleared per invite and at teardown.
                connected = true
                (_state.value as? PhoneState.InCall)?.let { set(it.copy(connected = true)) }
            }
        }
    }

    override fun setMute(muted: Boolean) {
        verto.post {
            localTrack?.setEnabled(!muted)
            this.muted = muted
            (_state.value as? PhoneState.InCall)?.let { set(it.copy(muted = muted)) }
        }
    }

    override fun setRoute(route: AudioRoute) {
        verto.post {
            if (route !in routes()) return@post
            val module = audioDeviceModule
            // Each direction is restarted only when a device is found; null keeps the current one.
            // A failed switch still updates the route shown in state.
            if (synthetic == null && module is AudioDeviceModule) {
                runCatching {
                    val (playout, recording) = devicesFor(route)
                    playout?.let {
                        module.stopPlayout(); module.setPlayoutDevice(it)
                        module.initPlayout(); module.startPlayout()
                    }
                    recording?.let {
                        module.stopRecording(); module.setRecordingDevice(it)
                        module.initRecording(); module.startRecording()
                    }
                }
            }
            // Synthetic rigs have no real device to move.
            this.route = route
            (_state.value as? PhoneState.InCall)?.let { set(it.copy(route = route)) }
        }
    }

    /** Headset by a name heuristic (webrtc-java 0.14, whose natives load here, has no form factor). */
    private fun isHeadset(d: AudioDevice) =
        d.name.contains(Regex("headset|headphone|airpods|earbud|buds", RegexOption.IGNORE_CASE))

    /** Real output/input devices for a route: speaker = system default, headset =
     *  the first headset device. */
    private fun devicesFor(route: AudioRoute): Pair<AudioDevice?, AudioDevice?> {
        val module = audioDeviceModule ?: return null to null
        val outputs = runCatching { module.playoutDevices }.getOrDefault(emptyList())
        val inputs = runCatching { module.recordingDevices }.getOrDefault(emptyList())
        if (route == AudioRoute.HEADSET) {
            // The headset output and input are chosen separately, so either may be null.
            return outputs.firstOrNull { isHeadset(it) } to inputs.firstOrNull { isHeadset(it) }
        }
        // Falls back to the first listed device when the default lookup throws or returns null.
        val defOut = runCatching { MediaDevices.getDefaultAudioRenderDevice() }.getOrNull()
            ?: outputs.firstOrNull()
        val defIn = runCatching { MediaDevices.getDefaultAudioCaptureDevice() }.getOrNull()
            ?: inputs.firstOrNull()
        return defOut to defIn
    }

    override fun routes(): List<AudioRoute> {
        // Synthetic rigs always offer both routes.
        if (synthetic != null) return listOf(AudioRoute.SPEAKER, AudioRoute.HEADSET) // fake one for e2e rigs
        val outputs = runCatching { MediaDevices.getAudioRenderDevices() }.getOrDefault(emptyList())
        val hasHeadset = outputs.any { isHeadset(it) }
        return if (hasHeadset) listOf(AudioRoute.SPEAKER, AudioRoute.HEADSET) else listOf(AudioRoute.SPEAKER)
    }

    // ── Internals ────────────────────────────────────────────────────────────

    private inner class Listener : VertoListener {
        override fun onReady() {
            // Only these states move to Ready, so a reconnect during a call leaves the call state
            // alone.
            if (_state.value == PhoneState.SigningIn || _state.value is PhoneState.Failed ||
                _state.value == PhoneState.SignedOut) set(PhoneState.Ready)
        }
        override fun onInvite(invite: VertoInvite) {
            // A different call arriving during a call is rejected. A repeat invite with the same
            // callId resets it to Ringing.
            if (callId != null && callId != invite.callId) { verto.bye(invite.callId, true); return }
            callId = invite.callId
            connected = false
            muted = false
            set(PhoneState.Ringing(invite.callerName.ifBlank { "Travel desk" }))
        }
        override fun onBye(callId: String) {
            // A bye for any other call is ignored. One that arrives while still ringing is
            // reported as missed.
            if (callId != this@DesktopDeskPhone.callId) return
            ended(if (_state.value is PhoneState.Ringing) "Missed desk call." else "The call has ended.")
        }
        override fun onProblem(auth: Boolean, retrying: Boolean) {
            // During a call a signalling blip must not tear the call down.
            if (_state.value is PhoneState.InCall || _state.value is PhoneState.Ringing ||
                _state.value == PhoneState.Connecting) return
            set(PhoneState.Failed(if (auth) "The desk line sign-in was refused."
                                  else "The desk line dropped. Reconnecting…"))
        }
    }

    private fun ensureFactory(): PeerConnectionFactory {
        // The audio module and factory are created on the first call and reused for later calls.
        factory?.let { return it }
        val module: AudioDeviceModuleBase =
            if (synthetic != null) HeadlessAudioDeviceModule() else AudioDeviceModule()
        audioDeviceModule = module
        return PeerConnectionFactory(module).also { factory = it }
    }

    private fun startMedia(invite: VertoInvite) {
        val f = ensureFactory()
        resetStats()
        // A repeat invite for the same call replaces any media from the earlier answer.
        answerTimer?.cancel(false); answerTimer = null
        micPump?.interrupt(); micPump = null
        runCatching { peerConnection?.close() }; peerConnection = null
        runCatching { localTrack?.dispose() }; localTrack = null
        runCatching { customSource?.dispose() }; customSource = null
        answered = false
        // Each call gets a fresh peer connection.
        val cfg = RTCConfiguration().apply { iceServers = Companion.iceServers() }
        val peer = f.createPeerConnection(cfg, object : PeerConnectionObserver {
            override fun onIceCandidate(candidate: RTCIceCandidate) { /* full gathering is tracked below */ }
            override fun onIceGatheringChange(state: RTCIceGatheringState) {
                // The answer waits for full gathering so its SDP carries every candidate;
                // individual candidates are never sent.
                if (state == RTCIceGatheringState.COMPLETE) verto.post { sendAnswer() }
            }
            override fun onConnectionChange(state: RTCPeerConnectionState) {
                verto.post {
                    when (state) {
                        RTCPeerConnectionState.CONNECTED -> {
                            // The headless module starts recording (silence) as the call starts
                            // to send, and a source pushed beside it races it in the natives
                            // (race_checker in audio_send_stream.cc): let it start, stop it, pump.
                            customSource?.let { src ->
                                verto.later(500) {
                                    if (customSource === src && micPump == null) {
                                        audioDeviceModule?.stopRecording(); startMicPump(src)
                                    }
                                }
                            }
                            if (_state.value == PhoneState.Connecting) {
                                set(PhoneState.InCall(muted, route, connected))
                            }
                        }
                        // callId is read on the signalling thread inside post, where teardown also
                        // clears it.
                        RTCPeerConnectionState.FAILED -> if (callId != null) {
                            verto.bye(callId!!, false); ended("The call dropped.")
                        }
                        else -> Unit
                    }
                }
            }
            override fun onTrack(transceiver: RTCRtpTransceiver) {
                // Meter inbound audio so received frames are counted
                // independently of the mic.
                (transceiver.receiver.track as? AudioTrack)?.addSink(InboundMeter())
            }
        })
        peerConnection = peer

        val track = if (synthetic != null) {
            val src = CustomAudioSource()
            customSource = src
            // The pump starts once the call is connected (see onConnectionChange).
            f.createAudioTrack("desk-mic", src)
        } else {
            // Turn on the voice processing filters for the real mic.
            f.createAudioTrack("desk-mic", f.createAudioSource(AudioOptions().apply {
                echoCancellation = true; noiseSuppression = true
                autoGainControl = true; highpassFilter = true
            }))
        }
        localTrack = track
        peer.addTrack(track, listOf("desk"))

        peer.setRemoteDescription(RTCSessionDescription(RTCSdpType.OFFER, invite.sdp), sessionDescriptionObserver {
            peer.createAnswer(RTCAnswerOptions(), object : CreateSessionDescriptionObserver {
                override fun onSuccess(description: RTCSessionDescription) {
                    peer.setLocalDescription(description, sessionDescriptionObserver {
                        // Fallback if full ICE gathering stalls.
                        answerTimer = verto.later(3_000) { sendAnswer() }
                    })
                }
                override fun onFailure(error: String) {
                    verto.post { ended("The call could not be answered.") }
                }
            })
        })
    }

    private fun sessionDescriptionObserver(ok: () -> Unit) = object : SetSessionDescriptionObserver {
        override fun onSuccess() = ok()
        override fun onFailure(error: String) { verto.post { ended("The call could not be answered.") } }
    }

    private fun sendAnswer() {
        if (answered) return
        val id = callId ?: return
        // Returns before setting answered, so the other trigger can still send once a local
        // description exists.
        val sdp = peerConnection?.localDescription?.sdp ?: return
        answered = true
        answerTimer?.cancel(false)
        verto.answer(id, sdp)
        // Treat the call as connected if still connecting 4 s after the answer;
        // a later failure surfaces through the connection-state observer.
        verto.later(4_000) {
            if (_state.value == PhoneState.Connecting && callId == id)
                set(PhoneState.InCall(muted, route, connected))
        }
    }

    private fun ended(reason: String) {
        // Ended is set before any deferred renewal replaces it with Failed.
        teardown()
        set(PhoneState.Ended(reason))
        if (renewAfterCall) {
            renewAfterCall = false
            verto.disconnect()
            set(PhoneState.Failed("The desk line sign-in has expired. Renewing…"))
        }
    }

    private fun teardown() {
        answerTimer?.cancel(false); answerTimer = null
        // Must run before the peer connection is closed, because the counters are read from it.
        captureStats()
        micPump?.interrupt(); micPump = null
        runCatching { peerConnection?.close() }; peerConnection = null
        runCatching { localTrack?.dispose() }; localTrack = null
        runCatching { customSource?.dispose() }; customSource = null
        // Clearing callId makes late observer callbacks and byes for this call no-ops.
        callId = null; connected = false; answered = false
    }

    // ── Audio instrumentation ────────────────────────────────────────────────

    /** Inbound frames are counted and metered at the remote track; outbound
     *  frames are counted at the mic pump. */
    private val inFrames = AtomicLong()
    private val inSpeech = AtomicLong()
    private val outPushed = AtomicLong()
    @Volatile private var inPeak = 0.0
    @Volatile private var lastStats = DeskAudioStats(0L, 0.0, 0L, 0L, 0L, 0L, 0L)

    private inner class InboundMeter : AudioTrackSink {
        override fun onData(data: ByteArray, bitsPerSample: Int, sampleRate: Int, channels: Int, frames: Int) {
            // Frames that are not 16-bit are neither counted nor metered.
            if (bitsPerSample != 16) return
            var sum = 0.0
            val n = frames * channels
            for (i in 0 until n) {
                // little-endian int16 sample
                val s = ((data[2 * i + 1].toInt() shl 8) or (data[2 * i].toInt() and 0xff)).toShort().toDouble()
                sum += s * s
            }
            // An empty frame yields 0 instead of dividing by zero.
            val rms = if (n > 0) sqrt(sum / n) else 0.0
            inFrames.incrementAndGet()
            if (rms > SPEECH_RMS) inSpeech.incrementAndGet()
            // Records the highest per-frame RMS, not the largest single sample.
            if (rms > inPeak) inPeak = rms
        }
    }

    private fun resetStats() {
        // Reset per call. lastStats is kept, so between calls audioStats reports the previous
        // call.
        inFrames.set(0); inSpeech.set(0); outPushed.set(0); inPeak = 0.0
    }

    /** Snapshot the peer connection's byte counters before teardown. */
    private fun captureStats() {
        val peer = peerConnection ?: return
        // getStats answers asynchronously. If no report arrives within 2 s, the byte counters are
        // recorded as they stand, possibly zero.
        val latch = CountDownLatch(1)
        var sent = 0L; var recv = 0L; var pkts = 0L
        runCatching {
            peer.getStats { report ->
                for (s in report.stats.values) {
                    when (s.type) {
                        RTCStatsType.OUTBOUND_RTP ->
                            sent += (s.attributes["bytesSent"] as? Number)?.toLong() ?: 0
                        RTCStatsType.INBOUND_RTP -> {
                            recv += (s.attributes["bytesReceived"] as? Number)?.toLong() ?: 0
                            pkts += (s.attributes["packetsReceived"] as? Number)?.toLong() ?: 0
                        }
                        else -> Unit
                    }
                }
                latch.countDown()
            }
            latch.await(2, TimeUnit.SECONDS)
        }
        lastStats = DeskAudioStats(inFrames.get(), inPeak, inSpeech.get(),
            outPushed.get(), sent, recv, pkts)
    }

    /** Current audio telemetry. Byte counters are captured at teardown; frame
     *  counters are live during a call. */
    fun audioStats(): DeskAudioStats =
        if (peerConnection != null) {
            val last = lastStats
            DeskAudioStats(
                inFrames.get(), inPeak, inSpeech.get(), outPushed.get(),
                last.bytesSent, last.bytesReceived, last.packetsReceived
            )
        } else lastStats

    private var customSource: CustomAudioSource? = null
    private var micPump: Thread? = null

    /** Push the rig audio into a custom source in 10 ms frames at real-time pace. */
    private fun startMicPump(src: CustomAudioSource) {
        // A blank path selects the tone. Otherwise the WAV is read here, and a read failure aborts
        // startMedia.
        val pcm = synthetic?.takeIf { it.isNotBlank() }?.let { path ->
            readWav48kMono(File(path))
        } ?: tone()
        val frame = 960 // bytes: 480 16-bit samples @48k mono = 10 ms
        micPump = Thread({
            var pos = 0
            var next = System.nanoTime()
            val buf = ByteArray(frame)
            try {
                // Ends either by seeing the interrupt flag or by sleep throwing when interrupted.
                while (!Thread.currentThread().isInterrupted) {
                    for (i in 0 until frame) {
                        buf[i] = pcm[pos]
                        pos = (pos + 1) % pcm.size
                    }
                    // Muted frames still push silence, so the source keeps its 10 ms cadence and
                    // outPushed keeps counting.
                    if (!muted) src.pushAudio(buf, 16, 48000, 1, 480)
                    else src.pushAudio(ByteArray(frame), 16, 48000, 1, 480) // mute = silence
                    outPushed.incrementAndGet()
                    // Deadlines advance by a fixed 10 ms from the start time, not from the current
                    // time, so a late wake-up shortens the next wait and the average stays at 100
                    // frames per second.
                    next += 10_000_000L
                    val wait = next - System.nanoTime()
                    // Splits the remaining nanoseconds into milliseconds plus a nanosecond
                    // remainder, e.g. 9_400_000 ns becomes sleep(9, 400_000).
                    if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
                }
            } catch (e: InterruptedException) {
                // stopped by teardown
            }
        }, "rentafen-desk-mic").apply { isDaemon = true; start() }
    }

    private fun tone(): ByteArray { // 1 s of 440 Hz @48k mono 16-bit, looped
        val n = 48000
        val out = ByteArray(n * 2)
        for (i in 0 until n) {
            // Amplitude 8000 of 32767 is about -12 dBFS. 48000 samples hold exactly 440 whole
            // cycles, so the one-second loop joins without a step.
            val s = (kotlin.math.sin(2 * kotlin.math.PI * 440 * i / 48000) * 8000).toInt()
            out[i * 2] = s.toByte()
            out[i * 2 + 1] = (s shr 8).toByte()
        }
        return out
    }

    private fun readWav48kMono(f: File): ByteArray {
        val b = f.readBytes()
        // Each chunk after the 12-byte header is a 4-byte id plus a 4-byte little-endian length.
        // The format chunk is not read, so the data is taken as 48 kHz mono 16-bit as it stands.
        var i = 12 // skip RIFF header
        while (i + 8 <= b.size) {
            val id = String(b, i, 4)
            val len = (b[i + 4].toInt() and 0xff) or ((b[i + 5].toInt() and 0xff) shl 8) or
                ((b[i + 6].toInt() and 0xff) shl 16) or ((b[i + 7].toInt() and 0xff) shl 24)
            // A length that runs past the end of the file is clipped to the bytes actually
            // present.
            if (id == "data") return b.copyOfRange(i + 8, minOf(b.size, i + 8 + len))
            i += 8 + len
        }
        // The exception passes up through startMedia, where the caller in answer() ends the call.
        error("not a WAV file")
    }

    companion object {
        /** Inbound frame counts as "speech" above this raw int16 RMS. */
        const val SPEECH_RMS = 300.0

        /** `synthetic[:path.wav]` in the desk-audio environment variable lets
         *  headless rigs drive the call with a file instead of a real mic.
         *  Returns the WAV path (blank → synth tone), or null for the real mic. */
        fun syntheticFromEnv(): String? =
            System.getenv("RENTAFEN_DESK_AUDIO")
                ?.takeIf { it.startsWith("synthetic") }
                ?.substringAfter("synthetic")
                ?.removePrefix(":")

        private fun iceServers(): List<RTCIceServer> = listOf(
            RTCIceServer().apply { urls = listOf("stun:stun.telnyx.com:3478") },
            RTCIceServer().apply {
                urls = listOf("turn:turn.telnyx.com:3478?transport=udp", "turn:turn.telnyx.com:3478?transport=tcp")
                username = "testuser"; password = "testpassword"
            }
        )
    }

    private var muted = false
    /**
     * The route persists across calls; muted and connected are reset per invite.
     */
    private var route: AudioRoute = AudioRoute.SPEAKER
    private var factory: PeerConnectionFactory? = null
    private var audioDeviceModule: AudioDeviceModuleBase? = null
    private var peerConnection: RTCPeerConnection? = null
    private var localTrack: AudioTrack? = null
    private var callId: String? = null
    private var connected = false
    private var answered = false
    private var answerTimer: ScheduledFuture<*>? = null
    private var expiryTimer: ScheduledFuture<*>? = null
    private var renewAfterCall = false
}
