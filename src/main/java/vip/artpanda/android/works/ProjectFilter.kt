/*
 * Project display filters, each with a user-facing title.
 */
package vip.artpanda.android.works

enum class ProjectFilter(val title: String) {
    RECENT("我的作品"),
    INSPIRATION("灵感图库"),
    PROJECTED("最近投影");

    /**
     * Archived items never pass, INSPIRATION rejects every item, and PROJECTED needs a last
     * projection time.
     */
    fun includes(item: ProjectItem): Boolean {
        if (item.archivedAt != null) return false
        return when (this) {
            RECENT -> true
            INSPIRATION -> false
            PROJECTED -> item.lastProjectedAt != null
        }
    }
}
