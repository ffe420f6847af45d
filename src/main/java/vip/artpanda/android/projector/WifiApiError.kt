/*
 * Categories of Wi-Fi API failure, each mapped by WifiApiException to a default message.
 */
package vip.artpanda.android.projector

enum class WifiApiError {
    INPUT,
    INVALID_REPLY,
    WRONG_TRANSACTION,
    WRONG_SSID,
    BUSY,
    CAPABILITIES_UNAVAILABLE,
    UNSUPPORTED,
    RESULT_UNCONFIRMED,
    CHECKPOINT_FAILED,
    TRANSPORT_UNCERTAIN,
    REMOTE
}
