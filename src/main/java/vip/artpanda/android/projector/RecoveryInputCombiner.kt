/*
 * Merges provisioning, removal and foreground state into a base input: removal.busy adds a block,
 * foreground must hold to keep foreground, and it also sets visible.
 */
package vip.artpanda.android.projector

private class RecoveryInputCombiner { operator fun invoke(base: SavedWifiRecoveryInput, r4: WifiProvisionState, legacy: WifiProvisionState, removal: WorkbenchRemovalState, foreground: Boolean): SavedWifiRecoveryInput = base.copy(foreground = base.foreground && foreground, blocked = base.blocked || removal.busy, provisioning = r4.busy || r4.pending != null || legacy.busy || legacy.phase == WifiProvisionPhase.FAILED && legacy.recovery == WifiRecovery.CHECK_DEVICE_STATUS, visible = foreground) }
