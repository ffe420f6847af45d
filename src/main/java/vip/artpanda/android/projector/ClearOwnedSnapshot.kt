package vip.artpanda.android.projector

import kotlin.jvm.internal.Ref

// checkCurrent is clearOwned's local check that the removal is still the current one.
private suspend fun ProjectorWifiRemoval.clearOwnedSnapshot(
    address: Ref.ObjectRef<String>,
    id: String,
    isCurrent: suspend () -> Boolean,
    checkCurrent: suspend (suspend () -> Boolean) -> Unit,
): WifiRemovalSnapshot {
    // The identity probe is given a 1200 ms limit.
    val identity = lan.probeIdentity(address.element, 1200L)
    // Re-checked after the probe suspends, before its result is trusted or a snapshot taken.
    checkCurrent(isCurrent)
    if (!identity.matches(id)) throw LanException(LanError.IDENTITY_MISMATCH)
    return lan.removalSnapshot(address.element)
}
