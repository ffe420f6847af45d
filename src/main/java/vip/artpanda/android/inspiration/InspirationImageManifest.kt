/*
 * Serializable record of an image's identity, digest and size in bytes.
 */
package vip.artpanda.android.inspiration

import kotlinx.serialization.Serializable

@Serializable
data class InspirationImageManifest(val identity: String, val digest: String, val bytes: Int)
