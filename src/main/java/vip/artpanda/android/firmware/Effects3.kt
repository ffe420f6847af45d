/*
 * Accepts a hotspot target and a force flag, then returns immediately.
 */
package vip.artpanda.android.firmware

internal suspend fun effects3(target: FirmwareHotspotTarget, force: Boolean) {
}
