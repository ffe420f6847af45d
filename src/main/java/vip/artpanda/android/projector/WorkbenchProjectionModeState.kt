/*
 * Immutable state with an optional context, readback, prompt, failure and notice, plus reading and
 * switching flags; every field defaults to null or false.
 */
package vip.artpanda.android.projector

data class WorkbenchProjectionModeState(
    val context: WorkbenchProjectionModeContext? = null,
    val proof: ProjectionModeReadback? = null,
    val reading: Boolean = false,
    val switching: Boolean = false,
    val prompt: WorkbenchProjectionModePrompt? = null,
    val failure: ProjectionModeFailure? = null,
    val notice: ProjectionModeFailure? = null
) {
    /**
     * Null when either the proof or its snapshot is null.
     */
    val mode: ProjectorProjectionMode? get() = proof?.snapshot?.mode
    /**
     * True when either a prompt or a notice is non-null.
     */
    val presented: Boolean get() = prompt != null || notice != null
}
