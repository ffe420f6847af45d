/*
 * Records entry into a suspend block: the shared flag turns true before the block starts, so it
 * stays true even if the block throws.
 */
package vip.artpanda.android.firmware

import kotlin.jvm.internal.Ref

/**
 * Marks [entered] and then runs [block].
 */
private class EnteredBlockRunner(
    private val entered: Ref.BooleanRef,
    private val block: suspend () -> Unit,
) {
    suspend operator fun invoke() {
        entered.element = true
        block()
    }
}
