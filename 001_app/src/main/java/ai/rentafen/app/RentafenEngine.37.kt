/*
 * Holds the app's state in a StateFlow and runs the in-app e-signature step: esignSign reads the
 * open e-sign screen and the session, has the device key sign a payload behind the OS prompt,
 * sends that signature to the server's "app_esign_sign" tool and writes the outcome back into
 * state. closeEsign clears the screen and bumps a run counter, and the step-up and paper routes
 * call it first so the e-sign screen is gone before the next flow opens. Documents open through
 * showDocument, with the trip defaulting to the home trip.
 */
package ai.rentafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.coroutines.resume
import kotlin.io.encoding.Base64

class RentafenEngine(
    private val api: RentafenApi,
    private val clock: () -> Long = { kotlin.time.Clock.System.now().toEpochMilliseconds() },
) {
    // SupervisorJob keeps one failed launched job, such as an openDocumentAsync call, from
    // cancelling the scope's other jobs; work starts on the Main dispatcher.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()

    // A null session means no signed-in user; esignSign then returns state unchanged, and
    // closeEsign skips its refresh.
    private var session: Session? = null

    /** The device capability that can produce the in-app e-signature; null when this device can't. */
    private var signingKey: DeviceSigningKey? = null

    @Volatile
    private var esignRun = 0

    // Each missing precondition (no e-sign screen, canSign false, no begin data, no session, no
    // trip id) returns the current state with no change and no error. The signing key is checked
    // before the trip id, so a device without a key sees the key message even when the trip id is
    // missing.
    suspend fun esignSign(): AppState {
        val e = _state.value.esign ?: return _state.value
        if (!e.canSign) return _state.value
        val begin = e.begin ?: return _state.value
        val sess = session ?: return _state.value
        // no device signing key: don't call the server without a signature it can't have
        val signing = signingKey
        if (signing == null) {
            esignIs { it.copy(error = "Your contract is fully prepared. Signing in the app needs this device's digital signing key — available in this app on iPhone and Android (biometric). On a desktop, the app sends your passcode sheet by secure reply to sign.") }
            return _state.value
        }
        val tripId = e.tripId ?: return _state.value
        // the platform signs the canonical payload (behind the OS prompt)
        val signedAtSec = payloadTime(clock())
        val payload =
            SigningPayload.contract(
                keyId = begin.keyId,
                tripId = tripId,
                pdfSha = begin.pdfSha256,
                consentSha = begin.consentSha256,
                signedAtSec = signedAtSec,
            )
        // This branch sets an error but never sets signing, so no busy flag is left behind.
        if (payload == null) {
            esignIs {
                it.copy(
                    error =
                        "Couldn't prepare your signature just now — the paper route still works. " +
                            "Say \"sign the contract\" and Ivy will walk you through it step by step."
                )
            }
            return _state.value
        }
        // The busy flag is set only once the payload exists, and every later exit clears it or
        // replaces the screen.
        esignIs { it.copy(signing = true, error = null) }
        // Wraps the callback-style sign call in a suspend point; a failure reason string becomes
        // the exception message, so a reason of "lockout" picks the lockout text below.
        val der =
            suspendCancellableCoroutine<Result<ByteArray>> { cont ->
                signing.sign(
                    payload,
                    "Confirm it's you to sign the contract",
                    { cont.resume(Result.success(it)) },
                    { reason -> cont.resume(Result.failure(RuntimeException(reason))) },
                )
            }.getOrElse { err ->
                val why = err.message.orEmpty()
                // Only "cancelled" or "error" is logged, not the raw reason.
                docLog("esign os prompt ended=" + if (why == "cancelled") "cancelled" else "error")
                // For "no_key", the stored key status is reset to NONE and its id and error are
                // cleared, as well as showing the message.
                if (why == "no_key") {
                    // the device key is gone — mark it as not connected
                    _state.update { st -> st.copy(signingKeyStatus = SigningKeyStatus.NONE, signingKeyId = null, signingKeyError = null) }
                }
                esignIs {
                    it.copy(
                        signing = false,
                        error =
                        when (why) {
                            "cancelled" -> "No signature was made. Sign in the app, or say \"sign the contract\" and Ivy will walk you through the paper route."
                            "lockout" -> "Too many attempts — locked for now. Your phone's passcode will open the prompt again; if it doesn't, connect your device again in the app (this doesn't touch your signing key)."
                            "not_enrolled" -> "This phone isn't set up to confirm it's you — set up fingerprint, face or a screen lock in your phone's security settings, then try again."
                            "agent_changed" -> "This phone's security changed since you connected — new fingerprints or a fresh device trust a new signing key, an old one doesn't. Connect your device again in the app, then sign."
                            "no_key" -> "Your signing key for this device is gone — connect your device again in the app to generate a fresh one. The paper route still works meanwhile."
                            else -> "No signature was made. Sign in the app, or say \"sign the contract\" and Ivy will walk you through the paper route."
                        },
                    )
                }
                return _state.value
            }
        val r =
            api.tool(
                "app_esign_sign",
                buildJsonObject {
                    put("trip_id", tripId)
                    put("signature_id", begin.signatureId)
                    put("key_id", begin.keyId)
                    put("signed_at", signedAtSec)
                    put("signer_name", e.name.trim())
                    // Both binary values are sent Base64-encoded: the PNG drawn from the screen's
                    // strokes and the bytes returned by the device key.
                    put("signature_png", Base64.encode(signaturePng(e.strokes)))
                    put("device_signature", Base64.encode(der))
                },
                sess,
            )
        // An ended session signs the user out instead of showing an e-sign error.
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        val res = r.result
        // Success needs both an ok response and signed_in_app exactly true; an ok response without
        // that flag counts as a failure.
        if (!r.ok || bool(res, "signed_in_app") != true) {
            val reason = str(res, "reason")
            // Only ok responses whose reason is in ESIGN_PAPER_REASONS replace the screen; other
            // failures keep it open with the server's "error" text or a fallback.
            if (r.ok && reason in ESIGN_PAPER_REASONS) {
                // the server refused for a paper-route reason — show the refusal instead of the signing screen
                docLog("esign sign refused reason=$reason")
                _state.update { st -> st.copy(esign = esignRefused(tripId, reason ?: "unavailable", str(res, "tell_client"))) }
            } else {
                esignIs {
                    it.copy(
                        signing = false,
                        error = str(res, "error") ?: "Couldn't place that signature just now. Please try again in a minute — or say \"sign the contract\" and Ivy will walk you through the paper route.",
                    )
                }
            }
            return _state.value
        }
        docLog("esign sent state=" + str(res, "state") + " may_say_signed=" + bool(res, "may_say_signed"))
        // The whole server result is kept as signed, and the home data is then refreshed in the
        // background.
        esignIs { it.copy(signing = false, signed = res) }
        refreshAsync()
        reviewMoment("agreement_signed")
        return _state.value
    }

    suspend fun esignStepUp(): AppState {
        // Passes false so no refresh starts while the step-up screen opens.
        closeEsign(false); return openStepUp("esign")
    }

    suspend fun esignPaper(): AppState {
        closeEsign(false); return choosePaper()
    }

    fun closeEsign(refresh: Boolean = true) {
        esignRun++                              // a run that lands later is stale and has nowhere to paint
        val had = _state.value.esign != null
        _state.update { it.copy(esign = null) }
        // only repaint when an e-sign screen was actually open and there is a session
        if (refresh && had && session != null) refreshAsync()
    }

    suspend fun openDocument(kind: String, tripId: String? = null): AppState =
        showDocument(DocumentSource.Server(kind, tripId ?: _state.value.homeTrip?.id))

    fun openDocumentAsync(kind: String) {
        // Fire-and-forget on the Main scope, and the returned state is dropped; callers read the
        // result from state.
        scope.launch { openDocument(kind) }
    }
}
