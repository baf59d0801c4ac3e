package ai.rentafen.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.seq1.kit.ui.ConsoleTheme
import net.seq1.kit.ui.KeyValueStore
import net.seq1.kit.ui.ThemeMode
import kotlin.io.encoding.Base64

class RentafenEngine(
    private val api: RentafenApi,
    private val store: SessionStore,
    private val device: DeviceInfo,
    private val prefs: KeyValueStore? = null,
    private val onRequestNotificationPermission: () -> Unit = {},
    private val onNotify: ((kind: String, title: String, body: String) -> Unit)? = null,
    private val sessionBus: SessionBus = SessionBus()
) {
    private val platform = when { ios -> "ios"; android -> "android"; desktop -> "desktop"; else -> "web" }
    private val _state = MutableStateFlow(
        AppState(theme = ConsoleTheme.choice.value)
    )
    val state: StateFlow<AppState> = _state

    private var session: Session? = null
    private lateinit var scheduler: McpScheduler
    // Bumped each time a document is opened, so a reply for a viewer the traveller has
    // already left cannot land on whatever comes after it.
    @Volatile
    private var documentRun = 0

    private companion object {
        // Loads the saved theme; an older "blue_light" setting still selects the blue theme
        // when no choice has been saved yet.
        fun loadTheme(prefs: KeyValueStore?): ThemeMode? {
            val ct = ConsoleTheme
            if (prefs != null) {
                ct.load(prefs)
                if (ct.choice.value == null && prefs.getBoolean("blue_light", false)) {
                    ct.set(ThemeMode.BLUE)
                }
            }
            return ct.choice.value
        }
    }

    // Open a document. Local documents are shown from the bytes they carry; server documents
    // show a loading viewer until the server has sent them.
    suspend fun showDocument(source: DocumentSource): AppState {
        // Taken before the fetch suspends, so the check after it compares this call's number with
        // the newest one.
        val run = ++documentRun
        if (source is DocumentSource.Local) {
            // The reader only ever sees bytes that look like a PDF.
            val looks = looksLikePdf(source.pdf)
            _state.update {
                it.copy(
                    document = DocumentViewerState(
                        source = source,
                        title = source.title,
                        stage = if (looks) DocStage.READY else DocStage.ERROR,
                        pdf = if (looks) source.pdf else null,
                        filename = source.filename,
                        errorText = if (looks) null else "This file is not a PDF.",
                    )
                )
            }
            return _state.value
        }
        // Any source that is not Local is treated as Server; another subtype would throw here.
        val server = source as DocumentSource.Server
        val title = documentTitle(server.kind)
        // Only the server path clears documentNotice; a Local document leaves it as it is.
        _state.update {
            it.copy(
                document = DocumentViewerState(
                    source = server,
                    title = title,
                    stage = DocStage.LOADING,
                ),
                documentNotice = null,
            )
        }
        val next = fetchDocument(server, title)
        // If the traveller has moved to something else in the meantime, this reply belongs to
        // nothing on screen and must not put a viewer up for a document they did not ask for.
        if (run == documentRun && _state.value.document?.source == server) {
            _state.update { it.copy(document = next) }
        }
        return _state.value
    }

    // Builds the viewer state but does not show it; the caller decides whether the reply is still
    // wanted. Without a session the server is never asked.
    private suspend fun fetchDocument(source: DocumentSource.Server, title: String): DocumentViewerState {
        val s = session
            ?: return DocumentViewerState(
                source = source,
                title = title,
                stage = DocStage.ERROR,
                errorText = "Sign in again to see your documents.",
            )
        val r = api.tool("get_document_pdf", buildJsonObject {
            source.tripId?.let { put("trip_id", it) }
            put("kind", source.kind)
        }, s)
        // Checked before ok, so an ended session signs the traveller out instead of showing a
        // generic error.
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Larkspur email to sign in again.")
            return DocumentViewerState(source, title, DocStage.ERROR, errorText = "Your session ended. Sign in again.")
        }
        if (!r.ok && isStepUpRequired(r)) {
            // A code sent by email has to be confirmed before the document is shown.
            _state.update {
                it.copy(
                    stepUpHeld = true,
                )
            }
            return DocumentViewerState(
                source = source,
                title = title,
                stage = DocStage.STEP_UP,
                errorText = "For your security we email you a short code before showing your documents.",
                category = "step_up",
            )
        }
        if (!r.ok) {
            val offline = r.offline
            return DocumentViewerState(
                source = source,
                title = title,
                stage = DocStage.ERROR,
                errorText = when {
                    offline -> "No connection. Your document will open when you are back online."
                    else -> r.error().replaceFirstChar { ch -> ch.uppercase() }
                },
                category = if (offline) "offline" else "error",
            )
        }
        // Both false and a missing "available" flag lead to the refused viewer.
        return when (r.result.bool("available")) {
            true -> {
                val pdf = r.result.str("content_base64")?.let { b64 ->
                    runCatching { Base64.decode(b64) }.getOrNull()
                }
                if (pdf == null || !looksLikePdf(pdf)) {
                    DocumentViewerState(
                        source = source,
                        title = title,
                        stage = DocStage.ERROR,
                        errorText = "The document did not arrive in one piece. Try again.",
                        category = "bad_file",
                    )
                } else {
                    if (source.kind == "agreement") {
                        // Remember that this trip's agreement has been opened.
                        source.tripId?.let { t -> _state.update { it.copy(agreementRead = it.agreementRead + t) } }
                    }
                    docLog("document opened in-app kind=${source.kind} bytes=${pdf.size} specimen=${r.result.bool("specimen") == true}")
                    DocumentViewerState(
                        source = source,
                        title = r.result.str("title") ?: title,
                        stage = DocStage.READY,
                        pdf = pdf,
                        filename = r.result.str("filename") ?: "Larkspur-${source.kind}.pdf",
                        specimen = r.result.bool("specimen") == true,
                    )
                }
            }
            // tell_client is the wording to show when the document cannot be opened here.
            else -> {
                val line = r.result.str("tell_client") ?: "We will send it to you directly once it is ready."
                // The same "not_ready" default is used for the log and for the viewer category.
                docLog("document refused in place kind=${source.kind} reason=${r.result.str("reason") ?: "not_ready"}")
                DocumentViewerState(
                    source = source,
                    title = r.result.str("title") ?: title,
                    stage = DocStage.REFUSED,
                    errorText = line,
                    category = r.result.str("reason") ?: "not_ready",
                )
            }
        }
    }

    fun linkFailed() {
        _state.update {
            it.copy(
                document = DocumentViewerState(
                    source = DocumentSource.Local("Link", "", ByteArray(0)),
                    title = "Link",
                    stage = DocStage.ERROR,
                    errorText = "No app on this ${deviceWord(platform)} can open that link.",
                    category = "link",
                )
            )
        }
    }
}
