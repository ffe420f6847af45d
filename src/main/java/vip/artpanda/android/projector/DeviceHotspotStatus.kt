/*
 * Hotspot states with display titles; observed maps a null or empty current value to UNKNOWN, a
 * match with target to CONNECTED, otherwise DISCONNECTED.
 */
package vip.artpanda.android.projector

enum class DeviceHotspotStatus(val title: String) {
    CHECKING("正在确认热点连接"),
    CONNECTED("设备热点已连接"),
    LOCAL_NETWORK("局域网控制已连接"),
    DISCONNECTED("设备热点已断开"),
    UNKNOWN("热点连接待确认");

    /**
     * CHECKING counts as neither needing reconnect nor usable.
     */
    val needsReconnect: Boolean
        get() = this == DISCONNECTED || this == UNKNOWN

    val usable: Boolean
        get() = this == CONNECTED || this == LOCAL_NETWORK

    companion object {
        fun observed(target: String, current: String?): DeviceHotspotStatus = when {
            current.isNullOrEmpty() -> UNKNOWN
            current == target -> CONNECTED
            else -> DISCONNECTED
        }
    }
}
