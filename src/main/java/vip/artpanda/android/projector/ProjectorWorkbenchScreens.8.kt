package vip.artpanda.android.projector

import androidx.compose.runtime.MutableFloatState

/**
 * floatValue avoids boxing; reads during composition subscribe to later writes.
 */
private fun readDragged(dragged: MutableFloatState): Float = dragged.floatValue

private fun writeDragged(dragged: MutableFloatState, value: Float) { dragged.floatValue = value }
