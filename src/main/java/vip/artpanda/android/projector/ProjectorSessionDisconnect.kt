/*
 * Result of disconnectAndForget, with no failure count because any failure throws instead.
 */
package vip.artpanda.android.projector

data class ProjectorSessionDisconnect(
    val commandId: String,
    val registeredSessionCount: Int,
    val cancelledActiveSessionCount: Int,
) {
    val didCancelActiveSession: Boolean get() = cancelledActiveSessionCount > 0
}
