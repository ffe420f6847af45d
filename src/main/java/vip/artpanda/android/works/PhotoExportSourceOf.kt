/*
 * Builds an item's PhotoExportSource by pairing the item with the library's storage scope.
 */
package vip.artpanda.android.works

internal suspend fun ProjectLibraryViewModel.photoExportSourceOf(owned: ProjectItem): PhotoExportSource =
    PhotoExportSource.from(owned, library.storage)
