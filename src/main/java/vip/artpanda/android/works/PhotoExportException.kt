/*
 * Wraps a PhotoExportError, whose message becomes the exception message, plus optional cause.
 */
package vip.artpanda.android.works

class PhotoExportException(
    val kind: PhotoExportError,
    cause: Throwable? = null,
) : Exception(kind.message, cause)
