package vip.artpanda.android.projection

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ProjectionArtworkEffectTest {
    @Test
    fun effectFlagsToggleIndependently() {
        val both = ProjectionArtworkEffect.LINE_ART.toggling(ProjectionArtworkEffect.BLACK_WHITE)
        assertEquals(ProjectionArtworkEffect.LINE_ART_BLACK_WHITE, both)
        assertTrue(both.isEnabled(ProjectionArtworkEffect.LINE_ART) && both.isEnabled(ProjectionArtworkEffect.BLACK_WHITE))
        assertFalse(both.isEnabled(ProjectionArtworkEffect.ORIGINAL))
        assertEquals(ProjectionArtworkEffect.BLACK_WHITE, both.toggling(ProjectionArtworkEffect.LINE_ART))
        assertEquals(ProjectionArtworkEffect.ORIGINAL, ProjectionArtworkEffect.LINE_ART.toggling(ProjectionArtworkEffect.LINE_ART))
    }

    @Test
    fun grayscaleUsesLumaWeightsAndKeepsAlpha() {
        val pixels = byteArrayOf(255.toByte(), 0, 0, 77, 0, 255.toByte(), 0, 255.toByte())
        val gray = ProjectionArtworkEffectPixels.calculate(ProjectionArtworkEffect.BLACK_WHITE, pixels, 2, 1) {}
        assertArrayEquals(byteArrayOf(76, 76, 76, 77, 149.toByte(), 149.toByte(), 149.toByte(), 255.toByte()), gray)
        assertArrayEquals(pixels, ProjectionArtworkEffectPixels.calculate(ProjectionArtworkEffect.ORIGINAL, pixels, 2, 1) {})
    }

    @Test(expected = ProjectionArtworkEffectException::class)
    fun aBufferOfTheWrongSizeIsRefused() {
        ProjectionArtworkEffectPixels.calculate(ProjectionArtworkEffect.LINE_ART, ByteArray(7), 2, 1) {}
    }
}
