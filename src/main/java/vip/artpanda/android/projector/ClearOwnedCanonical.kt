/*
 * Calls devices.forDevice with this removal's session and the record's identity deviceId, and
 * returns what it gives back.
 */
package vip.artpanda.android.projector

private suspend fun ProjectorWifiRemoval.clearOwnedCanonical(record: WifiDeviceRecord) =
    devices.forDevice(session, record.identity.deviceId)
