/*
 * Wraps the history reader's reload as a no-argument callback.
 */
package vip.artpanda.android.projector

private class ReloadHistoryAction(
    private val reader: ProjectorHomeHistoryReader,
) : () -> Unit {
    override fun invoke() {
        reader.reload()
    }
}
