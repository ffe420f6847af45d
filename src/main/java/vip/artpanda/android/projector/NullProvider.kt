/*
 * A private function object whose invoke always returns null, typed Nothing?.
 */
package vip.artpanda.android.projector

private object NullProvider : () -> Nothing? { override fun invoke(): Nothing? = null }
