/*
 * Turns a Wi-Fi status reply into a ConnectedWifiObservation, and accepts a connection only with a
 * usable LAN address and a printable SSID.
 */
package vip.artpanda.android.projector

object ConnectedWifiPolicy {
    /**
     * Requires a valid LAN address other than the one excluded literal; null is rejected.
     */
    fun routerAddress(address: String?) = address?.let(ProjectorLanAddress::valid) == true &&
            address != "192.168.68.1"

    fun ssid(value: String?): String? {
        val ssid = value?.takeIf(ProjectorProtocol::validSsid) ?: return null
        // After protocol validation, any control character below space, or DEL, rejects the SSID.
        return ssid.takeIf { ssid.all { it >= ' ' && it != '\u007f' } }
    }

    fun from(reply: WifiApiReply?, now: Long): ConnectedWifiObservation =
        if (reply?.operation != WifiApiProtocol.Operation.STATUS || reply.transactionId != 0L) {
            ConnectedWifiObservation()
        } else if (reply.connected && routerAddress(reply.ipAddress) && ssid(reply.ssid) != null) {
            ConnectedWifiObservation(
                ConnectedWifiStatus.REPORTED_CONNECTED,
                reply.ssid,
                reply.ipAddress,
                now
            )
        } else if (
            reply.result == WifiApiProtocol.ResultCode.DISCONNECTED ||
            (reply.result == WifiApiProtocol.ResultCode.OK && reply.state == WifiApiProtocol.State.IDLE)
        ) ConnectedWifiObservation(ConnectedWifiStatus.DISCONNECTED, observedAt = now)
        else ConnectedWifiObservation()
}
