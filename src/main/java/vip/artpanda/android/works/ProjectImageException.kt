/*
 * Wraps an error kind as an exception whose message is that kind's text, with an optional cause.
 */
package vip.artpanda.android.works

internal class ProjectImageException(
    val kind: ProjectImageError,
    cause: Throwable? = null,
) : Exception(kind.message, cause)
