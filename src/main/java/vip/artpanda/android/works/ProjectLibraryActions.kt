/*
 * Bundles the project library screen's actions as plain lambdas so the UI takes one value. As a
 * data class, its equality compares the lambda references.
 */
package vip.artpanda.android.works

data class ProjectLibraryActions(
    val search: (String) -> Unit,
    val filter: (ProjectFilter) -> Unit,
    val clear: () -> Unit,
    val import: () -> Unit,
    val retry: () -> Unit,
    val more: () -> Unit,
    val open: (ProjectItem) -> Unit,
    val archive: (ProjectItem) -> Unit,
    val restore: (ProjectItem) -> Unit,
    val delete: (ProjectItem) -> Unit,
    val deleteAll: () -> Unit,
    val manage: () -> Unit,
    val download: (ProjectItem) -> Unit
)
