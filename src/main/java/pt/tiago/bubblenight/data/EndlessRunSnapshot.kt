package pt.tiago.bubblenight.data

import kotlinx.serialization.Serializable
import pt.tiago.bubblenight.core.model.Difficulty
import pt.tiago.bubblenight.core.model.GameState

/**
 * Serializable snapshot of an Endless run: its seed, the ordered variant ids and the
 * cursor into them, plus the run's `score`, its [difficulty] and the game in progress
 * in [currentGame], if any.
 */
@Serializable
data class EndlessRunSnapshot(
    /** Id of the Endless run. */
    val runId: String,
    val seedHex: String,
    val difficulty: Difficulty,
    /** The run's order, as variant ids. */
    val orderedVariantIds: List<String>,
    val cursor: Long,
    val score: Long,
    /** The game in progress, or `null` if there is none. */
    val currentGame: GameState? = null,
)
