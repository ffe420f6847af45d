/*
 * Abstracts suspending reads and writes of one owner's draft record, plus a non-suspending
 * activity check.
 */
package vip.artpanda.android.projection

import vip.artpanda.android.works.ProjectOwner

interface ProjectionDraftPersistence {
    val owner: ProjectOwner
    suspend fun read(): ProjectionDraftRecord?
    fun requireActive()
    suspend fun write(record: ProjectionDraftRecord)
}
