/*
 * Flow collector that passes each emitted flag pair, first then second, to the model's
 * addition.ownerPresentation.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.flow.FlowCollector

internal class OwnerPresentationCollector<T>(private val model: DeviceViewModel): FlowCollector<Pair<Boolean, Boolean>> { override suspend fun emit(value: Pair<Boolean, Boolean>) = model.addition.ownerPresentation(value.first, value.second) }
