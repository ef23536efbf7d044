/*
 * Immutable bundle of a finished round's display values: title, message, score, shots used, stars,
 * per-line breakdown and record flags.
 */
package pt.tiago.bubblenight.ui

/**
 * Only title, message, score and shotsUsed have no default, so every caller must supply those
 * four.
 */
data class UiResult(
    val title: String,
    val message: String,
    val score: Long,
    val shotsUsed: Int,
    val stars: Int = 0,
    val maxShots: Int? = null,
    val breakdown: List<UiScoreLine> = emptyList(),
    val difficulty: UiDifficulty = UiDifficulty.MEDIUM,
    val previousBest: Long = 0,
    val newRecord: Boolean = false,
    val waveScore: Long? = null,
    val showScore: Boolean = true,
    val nextOrbitName: String? = null,
    val primaryLabel: String = "",
    val hasNext: Boolean = true,
    val dailyDate: String? = null,
    val orbitSummary: String? = null
)
