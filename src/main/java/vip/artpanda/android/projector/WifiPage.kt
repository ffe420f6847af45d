/*
 * Which Wi-Fi page is shown: closed, the entry form, or submission.
 */
package vip.artpanda.android.projector

enum class WifiPage { CLOSED, ENTRY, SUBMISSION }
