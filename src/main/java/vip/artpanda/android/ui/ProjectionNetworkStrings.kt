/*
 * Maps the title and description text of each listed ProjectionNetworkError to the resource id of
 * its localized version, for lookups keyed by literal text.
 */
package vip.artpanda.android.ui

import vip.artpanda.android.R
import vip.artpanda.android.projection.ProjectionNetworkError

/**
 * Keys are strings, not enum entries, so if two listed texts were equal, mapOf would keep only the
 * later resource id.
 */
internal val projectionNetworkStringResources: Map<String, Int> = mapOf(
    ProjectionNetworkError.PHONE_WIFI.title to R.string.projection_phone_wifi_title,
    ProjectionNetworkError.PHONE_WIFI.description to R.string.projection_phone_wifi_message,
    ProjectionNetworkError.DEVICE_WIFI.title to R.string.projection_device_wifi_title,
    ProjectionNetworkError.DEVICE_WIFI.description to R.string.projection_device_wifi_message,
    ProjectionNetworkError.DIFFERENT_NETWORK.title to R.string.projection_network_mismatch_title,
    ProjectionNetworkError.DIFFERENT_NETWORK.description to R.string.projection_network_mismatch_message,
    ProjectionNetworkError.UNCONFIRMED.title to R.string.projection_network_unconfirmed_title,
    ProjectionNetworkError.UNCONFIRMED.description to R.string.projection_network_unconfirmed_message,
)
