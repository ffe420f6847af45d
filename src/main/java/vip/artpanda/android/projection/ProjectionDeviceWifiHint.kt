/*
 * Pairs a device id with an address that may be null.
 */
package vip.artpanda.android.projection

data class ProjectionDeviceWifiHint(val deviceId: String, val address: String?)
