/*
 * Pairs a support question with its topic, which can be null.
 */
package vip.artpanda.android.support

data class SupportTurn(
    val question: String,
    val topic: SupportTopic?,
)
