/*
 * Validates a serializable tree of groups and their categories, passing each condition to
 * galleryRequire and returning the same tree so the call can be chained.
 */
package vip.artpanda.android.inspiration

import kotlinx.serialization.Serializable

@Serializable
data class InspirationTree(val items: List<InspirationGroup>) {
    fun validated(): InspirationTree {
        galleryRequire(items.map(InspirationGroup::id).toSet().size == items.size)
        val childIds = mutableSetOf<String>()
        for (group in items) {
            galleryRequire(InspirationPolicy.validId(group.id) &&
                    InspirationPolicy.validName(group.name, 64) &&
                    group.sortOrder in 0..65_535)
            for (category in group.children) {
                // childIds spans all groups, so a category id reused under a different group also
                // fails; group ids are checked for duplicates only among groups.
                galleryRequire(InspirationPolicy.validId(category.id) &&
                        category.groupId == group.id &&
                        InspirationPolicy.validName(category.name, 64) &&
                        category.sortOrder in 0..65_535 &&
                        childIds.add(category.id))
            }
        }
        return this
    }
}
