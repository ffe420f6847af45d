/*
 * State is keyed by account and login. Each public call first switches scope, and any change to
 * either value clears the attempted peer and the suppression flag.
 */
package vip.artpanda.android.projector

/** Makes automatic activation attempts for one account, login, and endpoint happen at most once. */
internal class AutomaticReconnectGate {
    private var account: String? = null
    private var login: String? = null
    private var attemptedPeer: String? = null
    private var suppressed = false

    private fun useScope(account: String?, login: String?) {
        if (this.account == account && this.login == login) return
        this.account = account
        this.login = login
        attemptedPeer = null
        suppressed = false
    }

    /**
     * Returns true at most once per peer within a scope. Every false return leaves attemptedPeer
     * unchanged, so the same peer can still be claimed once live or busy turns false.
     */
    fun claim(plan: SavedReconnectPlan, login: String?, live: Boolean, busy: Boolean): Boolean {
        useScope(plan.accountId, login)
        val peer = plan.peer
        if (suppressed || live || busy || plan.targetName == null || peer == null ||
            !DeviceCatalog.validAddress(peer) || attemptedPeer == peer) return false
        attemptedPeer = peer
        return true
    }

    /**
     * Records the manually chosen peer as already attempted, so claim will not start it again
     * automatically.
     */
    fun userRequested(peer: String?, account: String?, login: String?) {
        useScope(account, login)
        suppressed = false
        attemptedPeer = peer
    }

    fun suppress(account: String?, login: String?) {
        useScope(account, login)
        suppressed = true
        attemptedPeer = null
    }

    fun endActivation() {
        attemptedPeer = null
    }
}
