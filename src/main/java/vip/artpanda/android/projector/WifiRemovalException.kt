/*
 * Exception that carries a WifiRemovalFailure kind and uses its description as the message.
 */
package vip.artpanda.android.projector

internal class WifiRemovalException(val kind: WifiRemovalFailure) : Exception(kind.description)
