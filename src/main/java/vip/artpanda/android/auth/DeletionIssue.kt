/*
 * Lists kinds of deletion failure, such as network, storage, token and rate-limit problems.
 */
package vip.artpanda.android.auth

enum class DeletionIssue {
    NETWORK,
    VERIFICATION,
    MISMATCH,
    SESSION,
    EXPIRED,
    STORAGE,
    INVALID,
    UNCERTAIN,
    CLEANUP,
    UNSUPPORTED,
    TOKEN,
    RATE_LIMIT,
    DEVICE_UPDATE,
}
