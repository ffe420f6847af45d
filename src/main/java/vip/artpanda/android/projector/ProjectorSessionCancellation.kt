/*
 * Counts from one cancellation pass, tagged with a random command id; matchingSessionCount is how
 * many callbacks were run.
 */
package vip.artpanda.android.projector

data class ProjectorSessionCancellation(
    val commandId: String,
    val matchingSessionCount: Int,
    val cancelledActiveSessionCount: Int,
    val failedSessionCount: Int = 0,
) {
    val didCancelActiveSession: Boolean get() = cancelledActiveSessionCount > 0
}
