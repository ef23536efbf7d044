/*
 * Holds, as one immutable value, everything a game screen shows for a round: labels, shot and
 * score counters, board bubbles, the current and next bubble, aim preview, pending animation
 * events and mode flags.
 */
package pt.tiago.bubblenight.ui

/**
 * Every field except the three labels has a default, so a state can be built from labels alone; as
 * a data class it compares by value, and copy() produces a changed state without altering the
 * original.
 */
data class UiGame(
    val levelLabel: String,
    val title: String,
    val objectiveLabel: String,
    val objectiveProgress: String = "",
    val shotsRemaining: Int? = null,
    val maxShots: Int? = null,
    val score: Long = 0,
    val streak: Int = 0,
    val difficulty: UiDifficulty = UiDifficulty.MEDIUM,
    val threeStarShots: Int? = null,
    val twoStarShots: Int? = null,
    val shotsUsed: Int = 0,
    val board: List<UiBubble> = emptyList(),
    val currentBubble: UiBubble? = null,
    val nextBubble: UiBubble? = null,
    val preview: UiPreview = UiPreview(),
    val events: List<UiAnimationEvent> = emptyList(),
    val dangerLine: Int = 24,
    val danger: Boolean = false,
    val preciseAim: Boolean = false,
    val inputEnabled: Boolean = true,
    val leftHanded: Boolean = false,
    val starsRescued: Int = 0,
    val starsToRescue: Int = 0,
    val starsPotential: Int = 0,
    val tips: List<UiTip> = emptyList(),
    val isFree: Boolean = false,
    val zenMode: Boolean = false,
    val dailyMode: Boolean = false,
    val tutorialStep: Int? = null,
)
