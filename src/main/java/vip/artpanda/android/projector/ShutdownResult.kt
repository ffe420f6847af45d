/*
 * The two outcomes of a shutdown request: submitted, or not confirmed.
 */
package vip.artpanda.android.projector

enum class ShutdownResult {
    SUBMITTED,
    UNCONFIRMED
}
