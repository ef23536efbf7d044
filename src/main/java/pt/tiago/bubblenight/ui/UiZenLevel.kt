package pt.tiago.bubblenight.ui

/** Zen level metadata for the UI. */
data class UiZenLevel(
    val id: String,
    val number: Int,
    val title: String,
    val favorite: Boolean,
)
