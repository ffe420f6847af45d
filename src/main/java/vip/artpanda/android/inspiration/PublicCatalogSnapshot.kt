/*
 * Pairs a stored value with the time it was saved, and PublicCatalogStorage.fresh judges its
 * freshness against the current time.
 */
package vip.artpanda.android.inspiration

import kotlinx.serialization.Serializable

@Serializable
data class PublicCatalogSnapshot<T>(
    val storedAt: Double,
    val value: T,
) {
    fun isFresh(now: Double = PublicCatalogStorage.now()): Boolean =
        PublicCatalogStorage.fresh(storedAt, now)
}
