/*
 * Saves a restored record with the same guard: active is true and revision still equals the token.
 */
package vip.artpanda.android.projector

internal fun LanConnectionCoordinator.saveRestoredRecord(
    record: WifiDeviceRecord,
    token: Long,
): Boolean = store.saveGuarded(session, record) { active && revision == token }
