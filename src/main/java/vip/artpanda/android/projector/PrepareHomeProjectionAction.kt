/*
 * Prepares a home projection on the model, passes any non-null result to the latest project
 * callback, and reports non-cancellation failures.
 */
package vip.artpanda.android.projector

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException

internal suspend fun prepareHomeProjectionAction(
    model: DeviceViewModel,
    project: State<(ProjectorHomeProjection) -> Unit>,
    context: Context,
    preparingProjection: MutableState<Boolean>,
) {
    try {
        model.prepareHomeProjection()?.let(project.value)
    } catch (failure: CancellationException) {
        throw failure
    } catch (_: Exception) {
        reportSaveFailure(context)
    } finally {
        // Sits in finally so the preparing flag clears on success, error or cancellation.
        preparingProjection.value = false
    }
}
