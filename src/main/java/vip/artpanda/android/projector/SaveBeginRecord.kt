/*
 * Saves a begin record through a guarded store write, with a guard that holds only while active
 * and revision equals token.
 */
package vip.artpanda.android.projector

internal fun LanConnectionCoordinator.saveBeginRecord(
    record: WifiDeviceRecord,
    token: Long,
): Boolean = store.saveGuarded(session, record) { active && revision == token }
