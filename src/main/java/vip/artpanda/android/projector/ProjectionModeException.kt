/*
 * Wraps a ProjectionModeFailure kind, whose name also becomes the exception message.
 */
package vip.artpanda.android.projector

internal class ProjectionModeException(val kind: ProjectionModeFailure) : Exception(kind.name)
