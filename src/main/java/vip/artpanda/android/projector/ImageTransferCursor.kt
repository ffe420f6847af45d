/*
 * Tracks how many image bytes the projector has acknowledged and derives the next chunk to send
 * from that count; acknowledge must match that exact chunk before next advances.
 */
package vip.artpanda.android.projector

internal class ImageTransferCursor(val fileSize: Int) {
	var acknowledgedBytes = 0
		private set

	init {
		// Sizes must fit in 24 bits, so zero or anything above 16,777,215 is rejected.
		if (fileSize !in 1..16_777_215) throw ProtocolFailure(ProtocolError.INVALID_IMAGE_SIZE)
	}

	val progress: Double
		get() = acknowledgedBytes.toDouble() / fileSize

	// Images are sent in chunks of at most 490 bytes, indexed by their position.
	val next: ImageChunk?
		get() =
			if (acknowledgedBytes == fileSize) null
			else ImageChunk(acknowledgedBytes / ProjectorProtocol.IMAGE_BLOCK_SIZE, acknowledgedBytes, minOf(ProjectorProtocol.IMAGE_BLOCK_SIZE, fileSize - acknowledgedBytes))

	fun acknowledge(index: Int, byteCount: Int) {
		val chunk = next ?: throw ProtocolFailure(ProtocolError.INVALID_ACK)
		// With 1000 bytes and 980 acknowledged, only index 2 with size 20 is accepted.
		if (chunk.index != index || chunk.size != byteCount) throw ProtocolFailure(ProtocolError.INVALID_ACK)
		acknowledgedBytes += byteCount
	}
}
