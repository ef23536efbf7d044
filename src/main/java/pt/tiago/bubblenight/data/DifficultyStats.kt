/*
 * Counts campaign, endless and zen play as Long totals; every field defaults to zero, so a
 * no-argument instance is a fresh record.
 */
package pt.tiago.bubblenight.data

import kotlinx.serialization.Serializable

/**
 * Because each property has a default, kotlinx.serialization treats it as optional, so stored data
 * missing a field still decodes with zero.
 */
@Serializable
data class DifficultyStats(
    val campaignWins: Long = 0,
    val campaignLosses: Long = 0,
    val campaignShots: Long = 0,
    val campaignScore: Long = 0,   // total campaign points
    val bubblesCleared: Long = 0,
    val endlessBestScore: Long = 0,
    val endlessWaves: Long = 0,
    val endlessRuns: Long = 0,
    val zenSessions: Long = 0,
)
