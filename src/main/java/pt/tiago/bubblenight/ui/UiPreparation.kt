/*
 * Immutable display data for a level's preparation: labels, objective, tips, difficulty, shot
 * counts, and best stars and score, which default to zero.
 */
package pt.tiago.bubblenight.ui

data class UiPreparation(
    val levelLabel: String,
    val title: String,
    val objective: String,
    val newTips: List<UiTip> = emptyList(),
    val difficulty: UiDifficulty = UiDifficulty.MEDIUM,
    val shots: Int,
    val threeStarShots: Int = 0,
    val twoStarShots: Int = 0,
    val bestStars: Int = 0,
    val bestScore: Long = 0L,
    val instruction: String = ""
)
