/*
 * Looks up the stored device record for a hotspot SSID in the coordinator's current session, or
 * returns null.
 */
package vip.artpanda.android.projector

internal fun LanConnectionCoordinator.expectedHotspotRecord(
    ssid: String,
): WifiDeviceRecord? = store.forHotspot(session, ssid)
