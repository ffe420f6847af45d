/*
 * Schedules power-state reads for one context. start arms polling, and shouldRead allows a read
 * only when no request is in flight and the interval has passed. didAttempt pushes the next read
 * one second ahead, and receive records replies until RUNNING switches polling off.
 */
package vip.artpanda.android.projector

class PowerPollingPolicy {
    var active = false
        private set
    var context: PowerContext? = null
        private set
    var lastReply: ProjectorPowerProtocol.DeviceState? = null
        private set
    private var nextReadAt = 0L

    fun start(context: PowerContext, now: Long): Boolean {
        if (now < 0L) return false
        // A new context clears the old reply and allows an immediate read, while restarting the
        // same context keeps its schedule and last reply.
        if (this.context != context) {
            this.context = context
            lastReply = null
            nextReadAt = now
        }
        // Polling stays off once the same context has already reported RUNNING.
        active = lastReply != ProjectorPowerProtocol.DeviceState.RUNNING
        return active
    }

    fun shouldRead(now: Long, requestInFlight: Boolean): Boolean =
        active && !requestInFlight && now >= nextReadAt

    fun didAttempt(now: Long) {
        if (active && now >= 0L) nextReadAt = now + POLL_INTERVAL_MILLIS
    }

    fun receive(state: ProjectorPowerProtocol.DeviceState, context: PowerContext): Boolean {
        // Replies for a stale context or while inactive are dropped and return false.
        if (!active || this.context != context) return false
        lastReply = state
        if (state == ProjectorPowerProtocol.DeviceState.RUNNING) active = false
        return true
    }

    fun stop() {
        active = false
    }

    fun invalidate() {
        context = null
        active = false
        lastReply = null
        nextReadAt = 0L
    }

    companion object {
        const val POLL_INTERVAL_MILLIS = 1_000L
    }
}
