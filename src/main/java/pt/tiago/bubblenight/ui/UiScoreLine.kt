/*
 * Pairs one breakdown label with its points, as held in UiResult.breakdown.
 */
package pt.tiago.bubblenight.ui

data class UiScoreLine(
    val label: String,
    val points: Long
)
