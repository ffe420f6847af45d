/*
 * Converts ProjectionWebGeometry to and from a flat Wire record, so the encoded form holds only
 * frame, basis size and optional aspect ratio. Decoding passes those fields through
 * ProjectionWebGeometry.create and throws SerializationException when it returns null, so bad
 * geometry fails the decode instead of producing an object.
 */
package vip.artpanda.android.projection

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ProjectionWebGeometrySerializer : KSerializer<ProjectionWebGeometry> {
    /**
     * The descriptor is taken from Wire so the declared schema matches what serialize writes.
     */
    override val descriptor: SerialDescriptor = Wire.serializer().descriptor

    override fun serialize(encoder: Encoder, value: ProjectionWebGeometry) {
        encoder.encodeSerializableValue(
            Wire.serializer(),
            Wire(
                frame = value.frame,
                basisWidth = value.basisWidth,
                basisHeight = value.basisHeight,
                imageAspectRatio = value.imageAspectRatio,
            ),
        )
    }

    override fun deserialize(decoder: Decoder): ProjectionWebGeometry {
        val wire = decoder.decodeSerializableValue(Wire.serializer())
        return ProjectionWebGeometry.create(
            frame = wire.frame,
            basisWidth = wire.basisWidth,
            basisHeight = wire.basisHeight,
            imageAspectRatio = wire.imageAspectRatio,
        ) ?: throw SerializationException("Invalid web projection geometry")
    }

    /**
     * Since imageAspectRatio defaults to null, input that omits it still decodes.
     */
    @Serializable
    private data class Wire(
        val frame: List<ProjectionPoint>,
        val basisWidth: Double,
        val basisHeight: Double,
        val imageAspectRatio: Double? = null,
    )
}
