package ai.rentafen.app

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The signed-in client's profile (get_my_profile): name, contact details and preferences. */
data class Profile(
    val firstName: String?,
    val lastName: String?,
    val email: String?,
    val phone: String?,
    val preferences: Map<String, String> = emptyMap(),
) {
    companion object {
        fun from(o: JsonObject?): Profile? {
            if (o == null) return null
            val prefs = o.obj("preferences")?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.content?.let { k to it } }?.toMap()
            return Profile(o.str("first_name"), o.str("last_name"), o.str("email"), o.str("phone"), prefs ?: emptyMap())
        }
    }
}
