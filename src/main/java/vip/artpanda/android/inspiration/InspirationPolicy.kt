/*
 * Gallery rules: id and name checks, which errors permit offline use, user-facing error text and
 * image size limits.
 */
package vip.artpanda.android.inspiration

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import vip.artpanda.android.auth.AuthFailure

object InspirationPolicy {
    /**
     * Accepts only the lowercase hexadecimal UUID shape, so uppercase ids fail.
     */
    private val idPattern = Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
    fun validId(value: String): Boolean = idPattern.matches(value)
    fun validName(value: String, maximum: Int): Boolean =
        value.trim().isNotEmpty() && value.length <= maximum
    /**
     * Offline is allowed for status 500 and above, for status 0 with code NETWORK or TIMEOUT, and
     * for the three socket exceptions; cancellation never allows it.
     */
    fun permitsOffline(error: Throwable): Boolean = when (error) {
        is CancellationException -> false
        is AuthFailure -> error.status >= 500 || error.status == 0 &&
            error.code in setOf("NETWORK", "TIMEOUT")
        is SocketTimeoutException, is UnknownHostException, is ConnectException -> true
        else -> false
    }
    fun message(error: Throwable): String = when (error) {
        is GalleryException -> error.message!!
        is AuthFailure -> when (error.status) {
            401, 403 -> "请重新登录后查看灵感图库。"
            404 -> GalleryError.UNAVAILABLE.text
            429 -> "请求较多，请稍后再试。"
            else -> error.message
        }
        else -> "暂时无法读取图库，请确认网络和登录状态后重试。"
    }
    const val MAX_IMAGE_BYTES = 8 * 1024 * 1024
    const val MAX_PIXELS = 24_000_000L
}
