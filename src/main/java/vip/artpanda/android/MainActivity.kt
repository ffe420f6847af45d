/*
 * Hosts the app's single Compose screen tree, choosing what to show from the auth, app-session and
 * account-deletion view model states plus the stored language setting. The auth state picks one of
 * launch animation, spinner, legal document, signed-in app or welcome flow. A signed-in user
 * reaches the app only once a runtime owned by that session is current; until then a loading
 * screen offers retry and sign-out. Deletion state adds a receipt button and a deletion sheet on
 * top, and the deletion model is told whenever the activity starts or stops.
 */
package vip.artpanda.android

import android.animation.ValueAnimator
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.core.app.LocaleManagerCompat
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import vip.artpanda.android.app.AccountRuntimeLoading
import vip.artpanda.android.app.AppSessionViewModel
import vip.artpanda.android.app.AuthenticatedApp
import vip.artpanda.android.auth.AccountDeletionViewModel
import vip.artpanda.android.auth.AuthViewModel
import vip.artpanda.android.auth.DeletionIssue
import vip.artpanda.android.profile.AccountDeletionSheet
import vip.artpanda.android.profile.AppLanguage
import vip.artpanda.android.profile.AppLocale
import vip.artpanda.android.profile.PersonalPage
import vip.artpanda.android.ui.ArtpandaTheme
import vip.artpanda.android.ui.EmailAuthSheet
import vip.artpanda.android.ui.LaunchScreen
import vip.artpanda.android.ui.LegalScreen
import vip.artpanda.android.ui.WelcomeScreen

class MainActivity : ComponentActivity() {
  internal val model: AuthViewModel by viewModels { AuthModelFactory(this) }
  internal val appModel: AppSessionViewModel by viewModels { AppModelFactory(this) }
  internal val deletionModel: AccountDeletionViewModel by viewModels { DeletionModelFactory(this) }
  /**
   * The cast throws ClassCastException if the manifest's application class is not
   * ArtpandaApplication.
   */
  internal val services: ArtpandaApplication get() = application as ArtpandaApplication

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    setContent {
      val state by model.state.collectAsStateWithLifecycle()
      val appState by appModel.state.collectAsStateWithLifecycle()
      val settingsLanguage by services.settings.language.collectAsStateWithLifecycle()
      val deletion by deletionModel.state.collectAsStateWithLifecycle()
      // Reports foreground true on start, and false on stop or when this composition is disposed.
      LifecycleStartEffect(Unit) { deletionModel.setForeground(true); onStopOrDispose { deletionModel.setForeground(false) } }
      val configuration = LocalConfiguration.current
      // Before sign-in the first system locale sets the language, recomputed only when the
      // configuration changes; after sign-in the stored setting wins.
      val appLanguage = if (state.session == null) remember(configuration) {
        AppLanguage.forLogin(LocaleManagerCompat.getSystemLocales(this).get(0))
      } else settingsLanguage
      // With the SYSTEM setting the first configuration locale's tag is used (for example
      // "zh-CN"), falling back to English's wire value if there is none; any other setting sends
      // its own wire value.
      val legalLocale = if (settingsLanguage == AppLanguage.SYSTEM) configuration.locales.get(0)?.toLanguageTag() ?: AppLanguage.ENGLISH.wire else settingsLanguage.wire
      // Reruns only when legalLocale changes, not on every recomposition.
      LaunchedEffect(legalLocale) { LegalLocaleSetter(this@MainActivity, legalLocale)() }
      AppLocale(appLanguage) {
        ArtpandaTheme {
          Box(Modifier.fillMaxSize()) {
            // Hide the content beneath from accessibility while the deletion sheet is shown.
            Box(Modifier.fillMaxSize().then(if (deletion.visible) Modifier.clearAndSetSemantics {} else Modifier)) {
              // Branch order matters: launching hides everything, then restore or deletion loading
              // shows a spinner, and an open legal document takes precedence over both a session
              // and the welcome flow.
              when {
              state.launching -> LaunchScreen(reduceMotion = !ValueAnimator.areAnimatorsEnabled())
              state.restoring || deletion.loading -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
              }
              // The third argument reopens the same document, for example to reload it.
              state.openDocument != null -> LegalScreen(state, CloseLegalAction(model), { model.openLegal(state.openDocument!!) })
              state.session != null -> {
                val signedIn = state.session!!
                // Keying on the session id drops remembered state when a different account signs
                // in.
                key(signedIn.id) {
                  // A runtime left over from another session, or no longer current, is ignored so
                  // the loading screen shows instead.
                  val runtime = appState.runtime?.takeIf { it.owner.session == signedIn.id && it.isCurrent() }
                  if (runtime != null) {
                    // A new runtime instance, such as one produced by a firmware restart, rebuilds
                    // the app's composition from scratch.
                    key(runtime) {
                      AuthenticatedApp(
                        runtime,
                        onFirmwareRestart = { appModel.restartAfterFirmwareUpgrade(runtime) },
                        onDeleteAccount = { deletionModel.open(state.session!!) },
                      )
                    }
                  } else {
                    AccountRuntimeLoading(
                      failed = appState.failed,
                      onRetry = RetryAction(appModel),
                      onSignOut = SignOutAction(model),
                    )
                  }
                }
              }
              else -> {
                WelcomeScreen(state, ShowEmailAction(model), { model.google(this@MainActivity) }, ToggleConsentAction(model), OpenLegalAction(model), ReloadLegalAction(model))
                // The email form is drawn over the welcome screen rather than replacing it.
                if (state.formVisible) EmailAuthSheet(state, CloseFormAction(model), BackAction(model), SelectModeAction(model), EditFieldAction(model), RequestCodeAction(model), SubmitAction(model))
              }
              }
            }
            // The receipt button appears only outside launch and while the sheet is closed, and
            // only when a deletion record exists or storage failed.
            if (!state.launching && !deletion.visible && (deletion.record != null || deletion.issue == DeletionIssue.STORAGE)) {
              TextButton(
                onClick = ShowReceiptAction(deletionModel),
                modifier = Modifier
                  .align(Alignment.TopCenter)
                  .safeDrawingPadding(),
              ) { Text(stringResource(R.string.deletion_receipt)) }
            }
            if (!state.launching && deletion.visible) {
              // Any locale whose language is "zh", traditional or simplified, verifies in
              // "zh-Hans"; for example "fr-FR" gives "en".
              val verifyLanguage = if (LocalConfiguration.current.locales[0].language == "zh") "zh-Hans" else "en"
              AccountDeletionSheet(
                deletion,
                { deletionModel.verifyPassword(it, verifyLanguage) },
                { deletionModel.verifyGoogle(verifyLanguage) { GoogleNonceAuthorizer(this@MainActivity).authorize(it) } },
                ConfirmDeletionReference(deletionModel),
                QueryDeletionReference(deletionModel),
                RestartDeletionReference(deletionModel),
                DismissDeletionReference(deletionModel),
              ) {
                // Closes the sheet first, then opens the account page through the current
                // runtime's profile, doing nothing further if no current runtime exists.
                deletionModel.dismiss()
                appState.runtime?.takeIf { it.isCurrent() }?.profile?.open(PersonalPage.ACCOUNT)
              }
            }
          }
        }
      }
    }
  }
}
