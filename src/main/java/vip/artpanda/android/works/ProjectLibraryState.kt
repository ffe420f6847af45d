/*
 * Immutable snapshot of one owner's project library screen. It holds the query, the loaded items,
 * counts and revision, the progress flags for loading, paging and each operation, separate library
 * and operation errors, any pending prompt or photo request, and the last imported item. The
 * computed properties at the end turn these fields into gates for user actions.
 */
package vip.artpanda.android.works

data class ProjectLibraryState(
    val owner: ProjectOwner,
    val query: ProjectQuery = ProjectQuery(),
    val items: List<ProjectItem> = emptyList(),
    val counts: ProjectCounts? = null,
    val revision: Long = 0,
    val loaded: Boolean = false,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val importing: Boolean = false,
    val modifying: Boolean = false,
    val preparingDeletion: Boolean = false,
    val libraryError: String? = null,
    val operationError: String? = null,
    val prompt: ProjectPrompt? = null,
    val photoRequest: ProjectPhotoRequest? = null,
    val imported: ProjectItem? = null,
) {
    /**
     * Only the three operation flags count as busy; loading and loadingMore do not.
     */
    val busy: Boolean get() = importing || modifying || preparingDeletion
    /**
     * Opening needs a personal, non-archived query, and nothing pending that blocks paging.
     */
    val canOpen: Boolean
        get() = loaded &&
            query.personal &&
            !query.archived &&
            libraryError == null &&
            !busy &&
            !blocksPaging
    /**
     * Unlike canOpen, this ignores the query and blocksPaging but refuses while a load runs.
     */
    val canModify: Boolean
        get() = loaded && libraryError == null && !loading && !busy
    val blocksPaging: Boolean
        get() = photoRequest != null || prompt != null || operationError != null
}
