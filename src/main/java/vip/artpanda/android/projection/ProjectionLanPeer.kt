/*
 * Holds a validated projector peer for one owner: the init block throws LanException when the
 * address fails ProjectorLanAddress or the device id is malformed, and from converts a
 * WifiDeviceRecord, throwing INVALID_IDENTITY at once when the record is not valid.
 */
package vip.artpanda.android.projection

import vip.artpanda.android.projector.LanError
import vip.artpanda.android.projector.LanException
import vip.artpanda.android.projector.ProjectorLanAddress
import vip.artpanda.android.projector.WifiDeviceRecord
import vip.artpanda.android.works.ProjectOwner

data class ProjectionLanPeer(
    val owner: ProjectOwner,
    val deviceId: String,
    val address: String,
    val hotspotSsid: String,
) {
    init {
        if (!ProjectorLanAddress.valid(address)) throw LanException(LanError.INVALID_ADDRESS)
        // Twelve upper-case hex digits, not all zero.
        if (!(deviceId.matches(Regex("[0-9A-F]{12}")) && deviceId.any { it != '0' })) {
            throw LanException(LanError.INVALID_IDENTITY)
        }
    }

    /**
     * Interpolating or logging a peer shows only the class name, never its address, device id or
     * hotspot SSID.
     */
    override fun toString(): String = "ProjectionLanPeer"

    companion object {
        fun from(owner: ProjectOwner, record: WifiDeviceRecord) =
            if (record.valid) ProjectionLanPeer(
                owner,
                record.identity.deviceId,
                record.ipAddress,
                record.hotspotSsid,
            )
            else throw LanException(LanError.INVALID_IDENTITY)
    }
}
