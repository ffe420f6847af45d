/*
 * A callable object whose invocation returns null, typed as nullable Nothing.
 */
package vip.artpanda.android.projector

private object NullResult {
    operator fun invoke(): Nothing? = null
}
