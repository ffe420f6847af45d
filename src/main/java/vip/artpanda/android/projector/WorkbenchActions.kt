/*
 * Groups callback lambdas into one value. The seven without defaults must be supplied, while the
 * projection-mode callbacks and rereadWifi default to empty lambdas that do nothing.
 */
package vip.artpanda.android.projector

data class WorkbenchActions(
    val add: () -> Unit,
    val requestSwitch: (String) -> Unit,
    val requestDelete: (String) -> Unit,
    val power: () -> Unit,
    val settings: () -> Unit,
    val primary: () -> Unit,
    val notice: () -> Unit,
    val projectionMode: () -> Unit = {},
    val confirmProjectionMode: (String) -> Unit = {},
    val cancelProjectionMode: () -> Unit = {},
    val refreshProjectionMode: () -> Unit = {},
    val dismissProjectionModeNotice: () -> Unit = {},
    val rereadWifi: () -> Unit = {}
)
