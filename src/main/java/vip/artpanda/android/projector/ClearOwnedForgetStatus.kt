/*
 * Reads address.element only when called, so lan.forgetStatus gets whatever address the shared
 * reference holds at that moment.
 */
package vip.artpanda.android.projector

import kotlin.jvm.internal.Ref

private suspend fun ProjectorWifiRemoval.clearOwnedForgetStatus(
    address: Ref.ObjectRef<String>,
    network: WifiRemovalNetwork,
) = lan.forgetStatus(address.element, network)
