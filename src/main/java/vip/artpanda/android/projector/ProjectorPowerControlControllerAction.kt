/*
 * Provides a suspending invokable that takes a string and returns at once.
 */
package vip.artpanda.android.projector

internal class ProjectorPowerControlControllerAction {
    // Ignores the message.
    suspend operator fun invoke(message: String) {
    }
}
