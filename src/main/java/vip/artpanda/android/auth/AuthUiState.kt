/*
 * Bundles legal-document, email-form, code-challenge, progress and account data into one immutable
 * value, so each change is a copy with some fields replaced.
 */
package vip.artpanda.android.auth

import java.time.Instant

/**
 * Defaults describe the moment before anything loads: launching, legalLoading and restoring start
 * true, the form is hidden, mode is SIGN_IN and optional fields are null.
 */
data class AuthUiState(
  val launching: Boolean = true,
  val documents: List<LegalSummary> = emptyList(),
  val legalLoading: Boolean = true,
  val legalError: String? = null,
  val accepted: Boolean = false,
  val consentPrompt: Boolean = false,
  val openDocument: LegalSummary? = null,
  val legalContent: LegalContent? = null,
  val documentError: String? = null,
  val formVisible: Boolean = false,
  val mode: EmailMode = EmailMode.SIGN_IN,
  val email: String = "",
  val password: String = "",
  val confirmation: String = "",
  val code: String = "",
  val challenge: EmailChallenge? = null,
  val resetGrant: ResetGrant? = null,
  val resendAfter: Instant? = null,
  val busy: String? = null,
  val error: String? = null,
  val status: String? = null,
  val validation: ValidationFailure? = null,
  val session: AccountSession? = null,
  val profile: AccountProfile? = null,
  val security: AccountSecurity? = null,
  val restoring: Boolean = true,
)
