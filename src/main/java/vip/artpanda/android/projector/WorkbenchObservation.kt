/*
 * Identifies the account, selection and device record the workbench is looking at, tagged with a
 * sheet and generation; acceptsProof demands a strict match against a source, sameTarget a looser
 * one.
 */
package vip.artpanda.android.projector

data class WorkbenchObservation(
    val accountSession: String,
    val selectedName: String,
    val record: WifiDeviceRecord?,
    val active: Boolean,
    val sheetId: String? = null,
    val generation: Long = 0,
) {
    /**
     * True only when both sides are active, this side has a record, and account, selection and the
     * full record compare equal; sheetId and generation are ignored.
     */
    fun acceptsProof(source: WorkbenchObservation?): Boolean = source != null && active && source.active &&
        record != null && accountSession == source.accountSession &&
        selectedName == source.selectedName && record == source.record

    // Same account, selection and device id; sheet and generation are not compared here.
    fun sameTarget(other: WorkbenchObservation?): Boolean = other != null &&
        accountSession == other.accountSession && selectedName == other.selectedName &&
        record?.identity?.deviceId == other.record?.identity?.deviceId
}
