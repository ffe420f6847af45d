/*
 * Returns the given connection unchanged and ignores all three generation arguments.
 */
package vip.artpanda.android.firmware

import vip.artpanda.android.projector.WifiLiveConnection

private class PeerConnectionPicker : suspend (Long, WifiLiveConnection, Long, Long) -> WifiLiveConnection {
    override suspend fun invoke(
        generation: Long,
        connection: WifiLiveConnection,
        autoConnectGeneration: Long,
        runtimeGeneration: Long,
    ): WifiLiveConnection = connection
}
