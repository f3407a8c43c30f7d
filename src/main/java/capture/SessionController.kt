/*
 * Holds a capture session's state beside its opener. abort writes RELEASED whatever the current
 * state and leaves the opener's stopped flag untouched; raising that flag is a separate call to
 * SynchronizedOpener.stop.
 */
package capture

enum class SessionState { UNINITIALIZED, INITIALIZED, GET_SURFACE, OPENING, OPENED, CLOSED, RELEASING, RELEASED }

class SynchronizedOpener {
    @JvmField
    var stopped = false

    fun stop() {
        stopped = true
    }
}

class SessionController(opener: SynchronizedOpener, @JvmField var state: SessionState) {
    @JvmField
    val lock = Any()

    @JvmField
    val openerHolder = OpenerHolder(opener)

    // Ends the session at once: it goes straight to RELEASED.
    fun abort() {
        state = SessionState.RELEASED
    }

    class OpenerHolder(@JvmField val opener: SynchronizedOpener)
}
