/*
 * An immutable back stack of pages. Open replaces the whole stack, push skips the page already
 * shown, and back never pops the last page.
 */
package vip.artpanda.android.profile

data class PersonalNavigation(val path: List<PersonalPage> = emptyList()) {
    val current: PersonalPage? get() = path.lastOrNull()
    val canGoBack: Boolean get() = path.size > 1

    fun open(page: PersonalPage) = PersonalNavigation(listOf(page))
    fun push(page: PersonalPage) = if (current == page) this else copy(path = path + page)
    fun back() = if (canGoBack) copy(path = path.dropLast(1)) else this
}
