/*
 * Compose disposal result that stops presentation on the session's works, then on its gallery,
 * when the effect leaves composition.
 */
package vip.artpanda.android.projection

import androidx.compose.runtime.DisposableEffectResult
import vip.artpanda.android.app.ProjectionPickerSession

internal class ProjectionArtworkSessionDisposer(
    private val session: ProjectionPickerSession
) : DisposableEffectResult {
    override fun dispose() {
        session.works.stopPresentation()
        session.gallery.stopPresentation()
    }
}
