package ai.rentafen.app

/** What the user's device is called in copy: "phone" on the mobile platforms, else "computer". */
fun deviceWord(platform: String?): String = when (platform) {
    "ios", "android" -> "phone"
    else -> "computer"
}
