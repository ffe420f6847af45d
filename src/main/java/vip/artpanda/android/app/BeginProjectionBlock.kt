/*
 * Opens a projection editor session for an optional project item. It captures the selected
 * projector's authority and resolves the target, then builds a frame sender with LAN and BLE
 * uploaders, a live-sync controller and an editor controller. Before committing, it re-checks the
 * coroutine, the runtime ticket and the presentation version, so a superseded attempt stops
 * quietly. On success the sender and editor pass to the runtime; otherwise the finally block
 * closes what was built and clears the target.
 */
package vip.artpanda.android.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import vip.artpanda.android.projection.ProjectionBleConnection
import vip.artpanda.android.projection.ProjectionBleUploader
import vip.artpanda.android.projection.ProjectionDeviceFrameSender
import vip.artpanda.android.projection.ProjectionEditorController
import vip.artpanda.android.projection.ProjectionLanUploader
import vip.artpanda.android.projection.ProjectionLiveSyncController
import vip.artpanda.android.projection.ProjectionNetworkError
import vip.artpanda.android.projection.ProjectionNetworkException
import vip.artpanda.android.projector.BluetoothFailure
import vip.artpanda.android.projector.LanError
import vip.artpanda.android.projector.LanException
import vip.artpanda.android.projector.ProjectorHomeProjection
import vip.artpanda.android.works.ProjectItem

internal class BeginProjectionBlock(
    private val item: ProjectItem?,
    private val runtime: AccountAppRuntime,
    private val request: ProjectorHomeProjection?,
    private val version: Long,
) {
    /**
     * The given scope is only checked for cancellation; the long-lived controllers run in
     * runtime.scope instead.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // These locals hold objects not yet handed to the runtime; any still non-null in the
        // finally block get closed there.
        var editor: ProjectionEditorController? = null
        var delivery: ProjectionDeviceFrameSender? = null
        var live: ProjectionLiveSyncController<*>? = null
        try {
            // Phone Wi-Fi is required only when an item is being projected; opening without an
            // item skips this check.
            if (item != null && runtime.services.projectionWifi.current() == null) {
                throw ProjectionNetworkException(ProjectionNetworkError.PHONE_WIFI)
            }
            // The authority captured here is compared again after the target lookup, so a
            // projector selection that changes in between fails with TARGET_CHANGED.
            val authority = runtime.services.selectedProjector.capture(runtime.owner.session)
                ?: throw LanException(LanError.TARGET_CHANGED)
            // An explicit request takes precedence over the runtime's remembered projection; with
            // neither, opening fails with a Bluetooth failure message.
            val projection = request ?: runtime.rememberedProjection()
                ?: throw BluetoothFailure("请先连接并选择一台投影仪，再开始投图。")
            val selected = runtime.targetFor(projection)
            scope.ensureActive()
            runtime.ticket.requireCurrent()
            // A newer presentation version means this attempt was superseded, so it returns
            // without reporting an error.
            if (version != runtime.presentationVersion) return
            if (!runtime.services.selectedProjector.accepts(authority)) {
                throw LanException(LanError.TARGET_CHANGED)
            }
            runtime.target = selected
            runtime.targetAuthority = authority
            // Projecting an item needs a verified local network record on the target.
            if (item != null) {
                // The verified record replaces the target's wifi field, so later uploads use the
                // checked network rather than the one stored in the projection.
                val networkProof = runtime.projectionNetwork.verify(selected)
                networkProof.check()
                runtime.target = selected.copy(
                    wifi = networkProof.record,
                )
            }
            // The uploaders take lambdas that read runtime.currentTarget() on each call, so they
            // follow target changes made after construction.
            val sender = ProjectionDeviceFrameSender(
                runtime.owner,
                ProjectionOwnerSource(runtime.ticket),
                ProjectionTargetSource(runtime),
                DeviceWritesBlocked(runtime.devices),
                PreparedArtworkJpeg(runtime.prepared),
                ProjectionLanUploader(
                    runtime.owner,
                    runtime.services.newProjectionLan(),
                    BeginProjectionLanOwner(runtime.ticket),
                    { runtime.currentTarget()?.deviceId },
                    BeginProjectionLanSsid(runtime.hotspot),
                    BeginProjectionLanWritesBlocked(runtime.devices),
                    recoverRoute = BeginProjectionLanRecovery(runtime),
                ),
                ProjectionBleUploader(
                    runtime.owner,
                    ProjectionOwnerSource(runtime.ticket),
                    { runtime.currentTarget()?.deviceId },
                    DeviceWritesBlocked(runtime.devices),
                ),
                ProjectionBleConnection(
                    runtime.owner,
                    ProjectionOwnerSource(runtime.ticket),
                    { runtime.currentTarget()?.bluetooth },
                    DeviceWritesBlocked(runtime.devices),
                    runtime.services.bluetooth,
                ),
                ProjectionArtworkRecorder(runtime),
                RouteRememberer(runtime),
            )
            delivery = sender
            live = ProjectionLiveSyncController(
                runtime.scope,
                runtime.owner,
                ProjectionOwnerSource(runtime.ticket),
                sender,
            )
            // checkNotNull relies on runtime.target having been set earlier in this method. Wi-Fi
            // counts as connected when an item is projected or the projection carries a wifi
            // record.
            val opened = ProjectionEditorController.open(
                runtime.scope,
                runtime.draft,
                runtime.selectionStorage,
                runtime.storage,
                runtime.prepared,
                live,
                ProjectionOwnerSource(runtime.ticket),
                checkNotNull(runtime.target).editorConnection(
                    wifiConnected = item != null || projection.wifi != null,
                    writesBlocked = runtime.devices.projectionWritesBlocked(),
                ),
                ProjectionDeviceRecognizer(runtime),
            )
            editor = opened
            item?.let(opened::select)
            // Opening and selecting may take time, so the same three currency checks are repeated;
            // returning here leaves the locals set, so finally closes them.
            scope.ensureActive()
            runtime.ticket.requireCurrent()
            if (version != runtime.presentationVersion) {
                return
            }
            runtime.sender = sender
            runtime.mutable.value = runtime.state.value.copy(editor = opened, opening = false)
            // The runtime owns the open projection from here on, so it is not closed below.
            editor = null
            live = null
            delivery = null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Errors are shown only if this attempt is still the current one; a stale attempt's
            // failure is dropped.
            if (runtime.isCurrent() && version == runtime.presentationVersion) {
                // Only the three device or network exception types carry messages meant for the
                // user; anything else gets a fixed generic message.
                val message = if (
                    error is BluetoothFailure ||
                    error is LanException ||
                    error is ProjectionNetworkException
                ) {
                    error.message
                } else {
                    "暂时无法打开投图，请检查设备连接后重试。"
                }
                runtime.mutable.value = runtime.state.value.copy(opening = false, error = message)
            }
        } finally {
            // Each close is skipped once ownership moved to the runtime, because the locals were
            // nulled after publishing.
            editor?.close()
            live?.close()
            delivery?.close()
            // The target is cleared only when this attempt still owns the version and no editor
            // was published, so a newer attempt's target is never wiped.
            if (version == runtime.presentationVersion && runtime.state.value.editor == null) {
                runtime.target = null
                runtime.targetAuthority = null
                if (runtime.isCurrent()) {
                    runtime.mutable.value = runtime.state.value.copy(opening = false)
                }
            }
        }
    }
}
