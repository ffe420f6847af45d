/*
 * Chooses the connection card's next action from the observed power state and the busy flags.
 */
package vip.artpanda.android.projector

enum class ConnectionCardAction {
    POWER_ON,
    CONTINUE,
    READ_STATUS,
    WAITING;

    companion object {
        fun resolve(
            observed: ObservedPower,
            busy: Boolean,
            preparing: Boolean = false,
            polling: Boolean = false
        ) =
            when {
                // Any busy flag, or CHECKING power, overrides the power state and gives WAITING.
                busy || preparing || polling || observed == ObservedPower.CHECKING -> WAITING
                observed == ObservedPower.RUNNING -> CONTINUE
                // UNKNOWN and STANDBY both offer power-on; all other states ask to read status.
                observed == ObservedPower.UNKNOWN || observed == ObservedPower.STANDBY -> POWER_ON
                else -> READ_STATUS
            }
    }
}
