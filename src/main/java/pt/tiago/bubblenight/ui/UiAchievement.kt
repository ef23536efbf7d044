/*
 * Achievement entry for display, with its title, description and unlocked flag.
 */
package pt.tiago.bubblenight.ui

data class UiAchievement(
    val title: String,
    val description: String,
    val unlocked: Boolean,
)
