/*
 * Accepts a hotspot target and returns without using it.
 */
package vip.artpanda.android.firmware

internal suspend fun effects2(target: FirmwareHotspotTarget) {
}
