/*
 * Turns an exception from rendering or sending a projection frame into a user-facing title, a
 * message, and a flag saying whether to offer a Bluetooth retry. The single factory `from` checks
 * the exception's type first and then its kind enum, so each known failure gets fixed wording. For
 * exceptions it does not recognise, it falls back on the transport that was in use. Shared title
 * constants keep the wording the same across branches.
 */
package vip.artpanda.android.projection

import vip.artpanda.android.projector.BleBusyException
import vip.artpanda.android.projector.BluetoothAccess
import vip.artpanda.android.projector.BluetoothFailure
import vip.artpanda.android.projector.LanError
import vip.artpanda.android.projector.LanException

/**
 * allowsBluetooth defaults to false, so a Bluetooth retry is offered only where a branch sets it
 * explicitly.
 */
internal data class ProjectionFailurePresentation(
    val title: String,
    val message: String,
    val allowsBluetooth: Boolean = false,
) {
    companion object {
        /**
         * The first matching `is` branch wins. The render, upload and BLE `when` blocks have no
         * else, so adding an enum constant to those kinds stops this from compiling until a branch
         * is added. LanError has an else, so new LAN kinds silently get the generic Wi-Fi text.
         */
        fun from(
            error: Exception,
            transport: ProjectionDraftTransport,
        ): ProjectionFailurePresentation = when (error) {
            is ProjectionNetworkException -> ProjectionFailurePresentation(
                title = error.kind.title,
                message = error.kind.description,
            )
            is ProjectionRenderException -> ProjectionFailurePresentation(
                title = GENERIC,
                message = when (error.error) {
                    ProjectionRenderError.NO_ARTWORK -> "请先选择一张要投影的图片。"
                    ProjectionRenderError.UNREADABLE_ARTWORK -> "无法读取当前图片，请重新选择图片。"
                    ProjectionRenderError.ENCODING_FAILED -> "无法将当前图片转换为可用的 JPG，请选择其他图片。"
                },
            )
            is ProjectionUploadException -> when (error.kind) {
                // Shows the same UNCONFIRMED message as LanError.INVALID_RUNTIME, so both
                // transports report an unconfirmed frame identically.
                ProjectionUploadError.FRAME_UNCONFIRMED -> ProjectionFailurePresentation(
                    title = GENERIC,
                    message = UNCONFIRMED,
                )
                ProjectionUploadError.CONTROLLER_CHANGED -> ProjectionFailurePresentation(
                    title = "投影已暂停",
                    message = "设备画面已被其他控制端更改，请先确认设备使用状态。",
                )
                ProjectionUploadError.DEVICE_REJECTED -> ProjectionFailurePresentation(
                    title = GENERIC,
                    message = "设备未接受画稿（返回码 ${error.code}），请检查设备状态和图片格式。",
                )
                ProjectionUploadError.INVALID_IMAGE -> ProjectionFailurePresentation(
                    title = GENERIC,
                    message = "当前 JPG 图片无效或文件过大，请选择其他图片。",
                )
                // This is the only upload failure that offers a Bluetooth retry.
                ProjectionUploadError.INVALID_RESPONSE -> ProjectionFailurePresentation(
                    title = WIFI,
                    message = "投影仪返回了无法识别的投图结果，请检查设备连接。",
                    allowsBluetooth = true,
                )
            }
            is LanException -> when (error.kind) {
                // Both identity errors show the exception's own message; orEmpty turns a null
                // message into empty text rather than the word null.
                LanError.IDENTITY_MISMATCH,
                LanError.INVALID_IDENTITY,
                -> ProjectionFailurePresentation(
                    title = IDENTITY,
                    message = error.message.orEmpty(),
                )
                // Uses the enum's description rather than the exception message, the same text the
                // BLE TARGET_CHANGED branch shows.
                LanError.TARGET_CHANGED -> ProjectionFailurePresentation(
                    title = GENERIC,
                    message = LanError.TARGET_CHANGED.description,
                )
                LanError.BUSY -> ProjectionFailurePresentation(
                    title = GENERIC,
                    message = "设备正在处理其他操作。",
                )
                LanError.INVALID_RUNTIME -> ProjectionFailurePresentation(
                    title = GENERIC,
                    message = UNCONFIRMED,
                )
                LanError.INVALID_ADDRESS -> ProjectionFailurePresentation(
                    title = GENERIC,
                    message = "投影仪返回的 IP 地址无效，可改用蓝牙投图。",
                    allowsBluetooth = true,
                )
                // The HTTP status is included in the message. Any LanError kind not listed above
                // falls through to the generic Wi-Fi branch after this one, which also offers
                // Bluetooth.
                LanError.HTTP_STATUS -> ProjectionFailurePresentation(
                    title = GENERIC,
                    message = "投影仪没有接受图片（HTTP ${error.statusCode}），请检查设备接口状态。",
                    allowsBluetooth = true,
                )
                else -> ProjectionFailurePresentation(
                    title = WIFI,
                    message = "请检查投影仪连接和网络配置。",
                    allowsBluetooth = true,
                )
            }
            is ProjectionBleException -> ProjectionFailurePresentation(
                title = if (error.kind == ProjectionBleError.IDENTITY_MISMATCH) IDENTITY else GENERIC,
                message = when (error.kind) {
                    // The BLE identity and target errors reuse the LAN enum descriptions so both
                    // transports show the same wording; only IDENTITY_MISMATCH gets the IDENTITY
                    // title.
                    ProjectionBleError.IDENTITY_MISMATCH -> LanError.IDENTITY_MISMATCH.description
                    ProjectionBleError.TARGET_CHANGED -> LanError.TARGET_CHANGED.description
                    ProjectionBleError.DEVICE_REJECTED -> "投影仪返回错误代码 ${error.code}。"
                    ProjectionBleError.UNSUPPORTED_IMAGE -> "投影仪不支持这张 JPG 的格式。"
                    // Both kinds map to the same too-large message.
                    ProjectionBleError.IMAGE_TOO_LARGE,
                    ProjectionBleError.INVALID_IMAGE,
                    -> "投影仪拒绝接收：JPG 文件过大。"
                    ProjectionBleError.BLOCK_REJECTED ->
                        "投影仪拒绝了图片分包（代码 ${error.code}）。"
                    ProjectionBleError.IMAGE_VERIFICATION -> "投影仪未通过图片校验。"
                    ProjectionBleError.MALFORMED_RESPONSE ->
                        "投影仪返回了无法识别的蓝牙应答。"
                    ProjectionBleError.RESPONSE_TIMEOUT ->
                        "等待投影仪蓝牙应答超时，请检查设备连接。"
                    ProjectionBleError.DEVICE_INFO -> "无法读取投影仪信息，请检查设备连接。"
                },
            )
            is BluetoothFailure -> ProjectionFailurePresentation(
                title = when (error.access) {
                    // access may be null, as the safe call below shows. A null or unlisted access
                    // gets the GENERIC title, and a null access also gets the default message.
                    BluetoothAccess.PERMISSION_REQUIRED -> "请允许 App 使用蓝牙"
                    BluetoothAccess.OFF -> "蓝牙已关闭，打开后可继续投影"
                    else -> GENERIC
                },
                message = error.access?.message ?: "蓝牙连接暂时不可用，请检查设备连接。",
            )
            is BleBusyException -> ProjectionFailurePresentation(
                title = GENERIC,
                message = "蓝牙正在处理其他操作。",
            )
            else -> if (transport == ProjectionDraftTransport.WIFI) {
                // An unrecognised failure over Wi-Fi offers Bluetooth as a fallback; any other
                // transport gets a plain disconnection message with no retry option.
                ProjectionFailurePresentation(
                    title = WIFI,
                    message = "无法通过局域网访问投影仪，可改用蓝牙投图。",
                    allowsBluetooth = true,
                )
            } else {
                ProjectionFailurePresentation(
                    title = GENERIC,
                    message = "设备连接已断开，请检查设备连接。",
                )
            }
        }

        /**
         * The default title used by most branches.
         */
        private const val GENERIC = "投影暂未完成"

        private const val WIFI = "暂时无法访问投影仪，请检查设备连接"

        private const val IDENTITY = "设备与已选投影仪不一致，请返回设备页检查"

        /**
         * Shared by the upload FRAME_UNCONFIRMED and LAN INVALID_RUNTIME branches.
         */
        private const val UNCONFIRMED = "设备尚未确认画稿显示完成，请检查设备连接。"
    }
}
