/*
 * Builds a predicate that stays true only while the identity job runs, the coordinator is active,
 * this exact context is current and the current link is connected.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.Job

internal fun DeviceCoordinator.confirmIdentityCurrentCheck(
    identityJob: Job,
    context: PowerContext,
): () -> Boolean = {
    identityJob.isActive &&
        active &&
        currentContext === context &&
        currentLink?.connected?.value == true
}
