package vip.artpanda.android.projector

/** Pure UI state for a confirmed workbench removal. */
data class WorkbenchRemovalState(
    val prompt: WorkbenchRemovalPrompt? = null,
    val deleting: WorkbenchDevice? = null,
    val progress: String = "",
    val error: String? = null,
) {
    /** The workbench is busy while a device is being deleted. */
    val busy: Boolean get() = deleting != null
}
