package ai.rentafen.app

// The account sheets. `parse` matches entry names case-insensitively and also accepts the
// aliases "details" (NAME) and "preferences" (CONTACT).
enum class AccountSheet {
    NAME, PHONE, EMAIL, PARTY, PETS, CONTACT, DELETE;

    companion object {
        fun parse(v: String?): AccountSheet? {
            // Aliases are checked before entry names; unknown text yields null, so callers must
            // handle that.
            return when (v?.lowercase()) {
                null -> null
                "details" -> NAME
                "preferences" -> CONTACT
                else -> entries.find { it.name.equals(v, ignoreCase = true) }
            }
        }
    }
}
