/*
 * Prompt for a target and selected name; the id defaults to a fresh random UUID.
 */
package vip.artpanda.android.projector

import java.util.UUID

data class WorkbenchTargetPrompt(val id: String = UUID.randomUUID().toString(), val target: WorkbenchTarget, val selectedName: String)
