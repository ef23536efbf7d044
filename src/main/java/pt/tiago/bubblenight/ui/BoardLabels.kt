package pt.tiago.bubblenight.ui

/** Label texts supplied by the caller for the board. */
internal data class BoardLabels(
    val next: String,
    val unusedShots: String,
)
