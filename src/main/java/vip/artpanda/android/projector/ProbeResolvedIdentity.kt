/*
 * Probes a resolved address for the projector identity by passing the address and token to
 * probeIdentity.
 */
package vip.artpanda.android.projector

internal suspend fun ProjectorLanInspection.probeResolved(
    address: String,
    token: Long,
): ProjectorLanIdentity = probeIdentity(address, token)
