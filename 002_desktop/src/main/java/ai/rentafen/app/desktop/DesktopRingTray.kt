/*
 * Mirrors the engine's client-call state onto the desktop. follow suspends while it collects the
 * state flow. A Ringing state brings the window forward and shows a tray balloon, and any other
 * state removes the tray icon. The single icon field is the only state shared between ring and
 * clear.
 */
package ai.rentafen.app.desktop

import ai.rentafen.app.ClientCallState
import ai.rentafen.app.RentafenEngine

import java.awt.SystemTray
import java.awt.TrayIcon

/** While a routed call is ringing, raise and focus the window and post a tray
 *  notification; drop the tray icon as soon as the ring ends. */
object DesktopRingTray {
    suspend fun follow(engine: RentafenEngine, window: java.awt.Window) {
        engine.clientCall.state.collect { s ->
            if (s is ClientCallState.Ringing) ring(s.headline, s.body, window) else clear()
        }
    }

    /**
     * Null means no icon is in the tray right now; the first ring sets it and clear resets it.
     */
    private var icon: TrayIcon? = null

    private fun ring(headline: String, body: String, window: java.awt.Window) {
        runCatching {
            java.awt.EventQueue.invokeLater {
                window.toFront()
                window.requestFocus()
            }
        }
        if (java.awt.GraphicsEnvironment.isHeadless()) return
        if (!runCatching { SystemTray.isSupported() }.getOrDefault(false)) return
        runCatching {
            // Repeated Ringing emissions reuse one tray entry and only post a new message, so
            // icons do not stack up.
            val ti = icon ?: TrayIcon(dot(), "Rentafen").also {
                it.isImageAutoSize = true
                SystemTray.getSystemTray().add(it)
                icon = it
            }
            // A blank body is replaced with a fallback prompt so the balloon is never empty.
            ti.displayMessage(headline, body.ifBlank { "Answer in the Rentafen app." }, TrayIcon.MessageType.INFO)
        }
    }

    private fun clear() {
        val ti = icon ?: return
        // The field is cleared before removal, so even if remove fails, the next ring adds a new
        // icon.
        icon = null
        runCatching { SystemTray.getSystemTray().remove(ti) }
    }

    private fun dot(): java.awt.image.BufferedImage {
        // A transparent 16x16 image with an antialiased filled circle, leaving a 1-pixel margin on
        // each side.
        val img = java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        g.setRenderingHint(
            java.awt.RenderingHints.KEY_ANTIALIASING,
            java.awt.RenderingHints.VALUE_ANTIALIAS_ON,
        )
        g.color = java.awt.Color(0x1F, 0x2A, 0x44)
        g.fillOval(1, 1, 14, 14)
        g.dispose()
        return img
    }
}
