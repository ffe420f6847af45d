/*
 * Lets one QR result through per scan session. begin returns a fresh generation token, and accept
 * is true only once for that token while active. stop deactivates the gate.
 */
package vip.artpanda.android.projector

class ProjectorQrGate {
    private var active = false; private var consumed = false; private var generation = 0
    fun begin() = (++generation).also { consumed = false; active = true }
    fun accept(token: Int) = (active && generation == token && !consumed).also { if (it) consumed = true }
    fun stop() { active = false; generation++ }
}
