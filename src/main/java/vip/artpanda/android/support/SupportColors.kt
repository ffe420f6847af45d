/*
 * Shared text colours of the support chat: ink and secondary grey.
 */
package vip.artpanda.android.support

import androidx.compose.ui.graphics.Color

internal val SupportInk = Color(0xFF151515)
internal val SupportSecondary = Color(0xFF8A8A8E)
