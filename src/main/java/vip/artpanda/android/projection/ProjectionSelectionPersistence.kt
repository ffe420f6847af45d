package vip.artpanda.android.projection

import vip.artpanda.android.works.ProjectOwner

/** Access to one project's persisted projection selection. */
internal interface ProjectionSelectionPersistence {
    /**
     * The project whose selection read and write act on.
     */
    val owner: ProjectOwner

    suspend fun read(): ProjectionArtworkSelection

    suspend fun write(selection: ProjectionArtworkSelection)

    fun requireActive()
}
