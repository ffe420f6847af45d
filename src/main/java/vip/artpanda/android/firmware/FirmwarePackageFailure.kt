/*
 * Lists firmware package failure kinds, each with a Chinese message; every message except SIZE
 * says nothing was sent to the device.
 */
package vip.artpanda.android.firmware

enum class FirmwarePackageFailure(val description: String) {
    SIZE("固件文件大小不符，请重新检查更新。"),
    CHECKSUM("固件完整性校验失败，未向设备发送。"),
    FORMAT("固件格式不受支持，未向设备发送。"),
    SIGNATURE("固件签名校验失败，未向设备发送。"),
    COMPATIBILITY("固件不适用于当前设备，未向设备发送。"),
    PARTITION("固件分区校验失败，未向设备发送。"),
}
