/*
 * ORs an extra blocked flag into a copied input, so blocking is never cleared.
 */
package vip.artpanda.android.projector

internal class BlockedMerger { operator fun invoke(input: SavedWifiRecoveryInput, blocked: Boolean): SavedWifiRecoveryInput = input.copy(blocked = input.blocked || blocked) }
