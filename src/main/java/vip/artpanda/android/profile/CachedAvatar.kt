/*
 * Holds avatar image bytes together with the URL they belong to.
 */
package vip.artpanda.android.profile

internal data class CachedAvatar(val url: String, val bytes: ByteArray)
