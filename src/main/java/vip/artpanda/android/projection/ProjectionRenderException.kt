/*
 * Exception carrying a render error, using the error's name as its message.
 */
package vip.artpanda.android.projection

internal class ProjectionRenderException(
    val error: ProjectionRenderError,
    cause: Throwable? = null,
) : Exception(error.name, cause)
