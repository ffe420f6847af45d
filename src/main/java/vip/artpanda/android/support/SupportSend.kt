/*
 * Sends a support message in up to two steps. The text request is stored as a draft first, then
 * any image is uploaded within 30 seconds and its reply is merged into the controller's state. The
 * text is submitted next, the stored draft is cleared, and that reply is merged too. The
 * persisting and imageSending flags record which step was running so a failure can be mapped to a
 * storage or image error, and the finally block clears sending while the controller is still
 * current.
 */
package vip.artpanda.android.support

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import vip.artpanda.android.auth.AuthFailure

/** Sends the image and then the text request; the text draft stays stored until the text is delivered. */
internal suspend fun CoroutineScope.sendSupport(
    controller: SupportController,
    request: SupportSubmission?,
    image: SupportImageSubmission?,
) {
    // True only around the draft writes, so a failure there is reported as STORAGE instead of
    // going through controller.failure.
    var persisting = false
    var imageSending = false
    try {
        try {
            if (request != null) {
                persisting = true
                controller.drafts.write(request)
                ensureActive()
                controller.requireCurrent()
                // pending is set only after the draft write has finished, active and current
                // checks included.
                controller.pending = request
                persisting = false
            }
            if (image != null) {
                imageSending = true
                val imageResponse = withTimeout(30_000) {
                    ImageSubmit(controller = controller, submission = image)()
                }
                ensureActive()
                controller.requireCurrent()
                controller.cancelReads()
                controller.mutable.value = controller.state.value.copy(
                    attachment = null,
                    messages = controller.merge(listOf(imageResponse)),
                )
                imageSending = false
            }
            if (request != null) {
                val response = withTimeout(30_000) { SubmitRequest(controller, request)() }
                ensureActive()
                controller.requireCurrent()
                // The draft is cleared only after the text reply has arrived, so a failed or
                // timed-out submit leaves it stored.
                persisting = true
                controller.drafts.write(null)
                ensureActive()
                controller.requireCurrent()
                controller.pending = null
                controller.cancelReads()
                controller.mutable.value =
                    controller.state.value.copy(
                        draft = "",
                        messages =
                            controller.merge(listOf(response)),
                    )
            }
            if (controller.visible) controller.refresh()
        } catch (cause: Exception) {
            // Outside cancellation is rethrown, but a withTimeout expiry throws
            // TimeoutCancellationException and is handled below as an ordinary failure.
            if (cause is CancellationException && cause !is TimeoutCancellationException)
                throw cause
            if (controller.current()) {
                val ordinary = if (persisting) SupportError.STORAGE else controller.failure(cause)
                // A CONFLICT raised during the image step becomes IMAGE_CONFLICT, while text-step
                // conflicts keep the ordinary error.
                val error = if (imageSending && ordinary == SupportError.CONFLICT) {
                    SupportError.IMAGE_CONFLICT
                } else {
                    ordinary
                }
                controller.mutable.value = controller.state.value.copy(
                    sendError = error,
                )
                if (error == SupportError.IMAGE_DAILY_LIMIT) {
                    // retryAfter is clamped to 1 through 86,400 seconds, so 0 becomes 1. Without
                    // an AuthFailure or a value, 60 seconds is used.
                    val seconds = (cause as? AuthFailure)?.retryAfter
                        ?.coerceIn(1L, 86_400L) ?: 60L
                    // The daily-limit error is shown as the imageLimitReached flag instead of as
                    // an error.
                    controller.mutable.value = controller.state.value.copy(
                        sendError = null,
                        imageLimitReached = true,
                    )
                    // The earlier timer is cancelled so it cannot clear imageLimitReached before
                    // the new wait ends.
                    controller.imageCooldown?.cancel()
                    controller.imageCooldown = controller.scope.launch {
                        delay(seconds * 1_000)
                        controller.mutable.value = controller.state.value.copy(
                            imageLimitReached = false,
                        )
                        controller.imageCooldown = null
                    }
                } else if (error == SupportError.RATE_LIMITED) {
                    val seconds = (cause as? AuthFailure)?.retryAfter
                        ?.coerceIn(1L, 86_400L) ?: 30L
                    controller.mutable.value = controller.state.value.copy(
                        rateLimited = true,
                    )
                    controller.cooldown?.cancel()
                    controller.cooldown = controller.scope.launch {
                        // The loop counts down once per second. With seconds = 3, cooldownSeconds
                        // becomes 2, 1 and 0, and then rateLimited is cleared. The 86,400 cap
                        // keeps toInt in range.
                        repeat(seconds.toInt()) {
                            delay(1_000)
                            controller.mutable.value = controller.state.value.copy(
                                cooldownSeconds = seconds - it - 1,
                            )
                        }
                        controller.mutable.value = controller.state.value.copy(
                            rateLimited = false,
                            cooldownSeconds = 0L,
                        )
                        controller.cooldown = null
                    }
                }
            }
        }
    } finally {
        // This runs after success, failure and cancellation alike, but only touches state while
        // the controller is current.
        if (controller.current()) {
            controller.mutable.value = controller.state.value.copy(
                sending = false,
            )
        }
    }
}
