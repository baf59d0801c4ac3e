package ai.rentafen.app

import kotlin.coroutines.resume
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Holds the app state flow plus a nullable session and device signing key; the suspend methods
 * return early when the session, or for signing the key, is absent.
 */
class RentafenEngine(
    private val api: RentafenApi,
    private val platform: String,
    private val scope: CoroutineScope,
) {
    /**
     * Every change goes through update with a copy, so observers only ever see whole AppState
     * values.
     */
    internal val _state: MutableStateFlow<AppState> = MutableStateFlow(AppState())
    private var session: Session? = null
    private var signingKey: DeviceSigningKey? = null

    @OptIn(ExperimentalEncodingApi::class)
    suspend fun checkSigningKey(): ToolReply? {
        // A null result covers both a missing session and a missing signing key, so callers cannot
        // tell which one was absent.
        val s = session ?: return null
        val hook = signingKey ?: return null
        val st = api.tool("app_signing_key_state", JsonObject(emptyMap()), s)
        // If the server reports no key id or no challenge, its reply is passed back unchanged and
        // no signing prompt is shown.
        val keyId = st.result.obj("key")?.str("key_id") ?: return st
        val challenge = st.result.str("challenge") ?: return st
        // The device key signs the server's challenge after the user confirms the prompt.
        val signed = suspendCancellableCoroutine<Result<ByteArray>> { c ->
            hook.sign(
                SigningPayload.keyCheck(keyId, challenge),
                "Confirm it's you to check signing on this " + deviceWord(platform),
                { sig: ByteArray -> c.resume(Result.success(sig)) },
                { e: Throwable -> c.resume(Result.failure(e)) },
            )
        }
        // A failure comes from the error callback; only the exact message "no_key" also resets the
        // stored key status, id and name.
        val sig = signed.getOrElse {
            if (it.message == "no_key") {
                _state.update { s ->
                    s.copy(
                        signingKeyStatus = SigningKeyStatus.NONE,
                        signingKeyId = null,
                        signingKeyName = null,
                    )
                }
            }
            // This reply is built locally with code 400 and ok false, so the check call is never
            // made.
            return ToolReply(400, false, buildJsonObject { put("error", it.message ?: "not signed") }, null)
        }
        return api.tool(
            "app_signing_key_check",
            buildJsonObject {
                put("key_id", keyId)
                put("challenge", challenge)
                put("signature", Base64.encode(sig))
            },
            s,
        )
    }

    suspend fun pushAnswered(granted: Boolean, pushToken: String?): AppState {
        // Without a session nothing is updated, so a state set by pushAsking stays ASKING.
        val s = session ?: return _state.value
        // Denial is checked before the token, so a denied prompt ends as DENIED even when a token
        // was passed.
        if (!granted) {
            _state.update { it.copy(pushState = PushState.DENIED) }
            return _state.value
        }
        if (pushToken == null) {
            _state.update { it.copy(pushState = PushState.UNAVAILABLE) }
            return _state.value
        }
        val r = api.tool(
            "app_allow_push",
            buildJsonObject {
                put("allowed", true)
                put("push_platform", getPushService())
                put("push_token", pushToken)
            },
            s,
        )
        // Success clears any earlier error; failure stores the server error and marks push as
        // UNAVAILABLE.
        _state.update {
            it.copy(
                pushState = if (r.ok) PushState.ALLOWED else PushState.UNAVAILABLE,
                error = if (r.ok) null else r.error(),
            )
        }
        return _state.value
    }

    fun pushAnsweredAsync(granted: Boolean, pushToken: String?) {
        // The returned state is dropped, so callers see the result only through the state flow.
        scope.launch { pushAnswered(granted, pushToken) }
    }

    fun pushAsking() {
        _state.update { it.copy(pushState = PushState.ASKING) }
    }
}
