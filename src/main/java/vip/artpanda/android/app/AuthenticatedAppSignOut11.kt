/*
 * Wraps a bound AccountAppRuntime as a no-argument function, so each invoke runs that runtime's
 * signOut once.
 */
package vip.artpanda.android.app

import kotlin.jvm.internal.FunctionReferenceImpl

private class AuthenticatedAppSignOut11(target: Any?) :
    FunctionReferenceImpl(0, target, AccountAppRuntime::class.java, "signOut", "signOut()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as AccountAppRuntime).signOut()
    }
}
