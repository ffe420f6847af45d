/*
 * Describes one power-control request by its action, target, name and generation.
 */
package vip.artpanda.android.projector

import java.util.UUID

/**
 * Each prompt gets a new random UUID as its id unless one is passed in.
 */
data class PowerControlPrompt(
    val id: String = UUID.randomUUID().toString(),
    val action: PowerControlAction,
    val target: String,
    val name: String,
    val generation: Long
)
