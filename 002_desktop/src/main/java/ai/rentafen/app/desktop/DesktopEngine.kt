/*
 * Builds the desktop app's engine from the OkHttp API client, a file-backed session store, a
 * background supervisor scope and the "rentafen" prefs from Kit.host, then gives it a software
 * signing key and restores any stored session.
 */
package ai.rentafen.app.desktop

import ai.rentafen.app.EngineClock
import ai.rentafen.app.FileSessionStore
import ai.rentafen.app.OkHttpRentafenApi
import ai.rentafen.app.RentafenEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import net.seq1.kit.ui.Kit
import java.io.File

/**
 * The desktop app's engine against [api], its session kept under [dir] so a signed-in session
 * survives a restart; a stored session is restored at once. Needs Kit.install first (the prefs).
 */
fun desktopEngine(dir: File, api: String): RentafenEngine =
    RentafenEngine(
        OkHttpRentafenApi(api),
        FileSessionStore(dir),
        CoroutineScope(SupervisorJob() + Dispatchers.Default),
        "desktop",
        EngineClock,
        Kit.host.prefs("rentafen"),
    ).also {
        // The e-sign steps need a device key; this host's is the in-memory software key.
        it.signingKey = JvmSoftwareSigningKey()
        // Restore runs last, so the engine is fully set up, signing key included, before a stored
        // session comes back.
        it.restore()
    }
