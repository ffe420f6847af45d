package vip.artpanda.android.app

import vip.artpanda.android.works.ProjectOwner

/** Reads the current owner for projection. */
internal class ProjectionOwnerSource14(private val receiver: RuntimeOwner) : () -> ProjectOwner? {
    /**
     * Asks the runtime on every call, so owner changes after construction are seen.
     */
    override fun invoke(): ProjectOwner? = receiver.current()
}
