/*
 * The random id keeps each consent unequal to others for the same context.
 */
package vip.artpanda.android.projector

import java.util.UUID

data class PowerQueryConsent(
    val id: String = UUID.randomUUID().toString(),
    val context: PowerContext
)
