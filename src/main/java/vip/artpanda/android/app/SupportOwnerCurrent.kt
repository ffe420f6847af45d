/*
 * Gives the runtime owner's current project owner, or null, as a plain function.
 */
package vip.artpanda.android.app

import vip.artpanda.android.works.ProjectOwner

class SupportOwnerCurrent(private val owner: RuntimeOwner) : () -> ProjectOwner? {
    override fun invoke() = owner.current()
}
