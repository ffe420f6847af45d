/*
 * Runs the account runtime's session check as a no-argument function, ignoring any value it
 * returns.
 */
package vip.artpanda.android.app

class SessionCheck(private val runtime: AccountAppRuntime) : () -> Unit {
    override fun invoke() { runtime.checkSession() }
}
