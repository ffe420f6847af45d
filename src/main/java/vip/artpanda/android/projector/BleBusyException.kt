/*
 * Exception whose message is taken from PowerFailure.BUSY; it carries no other state.
 */
package vip.artpanda.android.projector

internal class BleBusyException : Exception(PowerFailure.BUSY.message)
