package vip.artpanda.android.projection

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ProjectionDraftCodecTest {
    @Test
    fun draftWithCalibrationsSurvivesEncodeAndDecode() {
        val correction = ProjectionQuad.identity.movingCorner(2, ProjectionPoint(0.8, 0.9))
        val values = ProjectionDraftValues.create(
            size = 1.5,
            rotation = 90.0,
            isMirrored = true,
            selectedTransport = ProjectionDraftTransport.BLUETOOTH,
            correction = correction,
            effect = ProjectionArtworkEffect.LINE_ART_BLACK_WHITE,
        ).applying(ProjectionDraftAdjustment.PrepareWebGeometry(16.0 / 9.0))
        val record = ProjectionDraftRecord(values, mapOf("A1B2C3D4E5F6" to ProjectionDeviceCalibration.from(values)))
        val decoded = ProjectionDraftCodec.decode(ProjectionDraftCodec.encode(record))
        assertEquals(record, decoded)
    }

    @Test
    fun damagedPartsFallBackWithoutLosingTheRest() {
        val text = """{"projectionDraft.size":2.0,"projectionDraft.selectedTransport":"usb",
            "projectionArtworkEffect":"blackWhite",
            "projectionDraft.correction.v1":{"points":[{"x":0,"y":0},{"x":1,"y":1},{"x":1,"y":0},{"x":0,"y":1}]},
            "projectionDraft.deviceCalibrations.v1":{"A1B2C3D4E5F6":{"size":"big"}}}"""
        val decoded = ProjectionDraftCodec.decode(text.toByteArray())
        assertEquals(2.0, decoded.values.size, 0.0)
        assertEquals(ProjectionDraftTransport.WIFI, decoded.values.selectedTransport)
        assertEquals(ProjectionArtworkEffect.BLACK_WHITE, decoded.values.effect)
        assertEquals(ProjectionQuad.identity, decoded.values.correction)
        assertEquals(emptyMap<String, ProjectionDeviceCalibration>(), decoded.calibrations)
        assertNull(decoded.values.webGeometry)
        assertEquals(ProjectionDraftRecord(), ProjectionDraftCodec.decode("not json".toByteArray()))
    }
}
