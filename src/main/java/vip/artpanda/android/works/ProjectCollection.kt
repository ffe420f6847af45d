/*
 * Project collections, each carrying its page size: WORKS 30, PROJECTED 50, ARCHIVED 30.
 */
package vip.artpanda.android.works

enum class ProjectCollection(val pageSize: Int) {
    WORKS(30),
    PROJECTED(50),
    ARCHIVED(30),
}
