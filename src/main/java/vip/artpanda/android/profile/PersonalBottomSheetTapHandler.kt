/*
 * Runs tap detection with an empty handler, so taps on the sheet are recognized but trigger no
 * action.
 */
package vip.artpanda.android.profile

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object PersonalBottomSheetTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = detectTapGestures {}
}
