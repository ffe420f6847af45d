/*
 * Wraps a suspending request; each invocation runs it afresh and returns its result.
 */
package vip.artpanda.android.support

private class RetryRequest<T>(
    private val request: suspend () -> T,
) {
    suspend operator fun invoke(): T {
        return request()
    }
}
