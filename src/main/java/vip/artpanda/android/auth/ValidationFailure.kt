package vip.artpanda.android.auth

/** A local check that failed, shown under the row of field. */
data class ValidationFailure(
    val field: AuthField,
    val message: String,
)
