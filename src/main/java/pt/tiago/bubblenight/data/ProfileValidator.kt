/*
 * Checks a loaded Profile against format and gameplay rules and gathers a message for every
 * problem it finds, rather than stopping at the first one. violations works through the version
 * fields, per-difficulty progress and stats, receipt lists, achievements, tips, Zen favorites and
 * daily results, then each saved session. Every stored GameState goes through stateViolations,
 * which compares the snapshot with its level's initial board and, when no shot has been taken,
 * with a fresh GameEngine.start. requireValid wraps violations and throws when anything was
 * reported. Only the precompiled regexes are shared between calls.
 */
package pt.tiago.bubblenight.data

import java.time.LocalDate
import pt.tiago.bubblenight.core.geometry.HexGrid
import pt.tiago.bubblenight.core.model.Bubble
import pt.tiago.bubblenight.core.model.CellBubble
import pt.tiago.bubblenight.core.model.Difficulty
import pt.tiago.bubblenight.core.model.GameMode
import pt.tiago.bubblenight.core.model.GameState
import pt.tiago.bubblenight.core.model.LossReason
import pt.tiago.bubblenight.core.model.Objective
import pt.tiago.bubblenight.core.model.Outcome
import pt.tiago.bubblenight.core.rules.Connectivity
import pt.tiago.bubblenight.core.rules.GameEngine

/**
 * Cap on appliedOutcomeReceipts; a longer list is reported as "too many outcome receipts".
 */
const val MAX_OUTCOME_RECEIPTS = 512

/**
 * Cap on appliedTurnReceipts; a longer list is reported as "too many turn receipts".
 */
const val MAX_TURN_RECEIPTS = 256

internal const val TIP_ROCK = "rock"
internal const val TIP_STAR = "star"
internal const val TIP_COLOR_SET = "color_set"
/**
 * Every entry of seenTips must be one of these ids, or the profile gets "unknown tip".
 */
internal val KNOWN_TIPS = setOf(TIP_ROCK, TIP_STAR, TIP_COLOR_SET)

/**
 * Every entry of profile.achievements must appear in this list, or the profile gets "unknown
 * achievement".
 */
internal val KNOWN_ACHIEVEMENTS = listOf(
    "first_win",
    "first_ricochet",
    "drop_10",
    "first_orbit",
    "levels_100",
)

object ProfileValidator {
    // Regex.matches needs the whole string to match. This accepts either a lowercase 8-4-4-4-12
    // hex id or a variant id such as "level-0042-hard". It is used for session ids, run ids,
    // receipt ids and variant ids.
    private val idPattern = Regex(
        "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}|level-[0-9]{4}-(easy|medium|hard)",
    )
    private val hexSeedPattern = Regex("[0-9a-f]{16}")
    private val hashPattern = Regex("[0-9a-f]{64}")
    private val baseIdPattern = Regex("level-[0-9]{4}")
    // Builds one stricter regex per Difficulty from its lowercased name, so an entry named HARD
    // maps to "level-[0-9]{4}-hard". A UUID-shaped id passes idPattern but fails these.
    private val variantPatterns = Difficulty.entries.associateWith {
        Regex("level-[0-9]{4}-${it.name.lowercase()}")
    }

    // Returns every violation found, in check order; an empty list means the profile passed. The
    // same message can appear several times, once for each difficulty, daily key or receipt that
    // breaks the rule.
    fun violations(profile: Profile): List<String> {
        val result = mutableListOf<String>()
        if (profile.schemaVersion != CURRENT_PROFILE_SCHEMA) result += "unsupported schemaVersion"
        if (profile.contentVersion !in 1..CURRENT_CONTENT_VERSION) {
            result += "unsupported contentVersion"
        }
        if (profile.engineVersion !in 1..CURRENT_ENGINE_VERSION) {
            result += "unsupported engineVersion"
        }
        if (profile.revision < 0L) result += "negative revision"
        if (profile.progressByDifficulty.keys.any { it !in Difficulty.entries }) {
            result += "invalid progress difficulty"
        }
        if (profile.statsByDifficulty.keys.any { it !in Difficulty.entries }) {
            result += "invalid stats difficulty"
        }

        // Progress is checked per difficulty, and variant ids must carry that difficulty's suffix
        // (see variantPatterns).
        profile.progressByDifficulty.forEach { (difficulty, progress) ->
            if (
                progress.completedVariantIds.size > 600 ||
                    progress.bestByVariantId.size > 600
            ) {
                result += "campaign progress exceeds catalog size"
            }
            if (progress.completedVariantIds.any { !idPattern.matches(it) }) {
                result += "invalid completed variant id"
            }
            val campaignVariantPattern = variantPatterns.getValue(difficulty)
            if (progress.completedVariantIds.any { !campaignVariantPattern.matches(it) }) {
                result += "variant difficulty mismatch in progress"
            }
            if (progress.bestByVariantId.keys.any { !idPattern.matches(it) }) {
                result += "invalid best variant id"
            }
            if (progress.bestByVariantId.keys.any { !campaignVariantPattern.matches(it) }) {
                result += "variant difficulty mismatch in best results"
            }
            // Together with the loop below, this forces completedVariantIds and the keys of
            // bestByVariantId to be the same set: each completed variant needs a best entry, and
            // each best entry needs a completed variant.
            if (!progress.bestByVariantId.keys.containsAll(progress.completedVariantIds)) {
                result += "completed variants must have a best result"
            }
            progress.bestByVariantId.forEach { (variantId, best) ->
                if (variantId !in progress.completedVariantIds) {
                    result += "best result for incomplete variant"
                }
                if (
                    best.stars !in 0..3
                ) {
                    result += "stars out of range"
                }
                if (best.fewestShots != null && best.fewestShots < 0) {
                    result += "negative best shot count"
                }
                if (best.bestScore < 0L) {
                    result += "negative best score"
                }
                // Every best key must also be completed, so in a valid profile every best entry
                // has 1..3 stars.
                if (variantId in progress.completedVariantIds && best.stars < 1) {
                    result += "completed variant needs at least one star"
                }
            }
            if (difficulty !in Difficulty.entries) {
                result += "invalid difficulty"
            }
        }

        // Each difficulty's nine counters must all be non-negative; one negative counter adds one
        // message for that difficulty.
        profile.statsByDifficulty.values.forEach { stats ->
            val values = listOf(
                stats.campaignWins,
                stats.campaignLosses,
                stats.campaignShots,
                stats.campaignScore,
                stats.bubblesCleared,
                stats.endlessBestScore,
                stats.endlessWaves,
                stats.endlessRuns,
                stats.zenSessions,
            )
            if (values.any { it < 0L }) result += "negative statistic"
        }

        if (profile.appliedOutcomeReceipts.size > MAX_OUTCOME_RECEIPTS) {
            result += "too many outcome receipts"
        }
        // Duplicates are found by comparing sizes: ["a", "a"] has distinct size 1 against size 2.
        if (profile.appliedOutcomeReceipts.distinct().size != profile.appliedOutcomeReceipts.size) {
            result += "duplicate outcome receipt"
        }
        if (profile.appliedTurnReceipts.size > MAX_TURN_RECEIPTS) {
            result += "too many turn receipts"
        }
        if (profile.appliedTurnReceipts.distinct().size != profile.appliedTurnReceipts.size) {
            result += "duplicate turn receipt"
        }
        if (profile.achievements.any { it !in KNOWN_ACHIEVEMENTS }) result += "unknown achievement"
        if (profile.seenTips.any { it !in KNOWN_TIPS }) result += "unknown tip"
        // A favorite must be a base id "level-NNNN" with NNNN in 1..600 (see knownBaseId), and the
        // list may hold at most 600 entries.
        if (
            profile.zenFavorites.size > 600 ||
                profile.zenFavorites.any { !knownBaseId(it) }
        ) {
            result += "invalid Zen favorites"
        }
        if (profile.dailyResults.size > 270) {
            result += "too many daily results"
        }
        // A key must be "YYYY-MM-DD/NAME", where NAME is an exact Difficulty enum name, so case
        // matters. Variant ids use the lowercase name instead.
        profile.dailyResults.forEach { (key, best) ->
            val parts = key.split('/')
            if (
                parts.size != 2 ||
                    !validDate(parts[0]) ||
                    parts[1] !in Difficulty.entries.map(Difficulty::name)
            ) {
                result += "invalid daily result key"
            }
            // A stored daily best needs 1..3 stars, a non-negative score and 1..100 fewest shots,
            // so zero-star or zero-shot entries are rejected.
            if (
                best.stars !in 1..3 ||
                    best.score < 0L ||
                    best.fewestShots !in 1..100
            ) {
                result += "invalid daily result"
            }
        }
        // A daily session needs a real calendar date and DAILY mode, and its state gets the full
        // snapshot checks.
        profile.dailySession?.let { dailySession ->
            if (!validDate(dailySession.date) || dailySession.state.mode != GameMode.DAILY) {
                result += "invalid daily session"
            }
            result += stateViolations(dailySession.state)
        }
        // Outcome receipts take the form "<id>|<turn>|WON" or "...|LOST" (see validReceipt).
        profile.appliedOutcomeReceipts.forEach { receipt ->
            if (!validReceipt(receipt)) result += "invalid outcome receipt"
        }
        // Turn receipts take the form "<id>|<turn>": "level-0001-easy|7" passes, while
        // "level-0001-easy|-1" or a non-numeric turn fails, because a null from toLongOrNull is
        // not equal to true.
        profile.appliedTurnReceipts.forEach { receipt ->
            val parts = receipt.split('|')
            if (
                parts.size != 2 ||
                    !idPattern.matches(parts[0]) ||
                    parts[1].toLongOrNull()?.let { it >= 0L } != true
            ) {
                result += "invalid turn receipt"
            }
        }
        profile.campaignSession?.let { state ->
            if (state.mode != GameMode.CAMPAIGN) result += "campaign session has wrong mode"
            result += stateViolations(state)
        }
        // A free session is Zen, Endless or absent. The Zen and Endless states are checked like
        // the campaign session, and Endless also checks its run metadata.
        when (val session = profile.freeSession) {
            is FreeSession.Zen -> {
                if (session.state.mode != GameMode.ZEN) {
                    result += "zen session has wrong mode"
                }
                result += stateViolations(session.state)
            }
            is FreeSession.Endless -> {
                val run = session.run
                if (!idPattern.matches(run.runId)) result += "invalid endless run id"
                if (!hexSeedPattern.matches(run.seedHex)) result += "invalid endless seed"
                if (run.orderedVariantIds.isEmpty()) result += "empty endless deck"
                if (run.orderedVariantIds.size > 600) {
                    result += "endless deck exceeds catalog size"
                }
                if (run.orderedVariantIds.any { !idPattern.matches(it) }) {
                    result += "invalid endless variant id"
                }
                if (run.orderedVariantIds.distinct().size != run.orderedVariantIds.size) {
                    result += "duplicate endless deck entry"
                }
                if (run.cursor < 0L) result += "negative endless cursor"
                if (run.score < 0L) result += "negative endless score"
                run.currentGame?.let { game ->
                    if (game.mode != GameMode.ENDLESS) result += "endless game has wrong mode"
                    if (game.difficulty != run.difficulty) {
                        result += "endless difficulty mismatch"
                    }
                    // Deck membership is skipped for an empty deck, which has already been
                    // reported as "empty endless deck".
                    if (
                        run.orderedVariantIds.isNotEmpty() &&
                            game.level.variantId !in run.orderedVariantIds
                    ) {
                        result += "endless game is outside saved deck"
                    }
                    result += stateViolations(game)
                }
            }
            null -> Unit
        }
        // The campaign session must not share its id with the Zen sessionId or the Endless runId.
        // If there is no campaign session, nothing is reported.
        val campaignSessionId = profile.campaignSession?.sessionId
        val freeSessionId = when (val session = profile.freeSession) {
            is FreeSession.Zen -> session.state.sessionId
            is FreeSession.Endless -> session.run.runId
            null -> null
        }
        if (campaignSessionId != null && campaignSessionId == freeSessionId) {
            result += "campaign and free session ids collide"
        }
        return result
    }

    // Returns the same profile so calls can be chained. Otherwise require throws
    // IllegalArgumentException with every message joined, as in "Invalid profile: a, b".
    fun requireValid(profile: Profile): Profile {
        val violations = violations(profile)
        require(violations.isEmpty()) {
            violations.joinToString(prefix = "Invalid profile: ")
        }
        return profile
    }

    // The regex guarantees exactly four digits, so toInt cannot fail here. "level-0000" and
    // "level-0601" fail the range check.
    private fun knownBaseId(id: String): Boolean =
        baseIdPattern.matches(id) && id.takeLast(4).toInt() in 1..600

    // The regex enforces the digit layout first, and LocalDate.parse then rejects impossible dates
    // such as month 13 or February 30. runCatching turns a parse exception into false.
    private fun validDate(date: String): Boolean =
        date.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")) &&
            runCatching { LocalDate.parse(date) }.isSuccess

    // Checks one saved GameState against its own level: ids and hashes, shot limits, board
    // geometry, conservation of fixed bubbles and stars, agreement with a fresh engine start, and
    // consistency between outcome, objective and loss reason.
    private fun stateViolations(state: GameState): List<String> {
        val result = mutableListOf<String>()
        val level = state.level
        if (!idPattern.matches(state.sessionId)) result += "invalid session id"
        if (!baseIdPattern.matches(level.baseId)) result += "invalid level base id"
        // The variant id must equal baseId plus "-" plus the lowercased difficulty name.
        if (level.variantId != "${level.baseId}-${state.difficulty.name.lowercase()}") {
            result += "variant id/difficulty mismatch"
        }
        if (level.revision < 1) result += "invalid level revision"
        if (!hashPattern.matches(level.semanticHash)) result += "invalid level semantic hash"
        if (!hexSeedPattern.matches(level.seedHex) || !hexSeedPattern.matches(state.rngStateHex)) {
            result += "invalid RNG seed"
        }
        // The thresholds must satisfy 1 ≤ threeStarMaxShots ≤ twoStarMaxShots ≤ maxShots ≤ 100.
        // For example, max 20, two-star 15 and three-star 10 pass, but a three-star value of 16
        // fails.
        if (
            level.maxShots !in 1..100 ||
                level.threeStarMaxShots < 1 ||
                level.threeStarMaxShots > level.twoStarMaxShots ||
                level.twoStarMaxShots < 1 ||
                level.twoStarMaxShots > level.maxShots
        ) {
            result += "invalid shot thresholds"
        }
        // Zen has no shot cap, so only non-Zen modes limit shotsUsed to maxShots.
        if (state.shotsUsed < 0 || (state.mode != GameMode.ZEN && state.shotsUsed > level.maxShots)) {
            result += "invalid shotsUsed"
        }
        // A non-Zen game waiting for a shot must have at least one shot left.
        if (state.mode != GameMode.ZEN && state.outcome == Outcome.READY && state.shotsUsed >= level.maxShots) {
            result += "ready state has no shots remaining"
        }
        // turnId must equal shotsUsed, so each shot advances the turn by exactly one.
        if (
            state.score < 0L ||
            state.turnId < 0L ||
            state.turnId != state.shotsUsed.toLong()
        ) {
            result += "invalid score or turnId"
        }
        if (state.rescuedStars < 0) result += "negative rescuedStars"
        // LOST and a non-null lossReason must go together.
        if ((state.outcome == Outcome.LOST) != (state.lossReason != null)) {
            result += "outcome/lossReason mismatch"
        }
        // Boards over 119 cells are reported here, and the costlier checks below (connectivity,
        // engine start, initial-board validation) are skipped for them.
        if (state.board.cells.size > 119) result += "board too large"
        if (level.board.cells.size > 119) result += "initial board too large"
        val cells = HashSet<Pair<Int, Int>>()
        state.board.cells.forEach { entry ->
            val cell = entry.cell
            // Even rows hold one more column than odd rows.
            val columns = if (cell.row % 2 == 0) 8 else 7
            // Rows run 0..13. Columns are inclusive, so an even row allows 0..8 and an odd row
            // allows 0..7.
            if (cell.row !in 0 until 14 || cell.column !in 0..columns) {
                result += "illegal board coordinate"
            }
            // HashSet.add returns false for a repeated coordinate.
            if (!cells.add(cell.row to cell.column)) result += "duplicate board coordinate"
            val bubble = entry.bubble
            if (bubble is Bubble.Color && bubble.id !in 0 until 6) {
                result += "invalid color id"
            }
            // Stars may not sit on the ceiling row.
            if (entry.bubble == Bubble.Star && cell.row == 0) result += "star cannot be a root"
        }
        // Canonical order is row first, then column, both ascending. The list is compared with a
        // sorted copy of itself.
        if (
            state.board.cells.sortedWith(
                compareBy<CellBubble> { it.cell.row }.thenBy { it.cell.column },
            ) != state.board.cells
        ) {
            result += "board cells are not canonically ordered"
        }
        validateInitialBoard(level.board.cells, result)
        // Connectivity only runs on a bounded board whose cells all pass HexGrid.isLegal. A cell
        // that ceilingConnected does not reach shrinks its result below the cell count.
        if (
            state.board.cells.size <= 119 &&
            state.board.cells.all { HexGrid.isLegal(it.cell) } &&
            Connectivity.ceilingConnected(state.board).size != state.board.cells.size
        ) {
            result += "snapshot contains detached cells"
        }
        // Each shot can add at most one colored bubble: 30 starting colors after 4 shots allow at
        // most 34.
        val startingColors = level.board.cells.count { it.bubble is Bubble.Color }
        val currentColors = state.board.cells.count { it.bubble is Bubble.Color }
        if (currentColors > startingColors + state.shotsUsed) {
            result += "snapshot created extra colors"
        }
        // Rocks and stars never move, so each one must sit in the same cell with the same kind on
        // the level's initial board.
        val fixed = state.board.cells.filter {
            it.bubble == Bubble.Rock || it.bubble == Bubble.Star
        }
        fixed.forEach { bubble ->
            if (level.board.at(bubble.cell) != bubble.bubble) {
                result += "snapshot created or moved a fixed bubble"
            }
        }
        // Rescued stars plus stars on the board must equal the starting stars: with 3 at the start
        // and 1 rescued, exactly 2 must remain.
        val startingStars = level.board.cells.count { it.bubble == Bubble.Star }
        if (
            state.rescuedStars + state.board.cells.count { it.bubble == Bubble.Star } != startingStars
        ) {
            result += "star conservation mismatch"
        }
        // At most one ammunition message is added. An out-of-range board color takes precedence
        // over checking currentColor and nextColor.
        val eligible = state.board.colors()
        if (eligible.any { it !in 0 until 6 }) {
            result += "invalid ammunition color"
        } else if (
            state.currentColor !in 0 until 6 ||
                state.nextColor !in 0 until 6
        ) {
            result += "invalid ammunition color"
        }
        // GameEngine.start rebuilds the level's opening state. If the engine rejects the level
        // with IllegalArgumentException, that becomes a violation instead of propagating.
        try {
            if (level.board.cells.size <= 119) {
                val initial = GameEngine.start(
                    level = level,
                    difficulty = state.difficulty,
                    mode = state.mode,
                    sessionId = state.sessionId,
                )
                if (state.shotsUsed == 0) {
                    // Current and next are compared as a sorted pair, so a snapshot whose two
                    // colors were swapped still matches.
                    val samePool = listOf(state.currentColor, state.nextColor).sorted() ==
                        listOf(initial.currentColor, initial.nextColor).sorted()
                    if (
                        state.board != initial.board ||
                        state.score != 0L ||
                        state.rngStateHex != initial.rngStateHex ||
                        state.outcome != Outcome.READY ||
                        !samePool
                    ) {
                        result += "zero-turn snapshot differs from initial state or swap"
                    }
                }
            }
        } catch (failure: IllegalArgumentException) {
            result += "invalid initial level: ${failure.message ?: "engine rejected level"}"
        }
        // A game waiting for a shot must have ammunition drawn from the colors on its board, no
        // floating cells and no cell at the danger line.
        if (state.outcome == Outcome.READY) {
            val palette = state.board.colors()
            if (state.currentColor !in palette || state.nextColor !in palette) {
                result += "ready ammunition is not eligible"
            }
            // This is the same condition as the earlier connectivity check, so a READY snapshot
            // with floating cells gets both messages.
            if (
                state.board.cells.size <= 119 &&
                state.board.cells.all { HexGrid.isLegal(it.cell) } &&
                Connectivity.ceilingConnected(state.board).size != state.board.cells.size
            ) {
                result += "ready board contains detached cells"
            }
            // A cell counts as reaching danger when its center y plus 1.0 is at least DANGER_Y
            // minus EPSILON.
            if (state.board.cells.any { HexGrid.isLegal(it.cell) && HexGrid.center(it.cell).y + 1.0 >= HexGrid.DANGER_Y - HexGrid.EPSILON }) {
                result += "ready board reaches danger line"
            }
        }
        val objective = level.objective
        // For each objective, the level must contain at least one target, a READY snapshot must
        // not already be won, and a WON snapshot must have no target left.
        when (objective) {
            Objective.ClearColors -> {
                if (level.board.cells.none { it.bubble is Bubble.Color }) {
                    result += "clear-colors level has no colors"
                }
                if (
                    state.outcome == Outcome.READY &&
                    state.board.cells.none { it.bubble is Bubble.Color }
                ) {
                    result += "ready clear-colors snapshot is already won"
                }
                if (
                    state.outcome == Outcome.WON &&
                    state.board.cells.any { it.bubble is Bubble.Color }
                ) {
                    result += "won clear-colors snapshot retains colors"
                }
            }
            Objective.RescueStars ->
                {
                    val initialStars = level.board.cells.count { it.bubble == Bubble.Star }
                    val currentStars = state.board.cells.count { it.bubble == Bubble.Star }
                    if (initialStars == 0) {
                        result += "rescue-stars level has no stars"
                    }
                    // This repeats the earlier star conservation check, so on RescueStars levels a
                    // mismatch yields the message twice.
                    if (state.rescuedStars + currentStars != initialStars) {
                        result += "star conservation mismatch"
                    }
                    if (state.outcome == Outcome.READY && currentStars == 0) {
                        result += "ready rescue-stars snapshot is already won"
                    }
                    if (state.outcome == Outcome.WON && currentStars != 0) {
                        result += "won rescue-stars snapshot retains stars"
                    }
                }
            is Objective.ClearColorSet -> {
                // A color set must be non-empty, hold ids in 0..5 and contain no repeats; each
                // failure adds the same single message.
                if (objective.colorIds.isEmpty()) {
                    result += "invalid clear-color-set objective"
                } else if (objective.colorIds.any { it !in 0 until 6 }) {
                    result += "invalid clear-color-set objective"
                } else {
                    if (objective.colorIds.distinct().size != objective.colorIds.size) {
                        result += "invalid clear-color-set objective"
                    }
                }
                val initialColors = level.board.cells
                    .mapNotNull { (it.bubble as? Bubble.Color)?.id }
                    .toSet()
                val currentColors = state.board.cells
                    .mapNotNull { (it.bubble as? Bubble.Color)?.id }
                    .toSet()
                // Each target color must appear among the colored bubbles on the initial board.
                if (!initialColors.containsAll(objective.colorIds)) {
                    result += "objective targets absent from level"
                }
                if (
                    state.outcome == Outcome.READY &&
                    objective.colorIds.none { it in currentColors }
                ) {
                    result += "ready color-set snapshot is already won"
                }
                if (
                    state.outcome == Outcome.WON &&
                    objective.colorIds.any { it in currentColors }
                ) {
                    result += "won color-set snapshot retains a target"
                }
            }
        }
        // A lost game cannot have already met its objective.
        if (state.outcome == Outcome.LOST && objectiveComplete(state)) {
            result += "lost snapshot already satisfies objective"
        }
        // Uses the same danger predicate as the READY check and feeds the loss-reason rules below.
        val dangerReached = state.board.cells.any {
            HexGrid.isLegal(it.cell) &&
                HexGrid.center(it.cell).y + 1.0 >=
                HexGrid.DANGER_Y - HexGrid.EPSILON
        }
        // DANGER_LINE needs non-Zen mode and danger reached. ZEN_DANGER needs Zen mode and danger
        // reached. NO_SHOTS needs non-Zen mode, every shot used and no danger. NO_COMBINATIONS
        // needs no danger, no colors from board.colors() and an unmet objective.
        when (state.lossReason) {
            LossReason.DANGER_LINE -> {
                if (state.mode == GameMode.ZEN || !dangerReached) {
                    result += "danger-line loss reason mismatch"
                }
            }
            LossReason.ZEN_DANGER -> {
                if (state.mode != GameMode.ZEN || !dangerReached) {
                    result += "zen-danger loss reason mismatch"
                }
            }
            LossReason.NO_SHOTS -> {
                if (
                    state.mode == GameMode.ZEN ||
                    state.shotsUsed < level.maxShots ||
                    dangerReached
                ) {
                    result += "no-shots loss reason mismatch"
                }
            }
            LossReason.NO_COMBINATIONS -> {
                if (dangerReached || state.board.colors().isNotEmpty() || objectiveComplete(state)) {
                    result += "no-combinations loss reason mismatch"
                }
            }
            null -> Unit
        }
        return result
    }

    // Applies the snapshot's coordinate, duplicate, color and root-star rules to the level's
    // initial board, using "initial" messages. Boards over 119 cells return early because the
    // caller has already reported them.
    private fun validateInitialBoard(
        cells: List<CellBubble>,
        issues: MutableList<String>,
    ) {
        if (cells.size > 119) return
        if (
            cells.sortedWith(
                compareBy<CellBubble> { it.cell.row }.thenBy { it.cell.column },
            ) != cells
        ) {
            issues += "initial board cells are not canonically ordered"
        }
        val coordinates = HashSet<Pair<Int, Int>>()
        cells.forEach { bubble ->
            val row = bubble.cell.row
            val column = bubble.cell.column
            val maxColumn = if (row % 2 == 0) 8 else 7
            if (row !in 0 until 14 || column !in 0..maxColumn) {
                issues += "illegal initial board coordinate"
            }
            if (!coordinates.add(row to column)) {
                issues += "duplicate initial board coordinate"
            }
            val colorId = (bubble.bubble as? Bubble.Color)?.id
            if (colorId != null && colorId !in 0 until 6) {
                issues += "invalid initial color id"
            }
            if (bubble.bubble == Bubble.Star && row == 0) {
                issues += "initial star cannot be a root"
            }
        }
    }

    // A receipt must split on '|' into exactly three parts: a valid id, a non-negative turn number
    // and an outcome of WON or LOST.
    private fun validReceipt(receipt: String): Boolean {
        val parts = receipt.split('|')
        return parts.size == 3 &&
            idPattern.matches(parts[0]) &&
            parts[1].toLongOrNull() != null &&
            parts[1].toLong() >= 0L &&
            parts[2] in setOf("WON", "LOST")
    }

    // The objective counts as met when no target is left: no colored bubble, no star, or no bubble
    // whose color id is in the target set.
    private fun objectiveComplete(state: GameState): Boolean =
        when (val objective = state.level.objective) {
            Objective.ClearColors -> state.board.cells.none { it.bubble is Bubble.Color }
            Objective.RescueStars -> state.board.cells.none { it.bubble == Bubble.Star }
            is Objective.ClearColorSet -> state.board.cells.none {
                (it.bubble as? Bubble.Color)?.id in objective.colorIds
            }
        }
}
