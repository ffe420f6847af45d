/*
 * Exception that carries a network error kind and uses its description as the message.
 */
package vip.artpanda.android.projection

class ProjectionNetworkException(val kind: ProjectionNetworkError) : Exception(kind.description)
