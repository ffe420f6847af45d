/*
 * Wraps a bound AccountAppRuntime as a one-argument function, so each invoke passes an
 * AccountProfile to that runtime's acceptProfile.
 */
package vip.artpanda.android.app

import kotlin.jvm.internal.FunctionReferenceImpl

import vip.artpanda.android.auth.AccountProfile

private class AuthenticatedAppAcceptProfile9(target: Any?) :
    FunctionReferenceImpl(1, target, AccountAppRuntime::class.java, "acceptProfile", "acceptProfile(Lvip/artpanda/android/auth/AccountProfile;)V", 0),
    Function1<AccountProfile, Unit> {
    /**
     * A target of another type fails at this cast.
     */
    override fun invoke(p0: AccountProfile) {
        (receiver as AccountAppRuntime).acceptProfile(p0)
    }
}
