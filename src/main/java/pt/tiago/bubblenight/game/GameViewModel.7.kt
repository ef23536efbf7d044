package pt.tiago.bubblenight.game

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import pt.tiago.bubblenight.R
import pt.tiago.bubblenight.core.model.Bubble
import pt.tiago.bubblenight.core.model.GameMode
import pt.tiago.bubblenight.core.model.GameState
import pt.tiago.bubblenight.core.model.LossReason
import pt.tiago.bubblenight.core.model.Outcome
import pt.tiago.bubblenight.core.rules.GameEngine
import pt.tiago.bubblenight.data.EndlessRunSnapshot
import pt.tiago.bubblenight.data.Profile
import pt.tiago.bubblenight.data.RuntimeLevel
import pt.tiago.bubblenight.ui.UiAnimationEvent
import pt.tiago.bubblenight.ui.UiCallbacks
import pt.tiago.bubblenight.ui.UiDifficulty
import pt.tiago.bubblenight.ui.UiGame
import pt.tiago.bubblenight.ui.UiResult
import pt.tiago.bubblenight.ui.UiScoreLine

class GameViewModel(
    application: Application,
) : AndroidViewModel(application), UiCallbacks {
    private var endless: EndlessRunSnapshot? = null
    private lateinit var profile: Profile
    private var animationEvents: List<UiAnimationEvent> = emptyList()
    private var tutorialStep: Int? = null
    private var resultInfo: ResultInfo? = null

    private fun uiGame(state: GameState, levels: List<RuntimeLevel>): UiGame {
        // When the base id is not among the levels, the label falls back to level 1 and the title
        // is empty.
        val level = levels.firstOrNull { it.id == state.level.baseId }
        val totalStars = state.level.board.cells.count { it.bubble == Bubble.Star }
        val eventPoints = animationEvents.sumOf { it.points }
        // While the wave is still READY, its score has not been folded into the run total, so the
        // two are summed. Once it ends, the run total is shown alone.
        val totalScore = when {
            state.mode == GameMode.ENDLESS && state.outcome == Outcome.READY ->
                safeAdd(endless?.score ?: 0L, state.score)
            state.mode == GameMode.ENDLESS -> endless?.score ?: state.score
            else -> state.score
        }
        val showShotCount = state.mode != GameMode.ZEN
        val modeLabel = when (state.mode) {
            GameMode.CAMPAIGN -> text(R.string.label_level, level?.ordinal ?: 1)
            GameMode.ZEN -> text(R.string.label_zen_mode)
            // The cursor counts from zero, so the first wave is labelled 1.
            GameMode.ENDLESS -> text(R.string.label_wave, endless?.cursor?.plus(1) ?: 1L)
            GameMode.DAILY ->
                text(R.string.label_daily, profile.dailySession?.date?.let(::shortDate).orEmpty())
        }
        return UiGame(
            modeLabel = modeLabel,
            levelTitle = level?.let { levelTitle(it.ordinal) }.orEmpty(),
            objective = objectiveText(state.level.objective),
            starsText = if (totalStars > 0) "${state.rescuedStars} / $totalStars" else "",
            shotsLeft = if (showShotCount) (state.level.maxShots - state.shotsUsed).coerceAtLeast(0) else null,
            shotLimit = if (showShotCount) state.level.maxShots else null,
            score = (totalScore - eventPoints).coerceAtLeast(0L),
            streak = if (animationEvents.isEmpty()) state.streak else 0,
            difficulty = UiDifficulty.valueOf(state.difficulty.name),
            threeStarLimit = if (state.mode in setOf(GameMode.CAMPAIGN, GameMode.DAILY)) {
                state.level.threeStarMaxShots
            } else {
                null
            },
            twoStarLimit = if (state.mode in setOf(GameMode.CAMPAIGN, GameMode.DAILY)) {
                state.level.twoStarMaxShots
            } else {
                null
            },
            shotsUsed = state.shotsUsed,
            visualCells = state.board.cells.map { visual(it) },
            current = colorBubble(state.currentColor),
            next = colorBubble(state.nextColor),
            preview = uiPreview(state),
            animationEvents = animationEvents,
            // Any bubble reaching row 10 or beyond triggers the warning.
            warning = state.board.cells.any { it.cell.row >= 10 },
            showAimGuide = profile.settings.preciseAim,
            interactive = canPlay(),
            leftHanded = profile.settings.leftHanded,
            starsRescued = state.rescuedStars,
            starsTotal = totalStars,
            potentialScore = potentialStars(state),
            tips = levelTips(state.level).values.toList(),
            dailyMode = state.mode == GameMode.DAILY,
            zenMode = state.mode == GameMode.ZEN,
            relaxedMode = state.mode != GameMode.CAMPAIGN,
            tutorialStep = tutorialStep,
        )
    }

    private fun uiResult(state: GameState, levels: List<RuntimeLevel>): UiResult {
        // "Last" means last in list order, not the highest ordinal.
        val currentLast = levels.lastOrNull()?.id == state.level.baseId
        val won = state.outcome == Outcome.WON
        // Record info is used only if it matches this session and turn. Otherwise there is no
        // previous best and no new record.
        val info = resultInfo?.takeIf {
            it.sessionId == state.sessionId && it.turnId == state.turnId
        }
        val breakdown = state.breakdown
        val breakdownRows = if (state.mode == GameMode.ZEN) {
            emptyList()
        } else {
            listOf(
                UiScoreLine(text(R.string.score_popped), breakdown.popped),
                UiScoreLine(text(R.string.score_dropped), breakdown.dropped),
                UiScoreLine(text(R.string.score_rescued), breakdown.rescued),
                UiScoreLine(text(R.string.score_streak), breakdown.streak),
                UiScoreLine(text(R.string.score_unused), breakdown.unusedShots),
            ).filter { it.points > 0 }
        }
        val currentLevelDefinition = levels.firstOrNull { it.id == state.level.baseId }
        val currentOrdinal = currentLevelDefinition?.ordinal ?: 0
        // Each orbit groups 50 levels.
        val currentOrbitNumber = (currentOrdinal - 1) / 50 + 1
        val orbitLevels = levels.filter { orbitNumber(it) == currentOrbitNumber }
        // An orbit counts as completed only when the winning level is its 50th. Every other level
        // in the orbit must already be completed on the same difficulty. The current level counts
        // because it has just been won.
        val orbitCompleted = state.mode == GameMode.CAMPAIGN && won &&
            currentOrdinal > 0 && currentOrdinal % 50 == 0 &&
            orbitLevels.all { it.id == state.level.baseId || completed(it, state.difficulty) }
        // For the current level, this run's stars are compared with the stored best for its
        // variant, and the higher one counts.
        val orbitStars = orbitLevels.sumOf { level ->
            if (level.id == state.level.baseId) {
                maxOf(
                    GameEngine.stars(state),
                    profile.progressByDifficulty[state.difficulty]
                        ?.bestByVariantId
                        ?.get(state.level.variantId)?.stars ?: 0,
                )
            } else {
                profile.progressByDifficulty[state.difficulty]
                    ?.bestByVariantId
                    ?.get(variantId(level.id, state.difficulty))?.stars ?: 0
            }
        }
        return UiResult(
            title = text(
                when {
                    won -> R.string.result_won_title
                    state.mode == GameMode.ZEN -> R.string.result_zen_title
                    else -> R.string.result_lost_title
                },
            ),
            message = when {
                won && state.mode == GameMode.ENDLESS ->
                    text(R.string.result_wave_won, endless?.cursor?.plus(1) ?: 1L)
                won && state.mode == GameMode.DAILY -> text(R.string.result_daily_won)
                won && state.mode == GameMode.CAMPAIGN && currentLast ->
                    text(R.string.result_campaign_finished)
                orbitCompleted -> text(R.string.result_orbit_done, orbitName(currentOrbitNumber))
                won -> text(R.string.result_won)
                state.lossReason == LossReason.NO_SHOTS -> text(R.string.result_no_shots)
                state.lossReason == LossReason.NO_COMBINATIONS ->
                    text(R.string.result_no_combinations)
                else -> text(R.string.result_overflow)
            },
            score = if (state.mode == GameMode.ENDLESS) {
                endless?.score ?: state.score
            } else {
                state.score
            },
            shotsUsed = state.shotsUsed,
            stars = GameEngine.stars(state),
            shotLimit = if (state.mode == GameMode.ZEN) {
                null
            } else {
                state.level.maxShots
            },
            breakdown = breakdownRows,
            difficulty = UiDifficulty.valueOf(state.difficulty.name),
            previousBest = info?.previousBest ?: 0L,
            newRecord = info?.newRecord == true,
            waveReached = if (state.mode == GameMode.ENDLESS) state.score else null,
            canFinishRun = state.mode != GameMode.ZEN,
            showRelaxedActions = !won || state.mode != GameMode.CAMPAIGN || !currentLast,
            dailyGoal = if (state.mode == GameMode.DAILY && won) {
                text(R.string.menu_daily)
            } else {
                ""
            },
            dailyDate = if (state.mode == GameMode.DAILY) {
                profile.dailySession?.date
            } else {
                null
            },
            orbitSummary = if (orbitCompleted) {
                // Each level can give at most 3 stars, so a 50-level orbit shows out of 150.
                text(R.string.result_orbit_summary, orbitStars, orbitLevels.size * 3)
            } else {
                null
            },
        )
    }

}
