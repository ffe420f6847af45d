package vip.artpanda.android.projector

/** Issues generation-numbered session tokens; only the latest active one is accepted. */
class DeviceSessionGate {
    private var generation = 0L
    var active: DeviceSessionToken? = null
        private set

    fun begin(accountSession: String): DeviceSessionToken {
        // Each begin bumps the generation, so earlier tokens stop matching even for the same
        // account.
        generation += 1
        return DeviceSessionToken(accountSession, generation).also { active = it }
    }

    /**
     * Until the next begin, accepts rejects every token.
     */
    fun invalidate() { active = null }
    fun accepts(token: DeviceSessionToken) = active == token
}
