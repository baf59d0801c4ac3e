package ai.rentafen.app

/** Runs the leave action, if any, once leaving is set. */
fun leave(leaving: Boolean, onLeave: (() -> Unit)?) {
    // Does nothing when leaving is false or onLeave is null; otherwise invokes on every call.
    if (leaving) onLeave?.invoke()
}
