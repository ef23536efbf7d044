/*
 * Defines three difficulty levels, each holding four string resource ids for its label,
 * score-factor text, aim-guide text and summary, so every text shown for a level comes from
 * resources.
 */
package pt.tiago.bubblenight.ui

import androidx.annotation.StringRes
import pt.tiago.bubblenight.R

/** Os 3 níveis de dificuldade. */
enum class UiDifficulty(
    @param:StringRes val label: Int,
    @param:StringRes val scoreFactor: Int,
    @param:StringRes val aimGuide: Int,
    /** Descrição curta da dificuldade. */
    @param:StringRes val summary: Int,
) {
    /**
     * Arguments are positional and all Int, so a swapped order still compiles.
     */
    EASY(R.string.difficulty_easy, R.string.score_factor_easy, R.string.aim_guide_easy,
        R.string.difficulty_summary_easy),
    MEDIUM(R.string.difficulty_medium, R.string.score_factor_medium, R.string.aim_guide_medium,
        R.string.difficulty_summary_medium),
    HARD(R.string.difficulty_hard, R.string.score_factor_hard, R.string.aim_guide_hard,
        R.string.difficulty_summary_hard),
}
