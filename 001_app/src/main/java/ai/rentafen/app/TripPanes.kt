package ai.rentafen.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Height of one row of the documents pane (the placeholder pane is eight of these). */
private val PANE_ROW = 44.dp

/**
 * Height of the options pane body: sized from the option count once options are shown
 * ([optionsPaneHeight]), else [fallback], the placeholder pane's height.
 */
fun paneBodyHeight(st: AppState, fallback: Dp): Dp =
    if (st.optionsPaneShown) optionsPaneHeight(st.homeOptions?.options?.size ?: 0).dp else fallback

/** The title of a trip document by its kind; an unknown kind is spelled out from its key. */
fun documentTitle(kind: String): String = when (kind) {
    "agreement" -> "Charter agreement"
    "your_signed_copy" -> "Your signed copy"
    "brokerage_fee_invoice", "invoice" -> "Brokerage fee invoice"
    "brokerage_fee_receipt" -> "Brokerage fee receipt"
    "passport_lead_traveller" -> "Lead traveller's passport"
    "flight_brief" -> "Flight brief"
    else -> kind.replace('_', ' ').replaceFirstChar { it.uppercase() }
}

/**
 * The trip's options pane: why we pick the lead option, one row per option (at most
 * MAX_OPTIONS), and the compare link. Before the options are ready it holds one quiet line.
 * Its rows follow the heights [optionsPaneHeight] sizes the pane from.
 */
@Composable
fun OptionsPane(engine: RentafenEngine, st: AppState) {
    val t = LocalVType.current
    val o = st.homeOptions
    Column(Modifier.fillMaxSize().probe("options-pane")) {
        if (!st.optionsPaneShown || o == null) {
            Box(Modifier.fillMaxWidth().height(PANE_ROW), contentAlignment = Alignment.CenterStart) {
                BasicText("Your options will appear here.", style = t.sans(13.sp, V.t3), maxLines = 1)
            }
            return@Column
        }
        Column(Modifier.fillMaxWidth().height(OPTIONS_PICK_LINE.dp), verticalArrangement = Arrangement.Center) {
            BasicText("OUR PICK", style = t.eyebrow(V.voice))
            Spacer(Modifier.height(4.dp))
            BasicText(
                o.recommendedReason ?: o.pick?.label.orEmpty(),
                style = t.sans(13.sp, V.t2, lineHeight = 1.35f),
                maxLines = OPTIONS_PICK_REASON_LINES, overflow = TextOverflow.Ellipsis,
            )
        }
        for ((i, opt) in o.options.take(MAX_OPTIONS).withIndex()) {
            Box(Modifier.fillMaxWidth().height(OPTION_ROW_HEIGHT.dp).arrival(opt.id, i), contentAlignment = Alignment.CenterStart) {
                OptionRow(
                    engine, st, opt, pickMark(opt.id, st.requestedId, o.pick?.id),
                    paused = optionPaused(opt.id, st.requestedId), nameMin = 68, priceMin = 56,
                )
            }
        }
        Row(Modifier.fillMaxWidth().height(OPTIONS_FOOT.dp), verticalAlignment = Alignment.CenterVertically) {
            // Compare needs two options to put side by side.
            if (o.options.size >= 2) Pill("Compare " + countWord(o.options.size), solid = false) { engine.openCompareAsync() }
            if (o.moreAvailable > 0) {
                Spacer(Modifier.width(8.dp))
                Pill("Ask for the rest", solid = false) { engine.sendAsync("Show me the rest of the options", "options_rest") }
            }
        }
    }
}

/**
 * The trip's documents pane: one row per available document, then the lead traveller's
 * passport. Nothing is listed before the documents open (see [documentsOpen]).
 */
@Composable
fun DocumentsPane(engine: RentafenEngine, st: AppState, platform: RentafenPlatform) {
    val t = LocalVType.current
    val w = st.tripWallet
    if (!documentsOpen(st.homeJourney, w)) {
        Box(Modifier.fillMaxWidth().height(PANE_ROW * 2).probe("pane-doc-wait"), contentAlignment = Alignment.CenterStart) {
            BasicText(
                "Your documents arrive here once the operator confirms your flight.",
                style = t.sans(13.sp, V.t3, lineHeight = 1.35f), maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
        return
    }
    Column(Modifier.fillMaxWidth().probe("pane-doc-rows")) {
        w?.docs.orEmpty().filter { it.available && it.kind != "passport_lead_traveller" }.forEach { d ->
            DocRow(documentTitle(d.kind), d.status, "doc-${tagSlug(d.kind)}-row") { engine.openDocumentAsync(d.kind) }
        }
        val onFile = w?.passportOnFile == true
        DocRow(
            documentTitle("passport_lead_traveller"),
            if (st.passportUploading) "Storing…" else if (onFile) "On file" else "Add",
            "doc-passport-row",
        ) { if (!onFile && !st.passportUploading) openScan(platform, engine) }
    }
}

/** One document row: its title, then its status at the row's end. */
@Composable
private fun DocRow(title: String, status: String?, tag: String, onClick: () -> Unit) {
    val t = LocalVType.current
    Row(
        Modifier.fillMaxWidth().height(PANE_ROW).probe(tag).drawBottomLine().clickable(onClickLabel = title, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(title, Modifier.weight(1f), style = t.sans(14.sp, V.t1, FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis)
        status?.let { BasicText(it.replaceFirstChar { c -> c.uppercase() }, style = t.sans(12.5.sp, V.t3), maxLines = 1) }
    }
}
