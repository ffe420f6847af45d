/*
 * Builds four controllers on the ViewModel's scope, each given the owner fixed by cacheScope and
 * the currentOwner supplier. Listing changes cancel any preview preparation before they reach the
 * gallery controller, and preview and save first re-resolve the item through the gallery.
 * Visibility changes go to all four controllers, and onCleared closes each one.
 */
package vip.artpanda.android.inspiration

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import vip.artpanda.android.works.LocalPhotoLibrarySaver
import vip.artpanda.android.works.PhotoDownloadController
import vip.artpanda.android.works.ProjectOwner

class InspirationGalleryViewModel(
    catalog: InspirationCatalog,
    private val cache: InspirationImageCache,
    val cacheScope: InspirationCacheScope,
    private val currentOwner: () -> ProjectOwner?,
    val artwork: InspirationArtworkImages,
    importer: InspirationImporter,
    photoSaver: LocalPhotoLibrarySaver,
    browse: InspirationBrowseState = InspirationBrowseState()
) : ViewModel() {
    val owner: ProjectOwner
        get() = cacheScope.owner
    val gallery = InspirationGalleryController(viewModelScope, owner, currentOwner, catalog, browse)
    val previews = InspirationPreviewController<Bitmap>(
        viewModelScope,
        owner,
        currentOwner,
        { item -> artwork.image(item, cacheScope, 2048) },
        gallery::previewFailure
    )
    val use = InspirationUseController(viewModelScope, owner, currentOwner, importer::importArtwork)
    val download = PhotoDownloadController(viewModelScope, owner, currentOwner, photoSaver::save)

    /**
     * Compares the live owner from the supplier with the owner fixed at construction.
     */
    fun isCurrent(): Boolean = currentOwner() == owner

    fun setPresentation(active: Boolean, search: String) {
        // Only a changed search cancels previews and resets the search, so setPresentation(false,
        // "cats") while "cats" is already set just toggles activity.
        if (gallery.state.value.query.search != search) {
            previews.cancelPreparation()
            gallery.setSearch(search)
        }
        gallery.setActive(active)
        previews.setActive(active)
        use.setActive(active)
        download.setVisible(active)
    }

    fun selectGroup(id: String?) {
        previews.cancelPreparation()
        gallery.selectGroup(id)
    }

    fun selectCategory(id: String?) {
        previews.cancelPreparation()
        gallery.selectCategory(id)
    }

    fun refresh() {
        previews.cancelPreparation()
        gallery.refresh()
    }

    fun retry() {
        previews.cancelPreparation()
        gallery.retry()
    }

    fun preview(item: InspirationItem) {
        // A null from itemForAction skips the action entirely.
        gallery.itemForAction(item.id, item.imageIdentity)?.let { current ->
            gallery.clearFailure()
            previews.begin(current)
        }
    }

    fun savePhoto(item: InspirationItem) {
        gallery.itemForAction(item.id, item.imageIdentity)?.let { current ->
            download.save { InspirationPhotoSource.prepare(current, cacheScope, cache) }
        }
    }

    fun stopPresentation() {
        // Passes the current search so only the activity flags change, then cancels any download.
        setPresentation(false, gallery.state.value.query.search)
        download.cancel()
    }

    override fun onCleared() {
        gallery.close()
        previews.close()
        use.close()
        download.close()
    }
}
