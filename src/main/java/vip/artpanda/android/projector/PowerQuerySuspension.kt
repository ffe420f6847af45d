/*
 * Blocks queries for one address and account-session pair. A new suspend replaces the pair, and
 * resume clears only a matching pair.
 */
package vip.artpanda.android.projector

class PowerQuerySuspension {
    private var peer: Pair<String, String>? = null

    fun suspend(context: PowerContext) {
        peer = context.address to context.accountSession
    }

    fun blocks(context: PowerContext): Boolean =
        peer == (context.address to context.accountSession)

    fun resume(context: PowerContext) {
        if (blocks(context)) peer = null
    }
}
