package pt.tiago.bubblenight.ui

/** Hint with a title, text and an optional bubble kind. */
data class UiTip(val title: String, val text: String, val piece: UiBubbleKind? = null)
