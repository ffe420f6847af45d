/*
 * Wraps System.currentTimeMillis as a reusable, no-argument function returning epoch milliseconds.
 */
package vip.artpanda.android.support

private object CurrentTimeMillis : () -> Long { override fun invoke(): Long = System.currentTimeMillis() }
