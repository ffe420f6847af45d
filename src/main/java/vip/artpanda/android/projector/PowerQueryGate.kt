/*
 * Issues at most one consent per context unless retried explicitly. Only the latest pending
 * consent can be consumed, and only while its context is still current.
 */
package vip.artpanda.android.projector

class PowerQueryGate {
    private var offered: PowerContext? = null
    private var pending: PowerQueryConsent? = null

    fun offer(
        context: PowerContext,
        explicitRetry: Boolean = false
    ): PowerQueryConsent? {
        // decline clears pending but not offered, so a declined context is not offered again
        // without explicitRetry.
        if (!explicitRetry && offered == context) return null
        offered = context
        return PowerQueryConsent(context = context).also { pending = it }
    }

    fun consume(consent: PowerQueryConsent, current: PowerContext?): Boolean {
        if (pending != consent || current != consent.context) return false
        pending = null
        return true
    }

    fun decline(consent: PowerQueryConsent) {
        if (pending == consent) pending = null
    }

    fun invalidate() {
        offered = null
        pending = null
    }
}
