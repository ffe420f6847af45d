/*
 * Returns true only when checkpoints.load finds nothing (null) for this session and the peer
 * device's address.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.CoroutineScope

internal class SavedWifiCheckpointAbsent(private val model: DeviceViewModel, private val peer: WifiLiveConnection) {
    suspend operator fun invoke(scope: CoroutineScope): Boolean =
        model.checkpoints.load(model.session.id, peer.device.address) == null
}
