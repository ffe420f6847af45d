/*
 * Pairs each projection mode with its numeric value and the LAN command that selects it, and
 * other() flips between the two modes.
 */
package vip.artpanda.android.projector

enum class ProjectorProjectionMode(val value: Long, val command: ProjectorLanCommand) {
    FRONT(0, ProjectorLanCommand.PROJECTION_WALL),
    SIDE(1, ProjectorLanCommand.PROJECTION_TABLE);

    fun other() = if (this == FRONT) SIDE else FRONT
}
