/*
 * Copies an input, adding a block while power shuts down or shows a prompt.
 */
package vip.artpanda.android.projector

internal class PowerBlocker { operator fun invoke(input: SavedWifiRecoveryInput, power: WorkbenchPowerState): SavedWifiRecoveryInput = input.copy(blocked = input.blocked || power.shuttingDown || power.prompt != null) }
