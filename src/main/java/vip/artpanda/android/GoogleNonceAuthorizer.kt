/*
 * Asks the Google client to authorize this activity with a nonce and returns only the ID token.
 */
package vip.artpanda.android

internal class GoogleNonceAuthorizer(private val activity: MainActivity) {
    suspend fun authorize(nonce: String): String {
        return activity.services.google.authorize(activity, nonce).idToken
    }
}
