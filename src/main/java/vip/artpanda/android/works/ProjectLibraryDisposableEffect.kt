/*
 * Disposal for a Compose DisposableEffect: it stops the model's presentation, then reads
 * blocksDelegate at that moment and calls the current callback with false.
 */
package vip.artpanda.android.works

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class ProjectLibraryDisposableEffect(
    private val model: ProjectLibraryViewModel,
    private val blocksDelegate: State<(Boolean) -> Unit>
) : DisposableEffectResult {
    override fun dispose() {
        model.stopPresentation()
        blocksDelegate.value(false)
    }
}
