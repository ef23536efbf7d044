package pt.tiago.bubblenight.core.rules

import pt.tiago.bubblenight.core.model.Difficulty
import pt.tiago.bubblenight.core.model.ScoreBreakdown

/** Scoring rules for a single turn and for the end-of-level bonus. */
object Scoring {
    const val MAX_STREAK_MULTIPLIER = 4

    /** Difficulty factor, in percent, applied to every score part. */
    fun percent(difficulty: Difficulty): Long = when (difficulty) {
        Difficulty.EASY -> 100
        Difficulty.MEDIUM -> 150
        Difficulty.HARD -> 200
    }

    fun turn(
        difficulty: Difficulty,
        previousStreak: Int,
        popped: Int,
        droppedColors: Int,
        droppedRocks: Int,
        droppedStars: Int,
    ): Turn {
        // Every four dropped bubbles of any kind, stars included, add one to the drop factor: 5
        // colours and 3 rocks give clusters 2 and drop (100 + 30) * 3 = 390.
        val clusters = (droppedColors + droppedRocks + droppedStars) / 4
        val pop = popped.toLong() * 10L
        val drop = (droppedColors.toLong() * 20L + droppedRocks.toLong() * 10L) * (clusters + 1)
        val rescued = droppedStars.toLong() * 100L
        val base = pop + drop + rescued
        // A turn that scores nothing breaks the streak, returning streak 0 and multiplier 1.
        if (base == 0L) return Turn(0, 1, 0, ScoreBreakdown())

        // Each consecutive scoring turn raises the multiplier up to the cap; only the extra
        // part beyond the base is added as the streak bonus.
        val streak = previousStreak + 1
        // The streak keeps counting past the cap; only the multiplier stops at 4.
        val multiplier = streak.coerceAtMost(MAX_STREAK_MULTIPLIER)
        val p = percent(difficulty)
        // Each part is scaled and truncated separately; base 100 on HARD at multiplier 3 gives 200
        // base and 400 streak.
        val parts = ScoreBreakdown(
            popped = pop * p / 100L,
            dropped = drop * p / 100L,
            rescued = rescued * p / 100L,
            streak = base * (multiplier - 1) * p / 100L,
        )
        return Turn(parts.total, multiplier, streak, parts)
    }

    const val UNUSED_SHOT_POINTS = 50L

    /** Bonus for shots left over at the end, scaled by difficulty; negative counts give nothing. */
    fun unusedShotBonus(difficulty: Difficulty, unusedShots: Int): Long =
        unusedShots.coerceAtLeast(0).toLong() * UNUSED_SHOT_POINTS * percent(difficulty) / 100L

    data class Turn(val points: Long, val multiplier: Int, val streak: Int, val parts: ScoreBreakdown)
}

/**
 * Adds field by field, so a running total keeps the per-part split.
 */
operator fun ScoreBreakdown.plus(other: ScoreBreakdown) = ScoreBreakdown(
    popped + other.popped, dropped + other.dropped, rescued + other.rescued, streak + other.streak,
    unusedShots + other.unusedShots)
