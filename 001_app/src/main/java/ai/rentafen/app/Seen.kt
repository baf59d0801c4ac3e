package ai.rentafen.app

/** Mutable once-flag: `first` starts true until a caller clears it. */
internal class Seen { var first = true }
