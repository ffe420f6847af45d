/*
 * Classifies the projector's network as a Router with its address, a Hotspot or a
 * HotspotCandidate, using either a Wi-Fi status reply or the identity address. Every case that
 * cannot be confirmed throws through unconfirmed, so callers get either a definite result or a
 * FirmwareHotspotException.
 */
package vip.artpanda.android.firmware

import vip.artpanda.android.projector.ConnectedWifiPolicy
import vip.artpanda.android.projector.WifiApiProtocol
import vip.artpanda.android.projector.WifiApiReply

sealed interface FirmwareDeviceNetwork {
    data class Router(val address: String, val ssid: String?) : FirmwareDeviceNetwork
    data object HotspotCandidate : FirmwareDeviceNetwork
    data object Hotspot : FirmwareDeviceNetwork

    companion object {
        fun fromStatus(ip: String, reply: WifiApiReply): FirmwareDeviceNetwork {
            if (reply.operation != WifiApiProtocol.Operation.STATUS || reply.transactionId != 0L) unconfirmed()
            val station = reply.ipAddress
            // The station address is used only if the queried ip is not itself a router address or
            // equals it, so a reply naming a different router address is not trusted.
            if (reply.connected && station != null && isRouterAddress(station) && (!isRouterAddress(ip) || ip == station)) {
                return Router(station, ConnectedWifiPolicy.ssid(reply.ssid))
            }
            val disconnected = reply.result == WifiApiProtocol.ResultCode.DISCONNECTED &&
                reply.state in setOf(WifiApiProtocol.State.IDLE, WifiApiProtocol.State.FAILED) ||
                reply.result == WifiApiProtocol.ResultCode.OK && reply.state == WifiApiProtocol.State.IDLE
            if (!disconnected || ip != "0.0.0.0" && ip != "192.168.68.1") unconfirmed()
            return Hotspot
        }

        internal fun fromIdentityAddress(ip: String): FirmwareDeviceNetwork = when {
            // This fixed address alone yields only HotspotCandidate, never Hotspot.
            ip == "192.168.68.1" -> HotspotCandidate
            isRouterAddress(ip) -> Router(ip, null)
            else -> unconfirmed()
        }

        /**
         * Link-local 169.254 addresses are excluded even when ConnectedWifiPolicy accepts them.
         */
        internal fun isRouterAddress(ip: String): Boolean =
            ConnectedWifiPolicy.routerAddress(ip) && !ip.startsWith("169.254.")
        fun unconfirmed(): Nothing =
            throw FirmwareHotspotException("暂未确认投影仪的网络状态，请重新检查。")
    }
}
