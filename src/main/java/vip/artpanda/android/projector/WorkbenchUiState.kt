/*
 * Holds a snapshot of the workbench screen and works out every display decision from it through
 * computed getters. A link counts only when it belongs to selectedName. Bluetooth needs
 * bluetoothConnected and a matching bluetoothName. LAN needs network.hasLan and an observation for
 * the same name. Changing the selection therefore drops both links without clearing any field. The
 * getters build on each other: live feeds powerTitle and canPower, busy gates both actions, and
 * power chooses which display the power labels read.
 */
package vip.artpanda.android.projector

/**
 * 工作台界面的状态结构。
 */
data class WorkbenchUiState(
    val devices: List<WorkbenchDevice>,
    val selectedName: String,
    val bluetoothName: String? = null,
    val bluetoothConnected: Boolean = false,
    val bluetoothPower: ObservedPower = ObservedPower.UNKNOWN,
    val bluetoothPolling: Boolean = false,
    val network: WorkbenchPowerState = WorkbenchPowerState(),
    val connecting: Boolean = false,
    val noticeTitle: String? = null,
    val noticeDetail: String = "",
    val noticeDescribesWifi: Boolean = false,
    val showDisconnectedNotice: Boolean = false,
    val deletingName: String? = null,
    val deleteProgress: String = "",
    /** 设备端当前投影模式的观察。 */
    val projectionMode: WorkbenchProjectionModeState = WorkbenchProjectionModeState(),
    /** 当前 Wi-Fi 的观察。null = 尚未观察到。 */
    val deviceWifi: ConnectedWifiObservation? = null,
) {
    /**
     * Null when selectedName is empty or names no device in the list.
     */
    val selected: WorkbenchDevice? get() = devices.firstOrNull { it.name == selectedName }
    /**
     * The name check stops a Bluetooth link to a different device from counting as live.
     */
    val hasBle: Boolean get() = bluetoothConnected && bluetoothName == selectedName
    val hasLan: Boolean get() = network.hasLan && network.observation?.selectedName == selectedName
    val live: Boolean get() = hasBle || hasLan
    /** LAN 链路一断就没有投影模式事实可展示。 */
    val visibleProjectionMode: ProjectorProjectionMode?
        get() = if (hasLan && selected != null) projectionMode.mode else null
    val wifiObservation: ConnectedWifiObservation
        get() = when {
            // When the router is offline, the status becomes DISCONNECTED and the SSID and IP are
            // dropped, even if the network reported them.
            hasLan -> ConnectedWifiObservation(
                if (network.routerOnline) ConnectedWifiStatus.VERIFIED_CONNECTED else ConnectedWifiStatus.DISCONNECTED,
                network.reportedSsid.takeIf { network.routerOnline },
                network.proof?.takeIf { network.routerOnline }?.ipAddress,
            )
            // 投影链路没建立时，展示 deviceWifi 的观察。
            else -> deviceWifi ?: ConnectedWifiObservation()
        }
    /**
     * Order matters because LAN wins over Bluetooth. With Bluetooth only, a null deviceWifi or a
     * DISCONNECTED status both lead to CONFIGURE_WIFI.
     */
    val primaryAction: WorkbenchPrimaryAction
        get() = when {
            hasLan -> WorkbenchPrimaryAction.PROJECT
            // CHECK_WIFI 只在 Wi‑Fi 观察不是已断开时给出。
            hasBle && deviceWifi != null &&
                deviceWifi!!.status != ConnectedWifiStatus.DISCONNECTED ->
                WorkbenchPrimaryAction.CHECK_WIFI
            hasBle -> WorkbenchPrimaryAction.CONFIGURE_WIFI
            else -> WorkbenchPrimaryAction.CONNECT_DEVICE
        }
    val power: ProjectorPowerDisplay
        get() = if (hasLan || network.observation?.selectedName == selectedName) {
            network.display(hasBle, bluetoothPower)
        } else {
            ProjectorPowerDisplay.dashboard(
                hasLan = false,
                ProjectorPowerDisplay.UNKNOWN,
                hasBle = hasBle,
                ble = bluetoothPower,
            )
        }
    val busy: Boolean
        get() = connecting || bluetoothPolling || network.shuttingDown ||
            deletingName != null || projectionMode.switching
    val powerTitle: String
        get() = when {
            // Not being live is checked before polling, so polling without any link still reads as
            // powered off.
            !live -> "未开机"
            bluetoothPolling -> "正在开机"
            else -> power.title
        }
    val powerAction: String
        get() = when {
            bluetoothPolling -> "正在开机"
            network.shuttingDown -> "正在关机"
            power.canShutDown -> "关机"
            else -> "开机"
        }
    val canPower: Boolean
        get() = live && !busy && !power.working && power != ProjectorPowerDisplay.BUSY
    val canProject: Boolean
        get() = !busy && selectedName.isNotEmpty() &&
            power != ProjectorPowerDisplay.BUSY && !power.working
    val showNotice: Boolean
        get() = (live || showDisconnectedNotice) && noticeTitle != null &&
            (!noticeDescribesWifi || !hasLan || !network.routerOnline)
}
