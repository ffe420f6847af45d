/*
 * Keeps the chosen AppLanguage in private shared preferences and exposes it as a StateFlow.
 * AppLocale turns a language into an overriding Configuration and a themed context, so the content
 * below it resolves resources in that locale. For SYSTEM, the inherited configuration is passed
 * through unchanged.
 */
package vip.artpanda.android.profile

import android.content.Context
import android.content.res.Configuration
import android.view.ContextThemeWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.Locale
import vip.artpanda.android.R

class ApplicationSettings(context: Context) {
    private val preferences = context.getSharedPreferences("app-preferences", Context.MODE_PRIVATE)
    /**
     * The preference is read once, at construction. A missing key defaults to "system", which
     * gives SYSTEM.
     */
    private val mutable = MutableStateFlow(AppLanguage.from(preferences.getString("language", "system")))
    val language: StateFlow<AppLanguage> = mutable.asStateFlow()

    fun setLanguage(value: AppLanguage) {
        if (mutable.value == value) return
        // The preference is written with apply(), which is asynchronous, before the flow updates.
        preferences.edit().putString("language", value.wire).apply()
        mutable.value = value
    }
}

@Composable
fun AppLocale(language: AppLanguage, content: @Composable () -> Unit) {
    val context = LocalContext.current
    val baseConfiguration = LocalConfiguration.current
    val configuration = Configuration(baseConfiguration).apply {
        // For example, TRADITIONAL sets Locale.forLanguageTag("zh-Hant").
        if (language != AppLanguage.SYSTEM) setLocale(Locale.forLanguageTag(language.wire))
    }
    // The key is the configuration, which is rebuilt on each composition. A new but equal
    // Configuration still reuses the same wrapper.
    val localizedContext = remember(context, configuration) {
        ContextThemeWrapper(context, R.style.Theme_Artpanda).apply {
            // This call has to come before anything reads resources from the wrapper.
            applyOverrideConfiguration(configuration)
        }
    }
    CompositionLocalProvider(
        LocalContext provides localizedContext,
        LocalConfiguration provides configuration,
        content = content,
    )
}
