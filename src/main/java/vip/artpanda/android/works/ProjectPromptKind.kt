package vip.artpanda.android.works

/**
 * The three prompt kinds; ProjectPrompt maps each one to its title, action and message.
 */
enum class ProjectPromptKind {
    ARCHIVE,
    DELETE,
    DELETE_ALL
}
