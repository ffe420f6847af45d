/*
 * Exposes System.currentTimeMillis as a () -> Long, so any other function of that type can take
 * its place.
 */
package vip.artpanda.android.projector

internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
