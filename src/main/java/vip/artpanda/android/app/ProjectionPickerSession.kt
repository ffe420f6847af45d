/*
 * Groups the view models used by one projection picker into a single Closeable.
 */
package vip.artpanda.android.app

import java.io.Closeable

import vip.artpanda.android.inspiration.InspirationGalleryViewModel
import vip.artpanda.android.works.ProjectLibraryViewModel

class ProjectionPickerSession(
    val models: SessionViewModels,
    val works: ProjectLibraryViewModel,
    val gallery: InspirationGalleryViewModel,
) : Closeable {
    /**
     * Only models is closed, which clears its store; works and gallery get no call here.
     */
    override fun close() {
        models.close()
    }
}
