/*
 * Wraps a failure kind with an optional code and uses the kind's name as the message.
 */
package vip.artpanda.android.projection

class ProjectionBleException(
    val kind: ProjectionBleError,
    val code: Int? = null,
) : Exception(kind.name)
