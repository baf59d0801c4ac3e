package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The Wallet tab: the lead traveller's passport and the trip's documents from [AppState.tripWallet].
 * An available document opens in the viewer.
 */
@Composable
fun WalletScreen(engine: RentafenEngine, st: AppState, platform: RentafenPlatform) {
    val t = LocalVType.current
    val w = st.tripWallet
    ScrollingScreen(
        "wallet",
        header = {
            Column(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.Center) {
                BasicText("WALLET", style = t.eyebrow(V.t3))
                Spacer(Modifier.height(4.dp))
                BasicText("Your documents", Modifier.a11yHeading(), style = t.serif(28.sp), maxLines = 1)
            }
        },
    ) {
        st.walletNotice?.let {
            BasicText(it, Modifier.padding(vertical = 8.dp).a11yLive(), style = t.sans(13.sp, V.t2, lineHeight = 1.4f))
        }
        // Nothing of the trip's documents or travellers shows before the operator confirms.
        if (w == null || !documentsOpen(st.homeJourney, w)) {
            BasicText("Your documents will appear here once the operator confirms.", Modifier.padding(vertical = 8.dp), style = t.sans(13.sp, V.t3))
            return@ScrollingScreen
        }
        val passport = when {
            w.passportOnFile -> w.passportUploaded?.let { "On file · added $it" } ?: "On file"
            else -> "Not added yet"
        }
        WalletRow("passport", "Passport", passport, "wallet-passport", null)
        w.docs.filter { it.kind != "passport_lead_traveller" }.forEach { d ->
            val line = d.status?.replace('_', ' ') ?: if (d.available) "Ready" else "Not ready yet"
            WalletRow(d.kind, documentTitle(d.kind), line, "wallet-doc-" + tagSlug(d.kind),
                if (d.available) ({ engine.openDocumentAsync(d.kind) }) else null)
        }
        // The trip's travellers, two to a row; a tile opens that traveller's form.
        st.travellers?.takeIf { it.tripId == null || it.tripId == w.tripId }?.let { tr ->
            Spacer(Modifier.height(20.dp))
            BasicText("TRAVELLERS · ${tr.ready} OF ${tr.pax} READY", style = t.eyebrow(V.t3))
            Spacer(Modifier.height(10.dp))
            PairedGrid(tr.list, Modifier.probe("traveller-grid")) { v, m ->
                Column(
                    m.probe("traveller-tile-${v.index + 1}").clip(RoundedCornerShape(V.rCard)).background(V.s2)
                        .clickable { engine.openTravellerForm(v.index) }.padding(14.dp),
                ) {
                    BasicText(v.maskedName ?: "Traveller ${v.index + 1}", style = t.sans(14.sp, V.t1), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    BasicText(
                        if (v.complete) "Passport on file" else "Missing: " + v.missing.joinToString(", ") { it.replace('_', ' ') },
                        style = t.sans(12.sp, if (v.complete) V.t3 else V.signal), maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

@Composable
private fun WalletRow(kind: String, title: String, line: String, tag: String, onOpen: (() -> Unit)?) {
    val t = LocalVType.current
    Row(
        Modifier.fillMaxWidth().height(64.dp).probe(tag).drawBottomLine()
            .then(if (onOpen != null) Modifier.clickable(onClick = onOpen) else Modifier),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DocGlyph(kind)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            BasicText(title, style = t.sans(15.sp, V.t1), maxLines = 1, overflow = TextOverflow.Ellipsis)
            BasicText(line, style = t.sans(12.5.sp, V.t3), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (onOpen != null) BasicText("Open", style = t.sans(13.sp, V.link))
    }
}
