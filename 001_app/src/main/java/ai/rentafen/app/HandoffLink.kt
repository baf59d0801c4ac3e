package ai.rentafen.app

/**
 * Extracts a handoff token: accepts either a bare token `vapp_h_…` or a link whose
 * query carries `t=vapp_h_…`.
 */
object HandoffLink {
    private const val PREFIX = "vapp_h_"

    /** The bare `vapp_h_…` token in [s] (bare token or link), or null when none is present.
     *  A token is 16 to 200 letters, digits, '_' or '-'. */
    fun token(s: String): String? {
        val t = s.trim()
        // Only input starting with the prefix counts as bare. Otherwise the first t= after '?' or
        // '&' is percent-decoded and checked like a bare token.
        val candidate: String? =
            if (t.startsWith(PREFIX)) t
            else Regex("""[?&]t=([^&#\s]+)""").find(t)?.groupValues?.get(1)
                ?.let(::percentDecode)
        val tok = candidate?.trim() ?: return null
        // The length includes the 7-character prefix.
        if (!tok.startsWith(PREFIX) || tok.length !in 16..200) return null
        if (!tok.all { it.isLetterOrDigit() || it == '_' || it == '-' }) return null
        return tok
    }

    fun isHandoffLink(s: String): Boolean = token(s) != null

    /** Minimal `%XX` decoder; anything else is copied as is. */
    private fun percentDecode(s: String): String {
        val out = StringBuilder()
        var i = 0
        while (i < s.length) {
            // Each %XX becomes one char of code 0–255. A '%' without two hex digits is copied as
            // is.
            val b = if (s[i] == '%' && i + 2 < s.length + 1 && i + 3 <= s.length)
                s.substring(i + 1, i + 3).toIntOrNull(16) else null
            if (b != null) { out.append(b.toChar()); i += 3 } else { out.append(s[i]); i++ }
        }
        return out.toString()
    }
}
