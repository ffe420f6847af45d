/*
 * Hotspot error for when joining Wi-Fi is unavailable, with a message.
 */
package vip.artpanda.android.firmware

class FirmwareWifiJoinUnavailable(message: String) : FirmwareHotspotException(message)
