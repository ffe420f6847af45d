package vip.artpanda.android.auth

import kotlinx.serialization.json.Json

/**
 * The JSON of the account API and of the files this app stores. Defaults are written, so a stored
 * AccountSession keeps its id; keys this app does not know are skipped.
 */
val authJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}
