/*
 * The result of one library read, a page of projects plus the counts.
 */
package vip.artpanda.android.works

data class ProjectLibrarySnapshot(val page: ProjectPage, val counts: ProjectCounts)
