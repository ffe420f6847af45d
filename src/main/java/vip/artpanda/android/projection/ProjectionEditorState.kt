/*
 * Holds an immutable snapshot of the projection editor: draft values, artwork selection and
 * resolution, prepared bitmap, tool and corner choice, connection and live-send status. Derived
 * properties build the visible source, the render request, the adjust permission and a prioritized
 * status title.
 */
package vip.artpanda.android.projection

import android.graphics.Bitmap

data class ProjectionEditorState(
    val draft: ProjectionDraftState,
    val selection: ProjectionArtworkSelection = ProjectionArtworkSelection(),
    val resolved: ProjectionResolvedArtwork? = null,
    val preparedImage: Bitmap? = null,
    val preparing: Boolean = false,
    val preparationFailed: Boolean = false,
    val selectedTool: ProjectionEditorTool? = null,
    val selectedCorner: Int = 0,
    val connection: ProjectionEditorConnection = ProjectionEditorConnection(),
    val live: ProjectionLiveState<ProjectionRenderRequest> = ProjectionLiveState(),
    val removalConfirmation: ProjectionRemovalConfirmation? = null,
    val removing: Boolean = false,
    val returnedToConnection: Boolean = false,
    val operationError: String? = null,
    val selectionWriteFailed: Boolean = false,
    val proportionalScaling: Boolean = true,
    val cornerCorrection: Boolean = false,
) {
    /**
     * Falls back to the empty source until artwork resolves, so request and hasArtwork still work
     * while loading.
     */
    val source: ProjectionArtworkSource
        get() = resolved?.visibleSource ?: ProjectionArtworkSource.empty

    val hasArtwork: Boolean
        get() = source.hasArtwork

    /**
     * The guide corner is passed only while cornerCorrection is on; selectedCorner 2 with
     * correction off gives null.
     */
    val request: ProjectionRenderRequest
        get() = ProjectionRenderRequest.create(
            source = source,
            values = draft.values,
            guideCornerIndex = selectedCorner.takeIf { cornerCorrection },
        )

    val canAdjust: Boolean
        get() = hasArtwork && !removing

    /**
     * The first matching branch wins, so removal and live outcomes outrank artwork and connection
     * checks.
     */
    val statusTitle: String
        get() = when {
            removing -> "正在移除图片…"
            returnedToConnection && !hasArtwork -> "已移除图片"
            live.status == ProjectionLiveStatus.CLEARED -> "已清屏"
            live.status == ProjectionLiveStatus.CONFIRMED -> "投影中"
            live.failure is ProjectionNetworkException ->
                live.failure.kind.title
            live.status == ProjectionLiveStatus.RETRYING -> "正在自动重投…"
            live.failure != null -> "投影未完成"
            !hasArtwork -> "待选图片"
            live.status in setOf(ProjectionLiveStatus.SENDING, ProjectionLiveStatus.CLEARING) ->
                "正在更新画面…"
            resolved == null -> "载入图片…"
            // An empty target for the chosen transport means no device; on Wi-Fi with a known
            // Bluetooth device, the title asks for Wi-Fi setup instead.
            connection.target(draft.values.selectedTransport).isEmpty() -> {
                if (draft.values.selectedTransport == ProjectionDraftTransport.WIFI &&
                    connection.bluetoothDeviceId.isNotEmpty()
                ) {
                    "请先配置 Wi-Fi"
                } else {
                    "未连接设备"
                }
            }
            else -> "准备投影"
        }
}
