/*
 * Connects an inspiration gallery view model to a host screen and renders the gallery, its preview
 * dialog, download feedback and an alert when using a sample fails. Four model state flows
 * (gallery, previews, use, download) are collected with lifecycle awareness, and the host's active
 * and search values are pushed back into the model. While the host is active, an open preview, a
 * use failure or a download outcome asks the host to block navigation. An item queued from the
 * preview is taken one frame later and passed to the use step, and an imported result is consumed
 * and sent to the host as a project.
 */
package vip.artpanda.android.inspiration

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import vip.artpanda.android.ui.IosAlertDialog
import vip.artpanda.android.ui.LocalizedText
import vip.artpanda.android.works.InspirationHost
import vip.artpanda.android.works.PhotoDownloadFeedback
import vip.artpanda.android.works.rememberPhotoSettingsAction

@Composable
fun InspirationGalleryFeature(model: InspirationGalleryViewModel, host: InspirationHost) {
    val gallery by model.gallery.state.collectAsStateWithLifecycle()
    val previews by model.previews.state.collectAsStateWithLifecycle()
    val use by model.use.state.collectAsStateWithLifecycle()
    val download by model.download.state.collectAsStateWithLifecycle()
    // Effects and lambdas that outlive a recomposition read the latest host through this value, so
    // a new host object does not restart them.
    val currentHost by rememberUpdatedState(host)
    val settingsActions = rememberPhotoSettingsAction()

    LaunchedEffect(host.active, host.search) { model.setPresentation(host.active, host.search) }
    val blocksNavigation = host.active && (
        previews.preview != null || use.failure != null || download.outcome != null
    )
    LaunchedEffect(blocksNavigation) { currentHost.onBlocksNavigation(blocksNavigation) }
    // Reruns only when the pending id or host activity changes; if a preview is still showing when
    // it runs, nothing is taken until one of these keys changes.
    LaunchedEffect(previews.pendingUse?.id, host.active) {
        val item = previews.pendingUse ?: return@LaunchedEffect
        if (host.active && previews.preview == null) {
            // Wait for the next frame before using the pending item.
            withFrameNanos {}
            // The id read before the frame wait is passed here, and use proceeds only if a value
            // comes back and the host's canUse check passes.
            model.previews.takePendingUse(item.id)?.let {
                if (currentHost.canUse()) model.use.use(it)
            }
        }
    }
    // Keyed on the import id so each imported result is handed to the host once, and only while
    // the host is active.
    LaunchedEffect(use.imported?.id, host.active) {
        val imported = use.imported ?: return@LaunchedEffect
        if (host.active) model.use.consume(imported.id)?.let { currentHost.onProject(it) }
    }
    // On disposal, navigation is explicitly unblocked, since the effect keyed on blocksNavigation
    // cannot report false after leaving composition.
    DisposableEffect(model) { onDispose { model.stopPresentation(); currentHost.onBlocksNavigation(false) } }

    // The preview action tells the host before the model opens the preview.
    val actions = InspirationGalleryActions(
        group = model::selectGroup,
        category = model::selectCategory,
        refresh = model::refresh,
        retry = model::retry,
        more = model.gallery::loadMore,
        preview = {
            currentHost.onOpenPreview()
            model.preview(it)
        },
        download = model::savePhoto,
    )

    Box(Modifier.fillMaxSize()) {
        // The trailing lambda draws each item's artwork through the model's cache scope and
        // artwork source.
        InspirationGalleryScreen(
            state = gallery,
            actions = actions,
            active = host.active,
            preparingIdentity = previews.preparing?.imageIdentity,
            downloading = download.saving,
            bottomPadding = host.bottomPadding,
        ) { item ->
            InspirationArtwork(
                item = item,
                scope = model.cacheScope,
                images = model.artwork,
                active = host.active,
            )
        }
        if (host.active) PhotoDownloadFeedback(download, model.download::dismiss, settingsActions)
    }

    previews.preview?.takeIf { host.active }?.let { preview ->
        Dialog(
            onDismissRequest = { model.previews.dismiss() },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
        ) {
            // Close and Use both dismiss the preview, with Use passing true; the sheet is enabled
            // only while the model is current and no import is running.
            InspirationPreviewSheet(
                item = preview.item,
                image = preview.image,
                selectsArtwork = host.selectsArtwork,
                onClose = { model.previews.dismiss() },
                onUse = { model.previews.dismiss(true) },
                enabled = model.isCurrent() && !use.importing,
            )
        }
    }
    // Tapping OK and dismissing the alert both call dismissFailure.
    use.failure?.takeIf { host.active }?.let { failure ->
        IosAlertDialog(
            onDismissRequest = model.use::dismissFailure,
            confirmButton = {
                TextButton(onClick = model.use::dismissFailure) {
                    LocalizedText(string = L10n.okAction)
                }
            },
            title = { LocalizedText(string = L10n.sampleUnavailableAlertTitle) },
            text = { LocalizedText(failure) },
            containerColor = Color.White,
        )
    }
}
