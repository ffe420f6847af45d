/*
 * Categories of support request failures, covering network, account, storage and image uploads.
 */
package vip.artpanda.android.support

enum class SupportError {
    NETWORK, TIMEOUT, RATE_LIMITED, ACCOUNT, CONFLICT, INVALID_RESPONSE, STORAGE, UNAVAILABLE,
    IMAGE_TOO_LARGE, IMAGE_FORMAT, IMAGE_INVALID, IMAGE_CONFLICT, IMAGE_DAILY_LIMIT
}
