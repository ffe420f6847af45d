/*
 * Pairs a device's IP address with its identifier.
 */
package vip.artpanda.android.projector

data class DeviceInfo(val ipAddress: String, val deviceId: String)
