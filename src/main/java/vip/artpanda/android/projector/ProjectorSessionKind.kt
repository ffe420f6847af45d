/*
 * Tags a registration so cancelProjectionTransfers can pick only PROJECTION entries.
 */
package vip.artpanda.android.projector

enum class ProjectorSessionKind {
    PROJECTION,
    PROVISIONING,
    OTHER,
}
