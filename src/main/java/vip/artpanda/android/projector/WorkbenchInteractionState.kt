/*
 * Holds the optional workbench prompts, an error message and a flag for whether wake is being
 * observed.
 */
package vip.artpanda.android.projector

data class WorkbenchInteractionState(val switching: WorkbenchTargetPrompt? = null, val connection: WorkbenchTargetPrompt? = null, val afterDismissal: WorkbenchTargetPrompt? = null, val wake: WorkbenchWakePrompt? = null, val observingWake: Boolean = false, val error: String? = null) {
    /**
     * afterDismissal and observingWake do not count toward presented.
     */
    val presented: Boolean get() = switching != null || connection != null || wake != null || error != null
}
