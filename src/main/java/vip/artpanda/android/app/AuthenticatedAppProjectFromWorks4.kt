/*
 * Wraps a bound AccountAppRuntime as a one-argument function, so each invoke hands a ProjectItem
 * to that runtime's projectFromWorks.
 */
package vip.artpanda.android.app

import kotlin.jvm.internal.FunctionReferenceImpl

import vip.artpanda.android.works.ProjectItem

private class AuthenticatedAppProjectFromWorks4(target: Any?) :
    FunctionReferenceImpl(1, target, AccountAppRuntime::class.java, "projectFromWorks", "projectFromWorks(Lvip/artpanda/android/works/ProjectItem;)V", 0),
    Function1<ProjectItem, Unit> {
    /**
     * A target of another type fails at this cast.
     */
    override fun invoke(p0: ProjectItem) {
        (receiver as AccountAppRuntime).projectFromWorks(p0)
    }
}
