/*
 * Wraps another semantics receiver and forwards every property to it, running the translate
 * function over accessibility text on the way. Content descriptions, state description, pane title
 * and custom action labels are translated, and all other keys pass through unchanged.
 */
package vip.artpanda.android.ui

import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/** Forwards semantics to [target], translating user-visible text properties on the way. */
class LocalizedSemanticsReceiver(
  private val target: SemanticsPropertyReceiver,
  private val translate: (String) -> String,
) : SemanticsPropertyReceiver {
  override fun <T> set(key: SemanticsPropertyKey<T>, value: T) {
    val localized =
      when (key) {
        // Content description holds a list of strings, so each entry is translated on its own.
        SemanticsProperties.ContentDescription ->
          @Suppress("UNCHECKED_CAST") ((value as List<String>).map(translate)) as T
        SemanticsProperties.StateDescription,
        SemanticsProperties.PaneTitle ->
          @Suppress("UNCHECKED_CAST") translate(value as String) as T
        // Each action is rebuilt with a translated label and the same action lambda.
        SemanticsActions.CustomActions ->
          @Suppress("UNCHECKED_CAST")
          ((value as List<CustomAccessibilityAction>).map { action ->
              CustomAccessibilityAction(action.label.let(translate), action.action)
            })
            as T
        else -> value
      }
    // The value is stored under the original key, so the target receives the same properties.
    target[key] = localized
  }
}
