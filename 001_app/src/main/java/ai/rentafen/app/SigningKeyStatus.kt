package ai.rentafen.app

/** The user-facing key-setup statuses. */
enum class SigningKeyStatus {
    /** Never created on this device. */
    NONE,

    /** Created and registered. */
    REGISTERED,

    /** No local device credential (screen lock); signing is not offered. */
    NO_SCREEN_LOCK,

    /** The platform cannot keep a non-extractable signing key. */
    UNSUPPORTED,

    /** A generation failure that is none of the above. */
    FAILED,
}
