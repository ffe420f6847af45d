/*
 * Enumerates the four support topics a question can be tagged with.
 */
package vip.artpanda.android.support

enum class SupportTopic {
    CONNECTION,
    WIFI,
    POWER,
    PROJECTION,
}
