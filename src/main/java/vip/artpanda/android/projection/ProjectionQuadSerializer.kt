/*
 * Encodes a quad as an object holding its corner list and decodes the same shape. Decoded corners
 * go through ProjectionQuad.create, so malformed, out-of-range, concave or too-small quads throw
 * SerializationException.
 */
package vip.artpanda.android.projection

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ProjectionQuadSerializer : KSerializer<ProjectionQuad> {
    @Serializable
    private data class Wire(val points: List<ProjectionPoint>)

    /**
     * Reusing Wire's descriptor exposes a plain points field to the format.
     */
    override val descriptor: SerialDescriptor = Wire.serializer().descriptor

    override fun serialize(encoder: Encoder, value: ProjectionQuad) {
        encoder.encodeSerializableValue(Wire.serializer(), Wire(value.points))
    }

    override fun deserialize(decoder: Decoder): ProjectionQuad =
        ProjectionQuad.create(decoder.decodeSerializableValue(Wire.serializer()).points)
            ?: throw SerializationException("Invalid projection quadrilateral")
}
