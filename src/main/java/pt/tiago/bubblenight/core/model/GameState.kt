/*
 * Holds one game session's full state as a single immutable, serializable value: its level, board,
 * current and next colors, random-generator state text and running counters.
 */
package pt.tiago.bubblenight.core.model

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing when decoding and then start at zero, READY with no loss
 * reason, and an empty breakdown.
 */
@Serializable
data class GameState(
    val sessionId: String,
    val level: LevelDefinition,
    val difficulty: Difficulty,
    val mode: GameMode,
    val board: Board,
    val currentColor: Int,
    val nextColor: Int,
    val rngStateHex: String,
    val shotsUsed: Int = 0,
    val score: Long = 0,
    val turnId: Long = 0,
    val outcome: Outcome = Outcome.READY,
    val lossReason: LossReason? = null,
    val rescuedStars: Int = 0,
    val streak: Int = 0,
    val breakdown: ScoreBreakdown = ScoreBreakdown(),
)
