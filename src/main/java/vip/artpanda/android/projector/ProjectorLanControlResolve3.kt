/*
 * Adapts probeIdentity of a ProjectorControlLan into a suspend function value taking address and
 * timeout.
 */
package vip.artpanda.android.projector

private class ProjectorLanControlResolve3(
    private val receiver: ProjectorControlLan
) : suspend (String, Long) -> ProjectorLanIdentity? {
    override suspend fun invoke(address: String, timeoutMs: Long) = receiver.probeIdentity(address, timeoutMs)
}
