/*
 * Marks a user-dismissed Google sign-in as a cancellation, not a failure.
 */
package vip.artpanda.android.auth

import java.util.concurrent.CancellationException

internal class GoogleAuthorizationCancelled : CancellationException("Google authorization cancelled")
