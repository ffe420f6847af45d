/*
 * Wraps content in a light Material 3 theme with white surfaces, built from ArtpandaColors. Its
 * typography passes every default style through sourceMetrics.
 */
package vip.artpanda.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

@Composable
fun ArtpandaTheme(content: @Composable () -> Unit) {
    // Color roles not set here keep the lightColorScheme defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = ArtpandaColors.text,
            onPrimary = Color.White,
            background = Color.White,
            onBackground = ArtpandaColors.text,
            surface = Color.White,
            onSurface = ArtpandaColors.text,
            surfaceVariant = Color(0xFFF2F2F2),
            onSurfaceVariant = ArtpandaColors.secondary,
            error = ArtpandaColors.error,
        ),
        typography = sourceTypography,
        content = content,
    )
}

/**
 * Starts from the Material defaults, so each style keeps its size and weight. bodyLarge alone is
 * raised to 17sp, after its metrics are reset.
 */
private val sourceTypography = Typography().let { base ->
    Typography(
        displayLarge = base.displayLarge.sourceMetrics(),
        displayMedium = base.displayMedium.sourceMetrics(),
        displaySmall = base.displaySmall.sourceMetrics(),
        headlineLarge = base.headlineLarge.sourceMetrics(),
        headlineMedium = base.headlineMedium.sourceMetrics(),
        headlineSmall = base.headlineSmall.sourceMetrics(),
        titleLarge = base.titleLarge.sourceMetrics(),
        titleMedium = base.titleMedium.sourceMetrics(),
        titleSmall = base.titleSmall.sourceMetrics(),
        bodyLarge = base.bodyLarge.sourceMetrics().copy(fontSize = 17.sp),
        bodyMedium = base.bodyMedium.sourceMetrics(),
        bodySmall = base.bodySmall.sourceMetrics(),
        labelLarge = base.labelLarge.sourceMetrics(),
        labelMedium = base.labelMedium.sourceMetrics(),
        labelSmall = base.labelSmall.sourceMetrics(),
    )
}

/**
 * Zeroes letter spacing and drops the fixed line height. It also turns off Android's extra font
 * padding, so glyphs sit tighter in their box.
 */
private fun TextStyle.sourceMetrics(): TextStyle =
    copy(
        letterSpacing = 0.sp,
        lineHeight = TextUnit.Unspecified,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
    )
