package ai.rentafen.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import net.seq1.kit.ui.motionTween

/**
 * The document viewer over [AppState.document]: bar, the pages (or the stage's explanation), the
 * outcome line and the share / save / print actions. It stays drawn through its exit fade.
 */
@Composable
fun DocumentOverlay(engine: RentafenEngine, st: AppState, platform: RentafenPlatform) {
    val d = st.document
    val shown by animateFloatAsState(if (d != null) 1f else 0f, motionTween(240, V.ease), label = "document-shown")
    // Keeps the last state so the viewer can still be drawn while it fades out.
    val last = remember { arrayOfNulls<DocumentViewerState>(1) }
    if (d != null) last[0] = d
    val draw = d ?: last[0] ?: return
    if (d == null && shown == 0f) { last[0] = null; return }
    BackHandler(enabled = d != null) { engine.closeDocument() }
    Box(
        Modifier.fillMaxSize().graphicsLayer { alpha = shown }.background(V.ink)
            .probe("document").testTag("rentafen-document").scrimTaps(),
    ) { DocumentBody(engine, draw, platform) }
}

@Composable
private fun DocumentBody(engine: RentafenEngine, d: DocumentViewerState, platform: RentafenPlatform) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    val seam = platform.pdf
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().height(DocSlots.bar).padding(horizontal = 6.dp).probe("document-bar"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.hitTarget(44.dp).clip(CircleShape).testTag("rentafen-document-close")
                    .semantics { role = Role.Button; contentDescription = "Close" }
                    .clickable { engine.closeDocument() },
                contentAlignment = Alignment.Center,
            ) { CloseGlyph() }
            BasicText(
                d.title, Modifier.a11yHeading().weight(1f).testTag("rentafen-document-title"),
                t.sans(16.sp, V.t1, FontWeight.Medium, 1.2f).copy(textAlign = TextAlign.Center),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) { DocGlyph(d.kind) }
        }
        Box(Modifier.weight(1f).fillMaxWidth().probe("document-body"), contentAlignment = Alignment.Center) {
            val pdf = d.pdf
            when {
                d.stage == DocStage.READY && pdf != null && seam != null -> DocumentPages(
                    document = pdf,
                    pdf = seam,
                    modifier = Modifier.fillMaxSize(),
                    onPage = { n -> if (n > d.pages) engine.documentPages(n) },
                )
                d.stage == DocStage.LOADING -> DocumentNote("Opening your document…")
                d.stage == DocStage.READY -> DocumentNote("This device cannot show the document here.")
                else -> DocumentNote(d.line ?: d.reason ?: "This document cannot be shown right now.")
            }
        }
        // Fixed-height line: the last action's outcome, else the viewer's own line.
        Box(
            Modifier.fillMaxWidth().height(DocSlots.line).padding(horizontal = 24.dp).probe("document-line"),
            contentAlignment = Alignment.Center,
        ) {
            val line = d.lastOutcome?.line ?: d.line.takeIf { d.stage == DocStage.READY }
            BasicText(
                line.orEmpty(), Modifier.a11yLive().testTag("rentafen-document-line"),
                t.sans(13.sp, V.t2, lineHeight = 1.35f).copy(textAlign = TextAlign.Center),
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
        Row(
            Modifier.fillMaxWidth().height(DocSlots.actions).padding(horizontal = 20.dp).padding(bottom = 12.dp)
                .probe("document-actions"),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val pdf = d.pdf
            when {
                d.stage == DocStage.READY && pdf != null && seam != null -> {
                    // Each action marks the viewer busy until the platform reports its outcome.
                    val run = { act: (onResult: (DocOutcome) -> Unit) -> Unit ->
                        engine.documentBusy(true)
                        act { o -> engine.documentBusy(false); engine.documentOutcome(o) }
                    }
                    Pill("Share", true, enabled = !d.busy) { run { seam.share(pdf, d.filename, it) } }
                    if (seam.canSave) Pill("Save", false, enabled = !d.busy) { run { seam.save(pdf, d.filename, it) } }
                    if (seam.canPrint) Pill("Print", false, enabled = !d.busy) { run { seam.print(pdf, d.title, it) } }
                }
                d.stage == DocStage.STEP_UP ->
                    WidePill("Email me a code", true) { scope.launch { stepUpDocument(engine) } }
                d.stage == DocStage.ERROR ->
                    WidePill("Try again", true) { scope.launch { retryDocumentBody(engine) } }
                d.stage == DocStage.REFUSED -> WidePill("Close", false) { engine.closeDocument() }
            }
        }
    }
}

@Composable
private fun DocumentNote(text: String) {
    BasicText(
        text, Modifier.padding(horizontal = 32.dp).testTag("rentafen-document-note"),
        LocalVType.current.sans(14.sp, V.t2, lineHeight = 1.45f).copy(textAlign = TextAlign.Center),
    )
}

/**
 * The pages of [document], one under another at the width given, rendered off the main thread.
 * [onPage] gets the 1-based number of the lowest page in view; [onReachedEnd] runs once the last
 * page is fully shown.
 */
@Composable
fun DocumentPages(
    document: ByteArray,
    pdf: PdfSeam,
    modifier: Modifier = Modifier,
    onPage: (Int) -> Unit = {},
    onReachedEnd: () -> Unit = {},
) {
    val handle = remember(document, pdf) { pdf.open(document) }
    DisposableEffect(handle) { PageHandleDisposer(this, handle) }
    if (handle == null) {
        Box(modifier, contentAlignment = Alignment.Center) { DocumentNote("This document cannot be opened.") }
        return
    }
    val count = handle.pageCount
    val list = rememberLazyListState()
    LaunchedEffect(list, count) {
        launch { snapshotFlow { list.layoutInfo.visibleItemsInfo.lastOrNull()?.index }.collect { i -> if (i != null) onPage(i + 1) } }
        observeLastShown(list, count, onReachedEnd)
    }
    BoxWithConstraints(modifier) {
        val pageW = constraints.maxWidth
        LazyColumn(
            Modifier.fillMaxSize().testTag("rentafen-document-pages"),
            state = list,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(count) { i ->
                val (w, h) = handle.pageSize(i)
                val img by produceState<ImageBitmap?>(null, handle, i, pageW) { producePageImage(handle, i, pageW) }
                Box(
                    Modifier.fillMaxWidth().aspectRatio(if (h > 0f) w / h else 0.707f).background(Color.White)
                        .semantics { contentDescription = "Page ${i + 1} of $count" },
                ) {
                    img?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
                }
            }
        }
    }
}
