/*
 * Holds the user-facing messages and identity checks for saved Wi-Fi recovery. canReconcile builds
 * on matchesIdentity and accepts a device record only while the peer's link is connected, the plan
 * accepts the peer, and every identity agrees.
 */
package vip.artpanda.android.projector

internal object SavedWifiRecoveryPolicy {
    const val PENDING =
        "蓝牙已连接，暂未恢复 Wi-Fi。请确认原来的网络可用，手机与设备连接同一网络后重试。"
    const val MISMATCH = "设备标识与已添加记录不一致，已停止连接。"
    const val PHONE_WIFI_REQUIRED =
        "投影仪已连接 Wi-Fi，请将手机连接到投影仪所在的 Wi-Fi，返回后会自动检查连接。"

    fun matchesIdentity(plan: SavedReconnectPlan, id: String): Boolean {
        val normalized = ProjectorProtocol.normalizeId(id)
        // Twelve uppercase hex digits that are not all zero.
        val physical = Regex("[0-9A-F]{12}").matches(normalized) &&
            normalized.any { it != '0' }
        return physical &&
            (plan.expectedDeviceId == null ||
                ProjectorProtocol.normalizeId(plan.expectedDeviceId) == normalized) &&
            (plan.savedWifi?.identity?.matches(normalized) != false)
    }

    fun canReconcile(
        plan: SavedReconnectPlan,
        peer: WifiLiveConnection,
        record: WifiDeviceRecord,
        account: String
    ): Boolean {
        // Prefers the verified ID over the saved one; if neither is known, reconciliation is
        // refused.
        val identity = peer.verifiedDeviceId ?: peer.savedDeviceId
        return peer.link.connected.value &&
            plan.accepts(peer.device.address, peer.device.name, account) &&
            record.valid &&
            matchesIdentity(plan, record.identity.deviceId) &&
            identity != null &&
            record.identity.matches(identity)
    }
}
