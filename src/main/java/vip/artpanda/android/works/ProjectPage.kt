package vip.artpanda.android.works

/**
 * One page of project items plus a flag saying whether more follow.
 */
data class ProjectPage(val items: List<ProjectItem>, val hasMore: Boolean)
