/*
 * Folds a game state, and optionally the turn result that produced it, into an immutable Profile.
 * It returns either an updated copy or the same profile when the update must be ignored.
 * recordTurn first rejects stale, foreign or repeated states by comparing them with the session
 * already saved for that mode and with the receipt lists. It then stores the state as that mode's
 * current session through withSession and records turn receipts and turn achievements. Decisive
 * outcomes also update per-difficulty stats, campaign progress, daily bests, endless scores and
 * campaign achievements. Outcome receipts are "sessionId|turnId|outcome" strings, and all counters
 * use saturating addition.
 */
package pt.tiago.bubblenight.data

import kotlin.math.max
import kotlin.math.min

import pt.tiago.bubblenight.core.model.Bubble
import pt.tiago.bubblenight.core.model.GameMode
import pt.tiago.bubblenight.core.model.GameState
import pt.tiago.bubblenight.core.model.Outcome
import pt.tiago.bubblenight.core.model.TurnEvent
import pt.tiago.bubblenight.core.model.TurnResult
import pt.tiago.bubblenight.core.rules.GameEngine

object ProfileReducer {
    fun recordTurn(
        profile: Profile,
        state: GameState,
        suppliedRun: EndlessRunSnapshot? = null,
        turnResult: TurnResult? = null,
    ): Profile {
        if (turnResult != null) {
            // A turn result must describe exactly this state; a mismatch throws rather than being
            // ignored, while a rejected turn leaves the profile unchanged.
            if (turnResult.state != state) throw IllegalArgumentException("Turn result/state mismatch")
            if (!turnResult.accepted) return profile
        }
        // Ignore states from another session, older turns, or an already applied outcome.
        val existingForLineage = when (state.mode) {
            GameMode.CAMPAIGN -> profile.campaignSession
            GameMode.ZEN -> (profile.freeSession as? FreeSession.Zen)?.state
            GameMode.DAILY -> profile.dailySession?.state
            GameMode.ENDLESS -> (profile.freeSession as? FreeSession.Endless)?.run?.currentGame
        }
        if (existingForLineage != null &&
            (existingForLineage.sessionId != state.sessionId ||
                existingForLineage.turnId > state.turnId)
        ) return profile
        // With a turn result, an equal turnId is refused too, so delivering the same turn twice
        // cannot count twice; without a result, an equal turnId still passes.
        if (existingForLineage != null && turnResult != null &&
            existingForLineage.turnId >= state.turnId
        ) return profile
        // Once the saved state has a decisive outcome that was already applied, every later state
        // of that session is dropped, e.g. saved S|12|WON with its receipt present makes state
        // S|13 a no-op.
        if (existingForLineage != null && existingForLineage.outcome != Outcome.READY) {
            val existingReceipt = "${existingForLineage.sessionId}|" +
                "${existingForLineage.turnId}|${existingForLineage.outcome.name}"
            if (existingReceipt in profile.appliedOutcomeReceipts) return profile
        }

        // Each decisive outcome is applied at most once.
        val receipt = "${state.sessionId}|${state.turnId}|${state.outcome.name}"
        // READY states carry no outcome receipt check and may be saved repeatedly.
        if (state.outcome != Outcome.READY && receipt in profile.appliedOutcomeReceipts) return profile
        // Each turn result is applied at most once.
        val turnReceipt = "${state.sessionId}|${state.turnId}"
        if (turnResult != null && turnReceipt in profile.appliedTurnReceipts) return profile
        val currentEndless = profile.freeSession as? FreeSession.Endless
        // A supplied snapshot takes precedence over the stored run; either way its currentGame
        // becomes this state. If both are null in ENDLESS mode, withSession throws.
        val endlessRun = suppliedRun?.copy(currentGame = state)
            ?: currentEndless?.run?.copy(currentGame = state)
        val withSession = withSession(profile, state, endlessRun)
        // Only the newest MAX_TURN_RECEIPTS turn receipts are kept, oldest dropped first.
        val afterTurn = if (turnResult != null) withSession.copy(
            appliedTurnReceipts = (withSession.appliedTurnReceipts + turnReceipt).takeLast(MAX_TURN_RECEIPTS),
            achievements = updateTurnAchievements(withSession.achievements, turnResult),
        ) else withSession
        // A READY state ends here: the session and turn data are saved but no stats or progress
        // change.
        if (state.outcome == Outcome.READY) return afterTurn

        // stats is updated inside the mode branches below and written back when withOutcome is
        // built.
        var stats = afterTurn.statsByDifficulty[state.difficulty] ?: DifficultyStats()
        val progressed = when (state.mode) {
            GameMode.CAMPAIGN -> if (state.outcome == Outcome.WON) {
                val old = afterTurn.progressByDifficulty[state.difficulty] ?: CampaignProgress()
                val stars = GameEngine.stars(state)
                val oldBest = old.bestByVariantId[state.level.variantId] ?: LevelBest()
                val updated = LevelBest(
                    stars = max(oldBest.stars, stars),
                    fewestShots = listOfNotNull(oldBest.fewestShots, state.shotsUsed).minOrNull(),
                    bestScore = max(oldBest.bestScore, state.score),
                )
                val nextProgress = old.copy(
                    completedVariantIds = old.completedVariantIds + state.level.variantId,
                    bestByVariantId = old.bestByVariantId + (state.level.variantId to updated),
                )
                stats = stats.copy(
                    campaignWins = stats.campaignWins.satAdd(1),
                    campaignShots = stats.campaignShots.satAdd(state.shotsUsed.toLong()),
                    campaignScore = stats.campaignScore.satAdd(state.score),
                    bubblesCleared = stats.bubblesCleared.satAdd(clearedColorCount(state)),
                )
                afterTurn.copy(progressByDifficulty = afterTurn.progressByDifficulty + (state.difficulty to nextProgress))
            } else {
                // A campaign loss still adds its shots, score and cleared bubbles.
                stats = stats.copy(
                    campaignLosses = stats.campaignLosses.satAdd(1),
                    campaignShots = stats.campaignShots.satAdd(state.shotsUsed.toLong()),
                    campaignScore = stats.campaignScore.satAdd(state.score),
                    bubblesCleared = stats.bubblesCleared.satAdd(clearedColorCount(state)),
                )
                afterTurn
            }
            GameMode.ZEN -> {
                stats = stats.copy(zenSessions = stats.zenSessions.satAdd(1))
                afterTurn
            }
            GameMode.DAILY -> if (state.outcome == Outcome.WON) {
                val date = afterTurn.dailySession?.date ?: error("Daily result without a date")
                // Daily bests are keyed by the session date plus the difficulty name, so each
                // difficulty keeps its own best per date.
                val key = "$date/${state.difficulty.name}"
                val old = afterTurn.dailyResults[key]
                val updated = DailyBest(
                    stars = max(old?.stars ?: 0, GameEngine.stars(state)),
                    score = max(old?.score ?: 0L, state.score),
                    fewestShots = min(old?.fewestShots ?: Int.MAX_VALUE, state.shotsUsed),
                )
                // Keys are sorted as strings and only the last 270 are kept, so with 271 entries
                // the smallest key is removed.
                val retained = (afterTurn.dailyResults + (key to updated))
                    .toSortedMap()
                    .entries.toList().takeLast(270)
                    .associate { it.key to it.value }
                afterTurn.copy(dailyResults = retained)
            } else {
                afterTurn
            }
            GameMode.ENDLESS -> {
                // The run score is used when a run exists, otherwise the single game's score; a
                // WON game counts a wave, a LOST one counts a run.
                val best = max(stats.endlessBestScore, (endlessRun?.score ?: state.score))
                stats = stats.copy(
                    endlessBestScore = best,
                    endlessWaves = if (state.outcome == Outcome.WON) stats.endlessWaves.satAdd(1) else stats.endlessWaves,
                    endlessRuns = if (state.outcome == Outcome.LOST) stats.endlessRuns.satAdd(1) else stats.endlessRuns,
                )
                afterTurn
            }
        }
        // Daily results never write stats, and they also leave the local stats unchanged.
        val withOutcome = progressed.copy(
            statsByDifficulty = if (state.mode == GameMode.DAILY) progressed.statsByDifficulty else progressed.statsByDifficulty + (state.difficulty to stats),
            appliedOutcomeReceipts = retainOutcomes(progressed, receipt),
        )
        // Campaign achievements are read from withOutcome, so completedVariantIds already includes
        // the level just won.
        return if (state.mode == GameMode.CAMPAIGN && state.outcome == Outcome.WON) {
            withOutcome.copy(achievements = updateCampaignAchievements(withOutcome.achievements, withOutcome, state))
        } else withOutcome
    }

    private fun updateTurnAchievements(existing: Set<String>, result: TurnResult): Set<String> {
        val updated = existing.toMutableSet()
        // first_ricochet needs both a bouncing preview segment and a match of at least three cells
        // in the same turn.
        if (result.preview?.segments?.any { it.bounceAfter } == true &&
            result.events.filterIsInstance<TurnEvent.Matched>().any { it.cells.size >= 3 }
        ) {
            updated += "first_ricochet"
        }
        // drop_10 needs a single Dropped event of ten or more cells; separate smaller drops do not
        // add up.
        if (result.events.filterIsInstance<TurnEvent.Dropped>().any { it.cells.size >= 10 }) {
            updated += "drop_10"
        }
        return updated
    }

    private fun updateCampaignAchievements(
        existing: Set<String>,
        profile: Profile,
        state: GameState,
    ): Set<String> {
        val updated = existing.toMutableSet()
        updated += "first_win"
        val progress = profile.progressByDifficulty[state.difficulty]
        if (progress != null && progress.completedVariantIds.size >= 100) updated += "levels_100"
        // Levels are grouped in blocks of 50 by their number.
        val cohort = Regex("level-([0-9]{4})").matchEntire(state.level.baseId)
            ?.groupValues?.get(1)?.toIntOrNull()?.let { (it - 1) / 50 }
        if (cohort != null) {
            val suffix = "-" + state.difficulty.name.lowercase()
            // Only ids shaped like level-NNNN followed by the lowercase difficulty suffix are
            // counted, and first_orbit needs 50 of them in the cohort.
            val completedInCohort = progress?.completedVariantIds.orEmpty().count { id ->
                Regex("level-([0-9]{4})$suffix").matchEntire(id)
                    ?.groupValues?.get(1)?.toIntOrNull()
                    ?.let { (it - 1) / 50 == cohort } == true
            }
            if (completedInCohort >= 50) updated += "first_orbit"
        }
        return updated
    }

    private fun clearedColorCount(state: GameState): Long {
        val initial = state.level.board.cells.count { it.bubble is Bubble.Color }.toLong()
        val remaining = state.board.cells.count { it.bubble is Bubble.Color }.toLong()
        // Shots are added because each shot brings in a colour bubble: 20 initial, 5 shots and 10
        // remaining give 15 cleared, and the result is clamped at zero.
        return (initial + state.shotsUsed - remaining).coerceAtLeast(0L)
    }

    private fun withSession(profile: Profile, state: GameState, run: EndlessRunSnapshot?): Profile = when (state.mode) {
        GameMode.CAMPAIGN -> profile.copy(campaignSession = state)
        GameMode.ZEN -> profile.copy(freeSession = FreeSession.Zen(state))
        GameMode.DAILY -> {
            // DAILY needs an existing daily session to keep its date, and ENDLESS needs a run
            // snapshot; both throw otherwise.
            val current = profile.dailySession ?: throw IllegalStateException("Daily session without a date")
            profile.copy(dailySession = current.copy(state = state))
        }
        GameMode.ENDLESS -> profile.copy(
            freeSession = FreeSession.Endless(
                run ?: throw IllegalArgumentException("An endless turn requires a saved EndlessRunSnapshot"),
            ),
        )
    }

    /**
     * Receipts matching a currently saved decided state are exempt from trimming, so the earlier
     * already-applied check keeps working for those sessions.
     */
    private fun retainOutcomes(profile: Profile, receipt: String): List<String> {
        val exempt = listOfNotNull(
            profile.campaignSession,
            (profile.freeSession as? FreeSession.Zen)?.state,
            (profile.freeSession as? FreeSession.Endless)?.run?.currentGame,
            profile.dailySession?.state,
        ).filter { it.outcome != Outcome.READY }
            .map { "${it.sessionId}|${it.turnId}|${it.outcome.name}" }
        val updated = profile.appliedOutcomeReceipts + receipt
        val preserved = updated.filter { it in exempt }
        // Non-exempt receipts keep only the newest entries allowed beside the exempt ones, the
        // exempt receipts are appended last, and distinct removes any duplicates.
        return (updated.filterNot { it in preserved }.takeLast(MAX_OUTCOME_RECEIPTS - preserved.size) + preserved)
            .distinct()
    }

    /**
     * The sum is clamped at Long.MAX_VALUE instead of wrapping to a negative number.
     */
    private fun Long.satAdd(value: Long): Long =
        if (Long.MAX_VALUE - this < value) Long.MAX_VALUE else this + value
}
