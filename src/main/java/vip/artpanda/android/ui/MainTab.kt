/*
 * Fixed set of main tabs, each carrying a literal title string.
 */
package vip.artpanda.android.ui

enum class MainTab(val title: String) {
    PROJECTOR("投影仪"),
    WORKS("作品"),
    MY("我的"),
}
