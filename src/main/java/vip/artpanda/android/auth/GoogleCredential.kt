/*
 * Holds the Google ID token and account email returned by sign-in.
 */
package vip.artpanda.android.auth

internal data class GoogleCredential(val idToken: String, val email: String)
