package vip.artpanda.android.auth

/** An emailed code requested for email (trimmed) and purpose ("register" or "reset_password"). */
data class EmailChallenge(
    val email: String,
    val purpose: String,
    val receipt: CodeReceipt,
)
