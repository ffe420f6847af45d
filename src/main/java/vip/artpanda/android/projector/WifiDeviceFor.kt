/*
 * Looks up the stored Wi-Fi record for a device id within this session, returning null when there
 * is none.
 */
package vip.artpanda.android.projector

internal suspend fun wifiDeviceFor(
    model: DeviceViewModel,
    id: String,
): WifiDeviceRecord? =
    model.wifiDevices.forDevice(model.session.id, id)
