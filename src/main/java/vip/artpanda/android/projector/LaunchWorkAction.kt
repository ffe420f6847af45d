/*
 * Wraps a suspending lambda so invoking the object runs it.
 */
package vip.artpanda.android.projector

private class LaunchWorkAction(
    private val action: suspend () -> Unit,
) {
    suspend operator fun invoke() = action()
}
