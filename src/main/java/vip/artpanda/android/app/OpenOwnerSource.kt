package vip.artpanda.android.app

import vip.artpanda.android.works.ProjectOwner

/** Reads the current owner from the runtime owner. */
internal class OpenOwnerSource(private val receiver: RuntimeOwner) : () -> ProjectOwner? {
    /**
     * Asks the runtime on every call, so owner changes after construction are seen.
     */
    override fun invoke(): ProjectOwner? = receiver.current()
}
