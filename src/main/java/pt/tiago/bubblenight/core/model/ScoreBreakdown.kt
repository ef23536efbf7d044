/*
 * Serializable tally of five score categories, each defaulting to zero.
 */
package pt.tiago.bubblenight.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ScoreBreakdown(
    val popped: Long = 0,
    val dropped: Long = 0,
    val rescued: Long = 0,
    val streak: Long = 0,
    val unusedShots: Long = 0,
) {
    /**
     * A getter with no backing field is recomputed on each read and left out of serialized output.
     */
    val total: Long get() = popped + dropped + rescued + streak + unusedShots
}
