/*
 * Rejects an invalid address at construction and sends the command's wire name as the single
 * "type" query parameter.
 */
package vip.artpanda.android.projector

class LanCommandRequest(
	val address: String,
	val command: ProjectorLanCommand
) {
	init {
		if (!ProjectorLanAddress.valid(address)) throw LanException(LanError.INVALID_ADDRESS)
	}

	val query: List<Pair<String, String>>
		get() = listOf("type" to command.wire)

	override fun toString() = "LanCommandRequest(${command.name})"
}
