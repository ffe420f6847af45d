/*
 * Models each step of a firmware upgrade as one sealed set of phases. Progress-bearing phases
 * carry a numeric progress, result phases carry a version or message, and the shared properties
 * derive busy state, a progress fraction and a display title.
 */
package vip.artpanda.android.firmware

sealed interface FirmwareUpgradePhase {
    data object Idle : FirmwareUpgradePhase
    data object Checking : FirmwareUpgradePhase
    data class Downloading(val progress: Double) : FirmwareUpgradePhase
    data object Validating : FirmwareUpgradePhase
    data object ConnectingHotspot : FirmwareUpgradePhase
    data class Uploading(val progress: Double) : FirmwareUpgradePhase
    data object Submitted : FirmwareUpgradePhase
    data object Waiting : FirmwareUpgradePhase
    data class Completed(val version: String) : FirmwareUpgradePhase
    data class UpToDate(val version: String) : FirmwareUpgradePhase
    data class Prepared(val version: String) : FirmwareUpgradePhase
    data class Unconfirmed(val message: String) : FirmwareUpgradePhase
    data class Failed(val message: String) : FirmwareUpgradePhase

    /**
     * Only the in-flight steps count as busy; Idle, Submitted and every result phase (Prepared,
     * Completed, UpToDate, Unconfirmed, Failed) report false.
     */
    val busy: Boolean
        get() = this is Checking ||
            this is Downloading ||
            this is Validating ||
            this is ConnectingHotspot ||
            this is Uploading ||
            this is Waiting

    /**
     * Passes progress through unchanged, so its range is whatever the caller supplied; null means
     * no progress bar applies.
     */
    val fraction: Double?
        get() = when (this) {
            is Downloading -> progress
            is Uploading -> progress
            else -> null
        }

    val title: String
        get() = when (this) {
            // Idle has no title, so there is nothing to display.
            Idle -> ""
            Checking -> "正在确认设备与更新…"
            is Downloading -> "正在下载固件…"
            Validating -> "正在校验固件…"
            ConnectingHotspot -> "正在准备发送固件…"
            is Uploading -> if (progress >= 1.0) "固件已发送，等待设备回应…" else "正在向设备发送固件…"
            Submitted -> "固件已发送"
            Waiting -> "等待设备重启并确认版本…"
            is Prepared -> "固件校验通过，可以开始升级到 $version"
            is Completed -> "升级成功，当前版本 $version"
            is UpToDate -> "当前已是 $version，无需升级"
            is Unconfirmed -> message
            is Failed -> message
        }
}
