/*
 * Forwards an address and token to the LAN receiver's probeIdentity and returns the
 * ProjectorLanIdentity it reports.
 */
package vip.artpanda.android.projector

internal class ProbeIdentityRoute(
    private val receiver: ProjectorWifiRemovalLan,
) {
    suspend operator fun invoke(
        address: String,
        token: Long,
    ): ProjectorLanIdentity = receiver.probeIdentity(address, token)
}
