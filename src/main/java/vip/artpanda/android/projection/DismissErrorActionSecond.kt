/*
 * Function object that asks the project library controller to dismiss its current error when
 * invoked.
 */
package vip.artpanda.android.projection

import vip.artpanda.android.works.ProjectLibraryController

internal class DismissErrorActionSecond(
    private val controller: ProjectLibraryController
) : () -> Unit {
    override fun invoke() {
        controller.dismissError()
    }
}
