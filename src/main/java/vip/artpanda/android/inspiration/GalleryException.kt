/*
 * Exception that carries a GalleryError kind, using its text as the message, plus an optional
 * cause.
 */
package vip.artpanda.android.inspiration

internal class GalleryException(
    val error: GalleryError,
    cause: Throwable? = null,
) : Exception(error.text, cause)
