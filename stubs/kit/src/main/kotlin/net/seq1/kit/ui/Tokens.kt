// Stand-in for the outside kit net.seq1.kit, written from the project's callers (only the members they use).
package net.seq1.kit.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object Strokes {
    val hairline = 1.dp
}

/** Layout measures. paneMin <= paneMax <= measureSheet; breakWide is under the three-pane break (1280dp). */
object Sizes {
    val measurePage = 720.dp
    val breakWide = 840.dp
    val paneMin = 280.dp
    val paneMax = 360.dp
    val measureSheet = 480.dp
}

object Rhythm {
    val groupGap = 16.dp
}

object Seq1Tokens {
    object Colour {
        object Studio {
            /** The day (light) studio palette. */
            object Day {
                val page = Color(0xFFF6F5F1)
                val panel = Color(0xFFFFFFFF)
                val panel2 = Color(0xFFF0EFEA)
                val page2 = Color(0xFFEAE8E2)
                val border = Color(0x1F15151B)
                val hairMid = Color(0x3315151B)
                val ink = Color(0xFF15151B)
                val textMuted = Color(0xFF55555C)
                val textDim = Color(0xFF85858B)
                val amberText = Color(0xFF8A5A00)
                val accentInk = Color(0xFFFFFFFF)
                val scrim = Color(0x8015151B)
            }
        }
    }
}
