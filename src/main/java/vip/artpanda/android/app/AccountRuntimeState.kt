/*
 * Immutable snapshot of the owner, its runtime once built, and the load status.
 */
package vip.artpanda.android.app

import vip.artpanda.android.works.ProjectOwner

data class AccountRuntimeState<out T : Any>(
    val owner: ProjectOwner? = null,
    val runtime: T? = null,
    val loading: Boolean = false,
    val failed: Boolean = false,
)
