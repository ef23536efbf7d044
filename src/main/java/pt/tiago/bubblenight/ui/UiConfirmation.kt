package pt.tiago.bubblenight.ui

/** Dialog de confirmação. */
data class UiConfirmation(
    val title: String,
    val message: String,
    val confirmLabel: String,
    val destructive: Boolean = false,
)
