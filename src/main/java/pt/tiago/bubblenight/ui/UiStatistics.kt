/*
 * Collects play counters and best scores as Long values; every field defaults to zero, so
 * UiStatistics() is an all-zero record.
 */
package pt.tiago.bubblenight.ui

data class UiStatistics(
    val levelsCompleted: Long = 0, val totalLevels: Long = 0, val wins: Long = 0,
    val bubblesCleared: Long = 0, val starsEarned: Long = 0, val freeBestScore: Long = 0,
    val losses: Long = 0, val shots: Long = 0,
    val campaignScore: Long = 0, val endlessWaves: Long = 0
)
