/*
 * Adapts RuntimeOwner.current into a no-argument function returning the current project owner or
 * null.
 */
package vip.artpanda.android.app

import vip.artpanda.android.works.ProjectOwner

class HotspotOwnerCurrent(private val owner: RuntimeOwner) : () -> ProjectOwner? {
    override fun invoke() = owner.current()
}
