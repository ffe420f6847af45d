package vip.artpanda.android.projector

/**
 * Public exception for the LAN module.
 *
 * It carries only a [LanError] and an optional HTTP status code; the message
 * is the error's description, or includes the status code for [LanError.HTTP_STATUS].
 */
class LanException(
    val kind: LanError,
    val statusCode: Int? = null,
) : Exception(
    if (kind == LanError.HTTP_STATUS && statusCode != null) {
        "设备接口返回错误（$statusCode），请重试。"
    } else {
        // HTTP_STATUS without a status code falls back to this plain description.
        kind.description
    },
)
