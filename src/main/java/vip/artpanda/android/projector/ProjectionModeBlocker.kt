/*
 * Copies an input, adding a block while the projection mode is switching or presented.
 */
package vip.artpanda.android.projector

internal class ProjectionModeBlocker { operator fun invoke(input: SavedWifiRecoveryInput, mode: WorkbenchProjectionModeState): SavedWifiRecoveryInput = input.copy(blocked = input.blocked || mode.switching || mode.presented) }
