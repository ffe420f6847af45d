/*
 * Wraps a bound AccountAppRuntime as a no-argument function that returns that runtime's
 * canProjectFromWorks result.
 */
package vip.artpanda.android.app

import kotlin.jvm.internal.FunctionReferenceImpl

private class AuthenticatedAppCanProjectFromWorks5(target: Any?) :
    FunctionReferenceImpl(0, target, AccountAppRuntime::class.java, "canProjectFromWorks", "canProjectFromWorks()Z", 0),
    Function0<Boolean> {
    override fun invoke(): Boolean {
        // The receiver is the constructor's target, cast back to the runtime.
        return (receiver as AccountAppRuntime).canProjectFromWorks()
    }
}
