/*
 * Suspending pass-through that hands engine, platform and action to secureAction unchanged.
 */
package ai.rentafen.app

suspend fun runSecureAction(
    engine: RentafenEngine,
    platform: RentafenPlatform,
    action: String
) {
    secureAction(engine, platform, action)
}
