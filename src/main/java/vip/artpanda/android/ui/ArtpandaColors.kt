/*
 * Holds the app's fixed ARGB colors, some of which ArtpandaTheme feeds into the Material color
 * scheme.
 */
package vip.artpanda.android.ui

import androidx.compose.ui.graphics.Color

object ArtpandaColors {
    val red = Color(0xFFED1C25)
    val text = Color(0xFF121212)
    val secondary = Color(0xFF636363)
    val line = Color(0x1A000000)
    val error = Color(0xFFE8333B)
    val destructive = Color(0xFFCC2633)
    val textTeal = Color(0xFF1F7A78)
}
