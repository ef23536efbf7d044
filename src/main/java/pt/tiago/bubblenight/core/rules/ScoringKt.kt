@file:JvmName("ScoringKt")

package pt.tiago.bubblenight.core.rules

import pt.tiago.bubblenight.core.model.ScoreBreakdown

/**
 * Adds field by field, so a running total keeps the per-part split.
 */
operator fun ScoreBreakdown.plus(other: ScoreBreakdown) = ScoreBreakdown(
    popped + other.popped, dropped + other.dropped, rescued + other.rescued, streak + other.streak,
    unusedShots + other.unusedShots)
