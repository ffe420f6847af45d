/*
 * Classifies projection failures without keeping state: canRetry says whether an error may be
 * retried, delayMillis gives the backoff for the nth failure, and changesWithFrame picks out
 * errors tied to the rendered image. The same device rejection can land on either side depending
 * on its category.
 */
package vip.artpanda.android.projection

import java.io.IOException

import kotlinx.coroutines.TimeoutCancellationException

import vip.artpanda.android.projector.BleBusyException
import vip.artpanda.android.projector.BluetoothAccess
import vip.artpanda.android.projector.BluetoothFailure
import vip.artpanda.android.projector.LanError
import vip.artpanda.android.projector.LanException

internal object ProjectionRetryPolicy {
    /**
     * Shifts 1000 left by the clamped index, so 0 gives 1000 ms and 2 gives 4000 ms; negative
     * indexes act as 0, and indexes above 3 act as 3, keeping the result between 1000 and 8000 ms.
     */
    fun delayMillis(failureIndex: Int): Long = 1_000L shl failureIndex.coerceIn(0, 3)

    /**
     * Network, timeout, IO and busy-BLE errors are always retryable, Bluetooth failures unless
     * access is UNSUPPORTED, and any exception type not listed returns false.
     */
    fun canRetry(error: Exception): Boolean = when (error) {
        is ProjectionNetworkException,
        is TimeoutCancellationException,
        is IOException,
        is BleBusyException,
        -> true
        is BluetoothFailure ->
            error.access != BluetoothAccess.UNSUPPORTED
        is LanException -> when (error.kind) {
            LanError.TRANSPORT,
            LanError.ROUTE_UNAVAILABLE,
            LanError.HOTSPOT_NOT_CONNECTED,
            LanError.BUSY,
            LanError.INVALID_RUNTIME,
            -> true
            // Only 408, 425, 429 and the 5xx range retry; a null status or, say, 404 returns
            // false.
            LanError.HTTP_STATUS ->
                error.statusCode.let { it != null && (it in setOf(408, 425, 429) || it in 500..599) }
            else -> false
        }
        is ProjectionUploadException -> when (error.kind) {
            ProjectionUploadError.INVALID_RESPONSE,
            ProjectionUploadError.FRAME_UNCONFIRMED,
            -> true
            // Only the busy and unspecified categories retry here, while an image-format rejection
            // counts under changesWithFrame instead.
            ProjectionUploadError.DEVICE_REJECTED ->
                error.category in setOf("busy", "unspecified")
            else -> false
        }
        is ProjectionBleException -> error.kind in setOf(
            ProjectionBleError.DEVICE_INFO,
            ProjectionBleError.BLOCK_REJECTED,
            ProjectionBleError.IMAGE_VERIFICATION,
            ProjectionBleError.DEVICE_REJECTED,
            ProjectionBleError.MALFORMED_RESPONSE,
            ProjectionBleError.RESPONSE_TIMEOUT,
        )
        else -> false
    }

    /** True for failures caused by the rendered frame's image itself. */
    fun changesWithFrame(error: Exception): Boolean = when (error) {
        is ProjectionRenderException -> true
        is ProjectionUploadException -> error.kind == ProjectionUploadError.INVALID_IMAGE ||
            (
                error.kind == ProjectionUploadError.DEVICE_REJECTED &&
                    error.category == "image-format"
                )
        is ProjectionBleException -> error.kind in setOf(
            ProjectionBleError.INVALID_IMAGE,
            ProjectionBleError.IMAGE_TOO_LARGE,
            ProjectionBleError.UNSUPPORTED_IMAGE,
        )
        else -> false
    }
}
