/*
 * Pairs a display name with the targeted Wi-Fi device record.
 */
package vip.artpanda.android.firmware

import vip.artpanda.android.projector.WifiDeviceRecord

data class FirmwareProfileTarget(val name: String, val record: WifiDeviceRecord)
