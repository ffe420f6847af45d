/*
 * Builds the screen's controllers around one library: a main list and a deleted list (the trailing
 * true), which share one decode function. It also builds artwork loading and one photo download
 * controller per list. stopPresentation deactivates the lists and cancels work, while onCleared
 * closes every controller; both also cancel the pending photo permission for this owner.
 */
package vip.artpanda.android.works

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

class ProjectLibraryViewModel(
    val library: ProjectLibrary,
    private val currentOwner: () -> ProjectOwner?,
    images: ProjectImages,
    photoSaver: LocalPhotoLibrarySaver,
    val photoPermission: PhotoWritePermission,
) : ViewModel() {
    val owner: ProjectOwner get() = library.storage.owner

    /**
     * Parses the stored reference as a Uri and decodes it against the library storage, passing
     * along the caller's check for whether the result is still wanted.
     */
    private val decode: suspend (String, () -> Boolean) -> NormalizedProjectImage =
        { reference, current -> images.selected(Uri.parse(reference), library.storage, current) }

    val works = ProjectLibraryController(viewModelScope, library, currentOwner, decode)
    val deleted = ProjectLibraryController(viewModelScope, library, currentOwner, decode, true)
    val artwork = ProjectArtworkImages(viewModelScope)
    val worksDownload = PhotoDownloadController(viewModelScope, owner, currentOwner, photoSaver::save)
    val deletedDownload = PhotoDownloadController(viewModelScope, owner, currentOwner, photoSaver::save)

    /**
     * currentOwner may return null, which never equals owner, so this is then false.
     */
    fun isCurrent(): Boolean = currentOwner() == owner

    fun stopPresentation() {
        works.setActive(false)
        deleted.setActive(false)
        worksDownload.cancel()
        deletedDownload.cancel()
        photoPermission.cancel(owner)
    }

    override fun onCleared() {
        works.close()
        deleted.close()
        artwork.close()
        worksDownload.close()
        deletedDownload.close()
        photoPermission.cancel(owner)
    }
}
