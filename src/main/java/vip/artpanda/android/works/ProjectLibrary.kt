/*
 * Contract for a project store: searchable reads, lookup, import, archive and deletion. The
 * changes flow carries no payload, so collectors must query again through read or project.
 */
package vip.artpanda.android.works

import kotlinx.coroutines.flow.Flow

interface ProjectLibrary {
    val storage: ProjectStorageScope
    val changes: Flow<Unit>
    /**
     * offset defaults to 0. The snapshot pairs the page with the counts.
     */
    suspend fun read(collection: ProjectCollection, search: String, offset: Int = 0): ProjectLibrarySnapshot
    suspend fun project(id: String): ProjectItem?
    suspend fun importImage(image: NormalizedProjectImage): ProjectItem
    suspend fun archive(id: String, date: Double?)
    suspend fun delete(id: String)
    suspend fun deletionPlan(): ProjectDeletionPlan
    suspend fun delete(plan: ProjectDeletionPlan)
}
