/*
 * Helpers that throw an invalid-response gallery error when a check fails, and that digest
 * strings.
 */
package vip.artpanda.android.inspiration

import vip.artpanda.android.works.LocalProjectDatabase

fun galleryRequire(value: Boolean) { if (!value) throw GalleryException(GalleryError.INVALID_RESPONSE) }
fun catalogDigest(value: String): String = LocalProjectDatabase.digest(value.toByteArray())
