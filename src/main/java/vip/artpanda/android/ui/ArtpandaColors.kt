package vip.artpanda.android.ui

import androidx.compose.ui.graphics.Color

object ArtpandaColors {
    val Red = Color(0xFFED1C25)
    val Text = Color(0xFF121212)
    val Secondary = Color(0xFF636363)
    /**
     * Alpha 0x1A is about 10% black, so lines tint whatever lies beneath.
     */
    val Line = Color(0x1A000000)
    val Error = Color(0xFFE8333B)
    val Destructive = Color(0xFFCC2633)
}
