/*
 * Returns a deferred action that runs checkPeer with the given runtime, id and peer each time it
 * is invoked.
 */
package vip.artpanda.android.firmware

import vip.artpanda.android.projector.WifiLiveConnection

internal fun routerVersionCheckPeer(
    runtime: AccountHotspotFirmwareRuntime,
    id: String,
    peer: WifiLiveConnection,
): () -> Unit = { checkPeer(runtime, id, peer) }
