/*
 * Queries lan.savedNetworks with the address the shared reference holds at call time and the
 * snapshot passed in.
 */
package vip.artpanda.android.projector

import kotlin.jvm.internal.Ref

private suspend fun ProjectorWifiRemoval.clearOwnedSavedNetworks(
    address: Ref.ObjectRef<String>,
    snapshot: WifiRemovalSnapshot,
) = lan.savedNetworks(address.element, snapshot)
