package vip.artpanda.android.support

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal class AttachImageAction(
    private val read: suspend () -> SupportImageDraft,
    private val controller: SupportController
) { suspend operator fun CoroutineScope.invoke() {
    // Both checks run after the suspending read, so the image is stored only if the scope is still
    // active and the check passes.
    try { val selected = read(); ensureActive(); controller.requireCurrent(); controller.mutable.value = controller.state.value.copy(attachment = selected) }
    catch (error: CancellationException) { throw error }
    catch (error: Exception) {
        // If this controller is still current, the failure becomes sendError: its own reason if
        // it is a SupportImageFailure, otherwise IMAGE_INVALID.
        if (controller.current()) { val value = controller.state.value; controller.mutable.value = value.copy(sendError = (error as? SupportImageFailure)?.reason ?: SupportError.IMAGE_INVALID) }
    }
    // The busy flag is cleared on every outcome, as long as this controller is still current.
    finally { if (controller.current()) controller.mutable.value = controller.state.value.copy(preparingImage = false) }
} }
