/*
 * Turns a HotspotUiState into the title and detail text for its phase; joining, verifying and
 * joined details put the selected SSID on the first line, and other phases show the state's
 * message.
 */
package vip.artpanda.android.projector

internal object HotspotPresentation {
    fun title(state: HotspotUiState) = when (state.phase) {
        HotspotPhase.IDLE -> "添加第一台投影仪"
        HotspotPhase.SELECTING -> "正在查找投影仪"
        HotspotPhase.JOINING -> "正在连接投影仪"
        HotspotPhase.VERIFYING -> "正在确认连接"
        HotspotPhase.JOINED -> "热点已连接"
        HotspotPhase.UNAVAILABLE -> "请检查手机设置"
        HotspotPhase.SEARCH_FAILED -> "设备选择未完成"
        HotspotPhase.FAILED -> "热点尚未连接"
    }

    /**
     * A null SSID or message yields empty text rather than "null".
     */
    fun detail(state: HotspotUiState) = when (state.phase) {
        HotspotPhase.IDLE -> "开启设备热点后即可连接"
        HotspotPhase.SELECTING -> "请在系统弹窗中选择投影仪，确认后会自动连接"
        HotspotPhase.JOINING -> "${state.selectedSsid.orEmpty()}\n无需输入密码，正在自动连接"
        HotspotPhase.VERIFYING -> "${state.selectedSsid.orEmpty()}\n正在核对当前热点"
        HotspotPhase.JOINED -> "${state.selectedSsid.orEmpty()}\n可查看设备 Wi-Fi，或继续配网"
        else -> state.message.orEmpty()
    }
}
