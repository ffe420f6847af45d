/*
 * Immutable UI state for one device's firmware row, combining the device read, the server check
 * and upgrade progress into display strings and an update flag. Each summary getter is an ordered
 * when-chain, so earlier flags such as wifiRequired or checking hide later results.
 */
package vip.artpanda.android.firmware

data class FirmwareProfileState(
    val target: FirmwareProfileTarget? = null,
    val version: FirmwareVersion? = null,
    val device: FirmwareDevice? = null,
    val reading: Boolean = false,
    val checking: Boolean = false,
    val checked: Boolean = false,
    val server: FirmwareAvailability? = null,
    val readError: String? = null,
    val checkError: String? = null,
    val wifiRequired: Boolean = false,
    val upgrade: FirmwareUpgradeUiState = FirmwareUpgradeUiState()
) {
    val rowSummary: String
        get() = if (reading) "读取中…" else version?.version ?: when {
            wifiRequired -> "未连接 Wi-Fi"
            target == null -> "未连接设备"
            else -> "未读取"
        }

    val latestSummary: String
        get() = when {
            wifiRequired -> "—"
            checking -> "检查中…"
            // A reported latest version shows even before checked is set.
            server?.latestVersion != null -> server.latestVersion!!
            checked -> "暂无发布"
            checkError != null -> "检查失败"
            else -> "待检查"
        }

    val checkMessage: String?
        get() = when {
            wifiRequired -> FirmwareError.WIFI_REQUIRED.description
            checking -> if (reading) "正在确认设备与 Wi-Fi…" else "正在检查更新…"
            checkError != null -> checkError
            server is FirmwareAvailability.Unpublished -> "暂时没有可用更新"
            server is FirmwareAvailability.Current -> "当前版本无需升级"
            server is FirmwareAvailability.Available -> "可升级至 ${server.release.reportedVersion}"
            else -> null
        }

    val hasUpdate: Boolean
        get() = checked && checkError == null && !checking && !reading &&
            device?.networkOnline == true &&
            server is FirmwareAvailability.Available && !upgrade.phase.busy
}
