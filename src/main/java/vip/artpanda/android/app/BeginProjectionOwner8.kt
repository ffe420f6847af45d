/*
 * Wraps a RuntimeOwner as a function returning its current ProjectOwner, or null.
 */
package vip.artpanda.android.app

import vip.artpanda.android.works.ProjectOwner

internal class BeginProjectionOwner8(
    private val receiver: RuntimeOwner,
) : () -> ProjectOwner? {
    override fun invoke() = receiver.current()
}
