/*
 * Accepts a hotspot target and returns without acting on it.
 */
package vip.artpanda.android.firmware

internal suspend fun effects5(target: FirmwareHotspotTarget) {
}
