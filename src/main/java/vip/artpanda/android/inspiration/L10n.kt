package vip.artpanda.android.inspiration

import vip.artpanda.android.R

/**
 * The string resources of the gallery's failure alert: "好" and "作品操作未完成".
 */
internal object L10n {
    val okAction = R.string.app_27e4fe4c3fe2
    val sampleUnavailableAlertTitle = R.string.app_59617486df92
}
