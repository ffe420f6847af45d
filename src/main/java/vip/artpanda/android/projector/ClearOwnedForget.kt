package vip.artpanda.android.projector

import kotlin.jvm.internal.Ref

// checkCurrent is clearOwned's local check that the removal is still the current one.
private suspend fun ProjectorWifiRemoval.clearOwnedForget(
    address: Ref.ObjectRef<String>,
    id: String,
    network: WifiRemovalNetwork,
    isCurrent: suspend () -> Boolean,
    checkCurrent: suspend (suspend () -> Boolean) -> Unit,
) {
    lan.identity(address.element, id)
    // Re-checked after the identity call suspends and before the forget request is sent.
    checkCurrent(isCurrent)
    lan.forget(LanForgetRequest(address.element, network))
}
