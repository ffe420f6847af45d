package vip.artpanda.android.works

/**
 * Describes a project list query; personal is false only for a non-archived INSPIRATION filter,
 * and archived overrides the filter when picking the collection.
 */
data class ProjectQuery(
    val filter: ProjectFilter = ProjectFilter.RECENT,
    val search: String = "",
    val archived: Boolean = false
) {
    val personal get() = archived || filter != ProjectFilter.INSPIRATION
    val collection get() = when {
        archived -> ProjectCollection.ARCHIVED
        filter == ProjectFilter.PROJECTED -> ProjectCollection.PROJECTED
        else -> ProjectCollection.WORKS
    }
}
