/*
 * Wraps a ProtocolError in an exception whose message is the error's name.
 */
package vip.artpanda.android.projector

internal class ProtocolFailure(
    val kind: ProtocolError,
) : Exception(kind.name)
