/*
 * Wraps a FirmwareError as an exception whose message is the kind's description, or a SERVICE text
 * that includes the status code.
 */
package vip.artpanda.android.firmware

internal class FirmwareException(
    val kind: FirmwareError,
    val statusCode: Int? = null
) : Exception(
    if (kind == FirmwareError.SERVICE && statusCode != null) {
        "暂时无法检查更新（$statusCode），请稍后重试。"
    } else {
        // Used for every other kind, and for SERVICE when statusCode is null.
        kind.description
    }
)
