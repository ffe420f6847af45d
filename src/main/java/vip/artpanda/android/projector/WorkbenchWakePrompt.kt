package vip.artpanda.android.projector

import java.util.UUID

/** 针对某个目标的唤醒确认提示。 */
data class WorkbenchWakePrompt(
    val id: String = UUID.randomUUID().toString(),
    val target: WorkbenchTarget,
    val context: PowerContext,
)
