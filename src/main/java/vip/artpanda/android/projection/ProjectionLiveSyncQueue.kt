/*
 * Tracks live frame delivery to one target device and owner: enqueue stores the newest frame as
 * pending, markReady or markLatestReady releases it, beginNextFrame turns it into the single
 * active Session, and acknowledge or reject closes that session. A generation counter makes
 * sessions distinct, so a Session from an earlier send or from before a pause no longer matches
 * activeSession and is ignored.
 */
package vip.artpanda.android.projection

import vip.artpanda.android.works.ProjectOwner

/**
 * Coalesces live projection work to one unacknowledged frame. The latest enqueued frame always
 * wins, and an in-flight old frame cannot replace whatever arrived after it.
 */
class ProjectionLiveSyncQueue<Frame> where Frame : Any {
    /**
     * Keeps copy as internal as the constructor, so outside code cannot build a session with
     * another generation.
     */
    @ConsistentCopyVisibility
    data class Session<Frame : Any> internal constructor(
        val generation: Long,
        val frame: Frame,
        val targetDeviceId: String,
        val owner: ProjectOwner?,
    )

    var isEnabled = false
        private set
    var targetDeviceId = ""
        private set
    var owner: ProjectOwner? = null
        private set
    var lastAcknowledgedFrame: Frame? = null
        private set
    var pendingFrame: Frame? = null
        private set
    var activeSession: Session<Frame>? = null
        private set

    /**
     * Session is compared by value, so this counter keeps two sends of an equal frame from
     * matching each other.
     */
    private var generation = 0L
    /**
     * True only when the current pendingFrame may be sent; reset whenever pendingFrame changes or
     * clears.
     */
    private var pendingReady = false

    /**
     * A frame still pending or being sent never counts as acknowledged.
     */
    fun hasAcknowledged(frame: Frame) =
        isEnabled && activeSession == null && pendingFrame == null &&
            lastAcknowledgedFrame == frame

    fun enable(targetDeviceId: String, owner: ProjectOwner?): Boolean {
        // " ab12 " and "AB12" name the same target; blank input pauses and returns false.
        val target = targetDeviceId.trim().uppercase()
        if (target.isEmpty()) {
            pause()
            return false
        }
        // A new target or owner drops pending, active and acknowledged state; the same pair keeps
        // them.
        if (this.targetDeviceId != target || this.owner != owner) pause()
        this.targetDeviceId = target
        this.owner = owner
        isEnabled = true
        return true
    }

    fun enqueue(frame: Frame) {
        if (!isEnabled) return
        // Re-enqueuing the frame being sent, or the last acknowledged one while idle, cancels the
        // pending frame rather than sending it twice.
        if (activeSession?.frame == frame ||
            (activeSession == null && lastAcknowledgedFrame == frame)) {
            pendingFrame = null
            pendingReady = false
            return
        }
        if (pendingFrame == frame) return
        // A replacing frame must be marked ready again before it can start.
        pendingFrame = frame
        pendingReady = false
    }

    fun markReady(frame: Frame) {
        // A ready signal for a frame already superseded is dropped.
        if (isEnabled && pendingFrame == frame) pendingReady = true
    }

    fun markLatestReady() {
        if (isEnabled && pendingFrame != null) pendingReady = true
    }

    fun beginNextFrame(): Session<Frame>? {
        // Nothing starts while another session is active or before the pending frame is ready.
        if (!isEnabled || activeSession != null || !pendingReady) return null
        val frame = pendingFrame ?: return null
        generation += 1
        return Session(generation, frame, targetDeviceId, owner).also {
            activeSession = it
            pendingFrame = null
            pendingReady = false
        }
    }

    fun acknowledge(session: Session<Frame>): Boolean {
        // A stale session returns false and changes nothing.
        if (!isEnabled || activeSession != session) return false
        lastAcknowledgedFrame = session.frame
        activeSession = null
        if (pendingFrame == session.frame) {
            pendingFrame = null
            pendingReady = false
        }
        return true
    }

    /** Rejecting the active session pauses the queue. */
    fun reject(session: Session<Frame>): Boolean {
        if (!isEnabled || activeSession != session) return false
        pause()
        return true
    }

    fun pause() {
        ++generation
        isEnabled = false
        targetDeviceId = ""
        owner = null
        activeSession = null
        pendingFrame = null
        pendingReady = false
        lastAcknowledgedFrame = null
    }
}
