/*
 * Hosts the projection editor screen. It collects the controller's state, passes it to
 * ProjectionEditorScreen along with an actions object bound to controller methods, and shows alert
 * dialogs for a pending removal and for an operation error. The system back press and the back
 * action share one coroutine, which deactivates the controller, flushes it, and only then calls
 * onBack. The controller is active while the screen is resumed and no exit is under way, and it is
 * deactivated when the screen is disposed.
 */
package vip.artpanda.android.projection

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.currentStateAsState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import vip.artpanda.android.ui.IosAlertDialog
import vip.artpanda.android.ui.LocalizedText

@Composable
fun ProjectionEditorFeature(
    controller: ProjectionEditorController,
    onBack: () -> Unit,
    onChoose: () -> Unit
) {
    // Reading .value here means every new state emission recomposes this whole function.
    val state = controller.state.collectAsStateWithLifecycle().value
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateAsState()
    val scope = rememberCoroutineScope()
    // Keyed on the controller, so a new controller starts with exiting set to false.
    val exiting = remember(controller) { mutableStateOf(false) }
    // Holding the callbacks in updated state lets the exit coroutine and the choose lambda call
    // the newest onBack and onChoose without being recreated.
    val onBackState = rememberUpdatedState(onBack)
    val onChooseState = rememberUpdatedState(onChoose)
    // Ignores repeated presses while leaving; pending edits are flushed before navigating back.
    val navigateBack = {
        if (!exiting.value) {
            exiting.value = true
            scope.launch {
                var left = false
                try {
                    // The order matters: onBack runs only after flush returns, so if flush throws,
                    // navigation is skipped and left stays false.
                    controller.setActive(false)
                    controller.flush()
                    onBackState.value.invoke()
                    left = true
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so it propagates, and the finally block still
                    // clears exiting.
                    throw e
                } catch (e: Exception) {
                    // The screen stays; the reset below allows another attempt.
                } finally {
                    // Resets only when the exit did not complete, including when flush throws or the
                    // coroutine is cancelled, so a failed exit does not leave back presses ignored for good.
                    if (!left) exiting.value = false
                }
            }
        }
    }
    BackHandler { navigateBack() }
    // The controller is only active while the screen is resumed and not leaving.
    LaunchedEffect(controller, lifecycleState, exiting.value) {
        // Resumed and not exiting gives true. Paused, or exiting while resumed, gives false. A
        // change in either key relaunches the effect.
        controller.setActive(!exiting.value && lifecycleState.isAtLeast(Lifecycle.State.RESUMED))
    }
    DisposableEffect(controller) {
        // Runs when the screen leaves composition or the controller instance changes, so the old
        // controller is not left active.
        onDispose { controller.setActive(false) }
    }
    // Converts the navigation bar's bottom inset from pixels to dp with the current density. For
    // example, 63 px at density 2.625 gives 24 dp.
    val navigationBarInset = with(LocalDensity.current) { WindowInsets.navigationBars.getBottom(this).toDp() }
    val actions = ProjectionEditorActions(
        navigateBack,
        { onChooseState.value.invoke() },
        controller::apply,
        controller::selectTool,
        controller::selectCorner,
        controller::nudgeCorner,
        controller::beginEditing,
        controller::endEditing,
        controller::retry,
        controller::requestRemoval,
        controller::clearScreen,
        controller::selectLayer,
        controller::toggleLayer,
    )
    ProjectionEditorScreen(
        state = state,
        actions = actions,
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding(),
        navigationBarBottomInset = navigationBarInset
    )
    // Shown only while removalConfirmation is non-null. Both dismissing the dialog and pressing
    // cancel call dismissRemoval.
    state.removalConfirmation?.let {
        IosAlertDialog(
            onDismissRequest = controller::dismissRemoval,
            confirmButton = { TextButton(onClick = controller::confirmRemoval, content = ComposableSingletonsProjectionEditorFeatureKt.removeImageButton) },
            dismissButton = { TextButton(onClick = controller::dismissRemoval, content = ComposableSingletonsProjectionEditorFeatureKt.cancelButton) },
            title = ComposableSingletonsProjectionEditorFeatureKt.removeCurrentQuestion,
            text = ComposableSingletonsProjectionEditorFeatureKt.removeDescription
        )
    }
    // Here it is the error value, which LocalizedText renders as the dialog body. Both OK and
    // dismissing the dialog call dismissError.
    state.operationError?.let {
        IosAlertDialog(
            onDismissRequest = controller::dismissError,
            confirmButton = { TextButton(onClick = controller::dismissError, content = ComposableSingletonsProjectionEditorFeatureKt.okButton) },
            title = ComposableSingletonsProjectionEditorFeatureKt.imageOpFailed,
            text = { LocalizedText(it) }
        )
    }
}
