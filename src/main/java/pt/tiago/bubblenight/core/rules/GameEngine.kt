/*
 * Runs the turn rules of a bubble-shooting game as pure functions over GameState values. start
 * validates a level, seeds SplitMix64 from the level's seed and draws the first two colors,
 * keeping the generator state as hex inside the state. shoot traces the aim with ShotTracer,
 * places the bubble, pops a same-color group of three or more, drops everything cut off from the
 * ceiling, scores through Scoring and decides the outcome. On a READY outcome it resumes the
 * stored generator to deal the next colors. swap and shoot expect a state built by start or by an
 * earlier shoot.
 */
package pt.tiago.bubblenight.core.rules

import pt.tiago.bubblenight.core.geometry.HexGrid
import pt.tiago.bubblenight.core.geometry.ShotTracer
import pt.tiago.bubblenight.core.model.Board
import pt.tiago.bubblenight.core.model.Bubble
import pt.tiago.bubblenight.core.model.Difficulty
import pt.tiago.bubblenight.core.model.GameMode
import pt.tiago.bubblenight.core.model.GameState
import pt.tiago.bubblenight.core.model.LevelDefinition
import pt.tiago.bubblenight.core.model.LevelDefinitionException
import pt.tiago.bubblenight.core.model.LossReason
import pt.tiago.bubblenight.core.model.Objective
import pt.tiago.bubblenight.core.model.Outcome
import pt.tiago.bubblenight.core.model.ScoreBreakdown
import pt.tiago.bubblenight.core.model.ShotPreview
import pt.tiago.bubblenight.core.model.TurnEvent
import pt.tiago.bubblenight.core.model.TurnResult
import pt.tiago.bubblenight.core.random.SplitMix64

/** Pure rules; every state change returns a new immutable GameState. */
object GameEngine {
    const val ENGINE_VERSION = 1

    /**
     * The same seedHex always yields the same opening pair, because only seedHex seeds the
     * generator and sessionId is just checked and stored. The current color is drawn before the
     * next, so swapping those two draws would change every deal.
     */
    fun start(level: LevelDefinition, difficulty: Difficulty, mode: GameMode, sessionId: String): GameState {
        validate(level)
        require(sessionId.isNotBlank()) { "sessionId cannot be blank" }
        val rng = SplitMix64(SplitMix64.seedFromHex(level.seedHex))
        val colors = level.board.colors()
        require(colors.isNotEmpty()) { "A level must have at least one eligible color" }
        return GameState(
            sessionId = sessionId,
            level = level,
            difficulty = difficulty,
            mode = mode,
            board = level.board,
            currentColor = colors[rng.nextInt(colors.size)],
            nextColor = colors[rng.nextInt(colors.size)],
            rngStateHex = rng.stateHex()
        )
    }

    fun preview(state: GameState, angleMilliDegrees: Int): ShotPreview = ShotTracer.preview(state.board, angleMilliDegrees)

    /**
     * Only the two colors trade places, and rngStateHex stays unchanged.
     */
    fun swap(state: GameState): GameState {
        require(state.outcome == Outcome.READY) { "Cannot swap after a result" }
        return state.copy(currentColor = state.nextColor, nextColor = state.currentColor)
    }

    /**
     * When a shot is refused, the unchanged state comes back with false: after a result, when
     * shots are exhausted outside ZEN, or when the trace is rejected or finds no target.
     */
    fun shoot(state: GameState, angleMilliDegrees: Int): TurnResult {
        if (state.outcome != Outcome.READY) return TurnResult(state, false)
        if (state.mode != GameMode.ZEN && state.shotsUsed >= state.level.maxShots) return TurnResult(state, false)
        val preview = preview(state, angleMilliDegrees)
        val target = preview.target
        if (preview.rejection != null || target == null) return TurnResult(state, false, preview, rejection = preview.rejection)

        // The bubble is placed before matching so that colorGroup counts it. For example, target
        // plus two touching same-color bubbles makes three and pops, while a pair stays.
        var board = state.board.with(target, Bubble.Color(state.currentColor))
        val events = mutableListOf<TurnEvent>(TurnEvent.Placed(target, state.currentColor))
        var starsRescued = state.rescuedStars
        var matchedCount = 0
        var rocks = 0
        var colorsDropped = 0
        var starsDropped = 0
        Connectivity.colorGroup(board, target).takeIf { it.size >= 3 }?.let { group ->
            matchedCount = group.size
            group.forEach { board = board.with(it, null) }
            events += TurnEvent.Matched(group)
        }
        // Detachment is checked after the match is removed, so bubbles hanging only from popped
        // ones fall. It runs on every shot, even without a match.
        val connected = Connectivity.ceilingConnected(board)
        val orphaned = board.cells.filterNot { it.cell in connected }
        if (orphaned.isNotEmpty()) {
            // Sorting by row and then column gives the Dropped event a stable cell order.
            val cells = orphaned.map { it.cell }.sortedWith(compareBy({ it.row }, { it.column }))
            rocks = orphaned.count { it.bubble == Bubble.Rock }
            colorsDropped = orphaned.count { it.bubble is Bubble.Color }
            starsDropped = orphaned.count { it.bubble == Bubble.Star }
            cells.forEach { board = board.with(it, null) }
            events += TurnEvent.Dropped(cells, rocks, colorsDropped)
            if (starsDropped > 0) { starsRescued += starsDropped; events += TurnEvent.Rescued(starsDropped) }
        }
        val zen = state.mode == GameMode.ZEN
        val turn = Scoring.turn(state.difficulty, state.streak, matchedCount, colorsDropped, rocks, starsDropped)
        // A breakdown whose total disagrees with score is replaced by ScoreBreakdown(state.score)
        // before this turn is added.
        val startBreakdown = if (state.breakdown.total == state.score) state.breakdown else ScoreBreakdown(state.score)
        var breakdown = if (!zen) startBreakdown + turn.parts else startBreakdown
        if (!zen && turn.points > 0) events += TurnEvent.Scored(turn.points, turn.multiplier)
        val shotsUsed = state.shotsUsed + 1
        // A win is tested first, so clearing the objective on the last shot, or near the danger
        // line, still counts as a win. An empty palette is a loss only when the objective is
        // unmet.
        val outcome = when {
            objectiveComplete(board, state.level.objective) -> Outcome.WON
            isInDanger(board) -> Outcome.LOST
            !zen && shotsUsed >= state.level.maxShots -> Outcome.LOST
            board.colors().isEmpty() -> Outcome.LOST
            else -> Outcome.READY
        }
        var next = state.copy(
            board = board,
            shotsUsed = shotsUsed,
            score = breakdown.total,
            turnId = state.turnId + 1,
            rescuedStars = starsRescued,
            streak = turn.streak,
            breakdown = breakdown
        )
        next = when (outcome) {
            Outcome.WON -> {
                if (!zen) {
                    // The bonus takes the shots left. For example, maxShots 20 and shotsUsed 14
                    // pass 6. The breakdown is updated here, so score is set again from its new
                    // total.
                    val unused = Scoring.unusedShotBonus(state.difficulty, state.level.maxShots - shotsUsed)
                    breakdown = breakdown.copy(unusedShots = breakdown.unusedShots + unused)
                    if (unused > 0) events += TurnEvent.Scored(unused, 1, unused)
                }
                events += TurnEvent.Won; next.copy(outcome = Outcome.WON, score = breakdown.total, breakdown = breakdown)
            }
            Outcome.LOST -> {
                // This repeats the outcome's loss checks in the same order, so the reason matches
                // the condition that ended the game. NO_COMBINATIONS is left for an empty palette.
                val reason = when {
                    state.mode == GameMode.ZEN && isInDanger(board) -> LossReason.ZEN_DANGER
                    isInDanger(board) -> LossReason.DANGER_LINE
                    !zen && shotsUsed >= state.level.maxShots -> LossReason.NO_SHOTS
                    else -> LossReason.NO_COMBINATIONS
                }
                events += TurnEvent.Lost(reason); next.copy(outcome = Outcome.LOST, lossReason = reason)
            }
            Outcome.READY -> {
                // Resuming from the stored hex continues one sequence across turns. The palette
                // cannot be empty here, because that case already became LOST. The previewed next
                // color survives only while that color remains on the board.
                val rng = SplitMix64.fromHex(state.rngStateHex)
                val palette = board.colors()
                next.copy(
                    currentColor = if (state.nextColor in palette) state.nextColor else palette[rng.nextInt(palette.size)],
                    nextColor = palette[rng.nextInt(palette.size)],
                    rngStateHex = rng.stateHex()
                )
            }
        }
        return TurnResult(next, true, preview, events)
    }

    /**
     * Fewer shots earn more stars. For example, with threeStarMaxShots 10 and twoStarMaxShots 15,
     * a win in 12 shots gives 2 stars. Validation keeps the thresholds ordered at or below
     * maxShots.
     */
    fun stars(state: GameState): Int = when {
        state.outcome != Outcome.WON || state.mode == GameMode.ZEN -> 0
        state.shotsUsed <= state.level.threeStarMaxShots -> 3
        state.shotsUsed <= state.level.twoStarMaxShots -> 2
        else -> 1
    }


    /**
     * Uses an EPSILON tolerance, while validateLevel's initial check is strict and has no EPSILON,
     * so the two tests can differ for cells within EPSILON of the line.
     */
    private fun isInDanger(board: Board): Boolean =
        board.cells.any { HexGrid.center(it.cell).y + 1.0 >= HexGrid.DANGER_Y - HexGrid.EPSILON }

    /**
     * For ClearColorSet, only the listed ids must vanish, and other colors may remain.
     */
    private fun objectiveComplete(board: Board, objective: Objective): Boolean = when (objective) {
        Objective.ClearColors -> board.cells.none { it.bubble is Bubble.Color }
        Objective.RescueStars -> board.cells.none { it.bubble == Bubble.Star }
        is Objective.ClearColorSet -> board.cells.none { (it.bubble as? Bubble.Color)?.id in objective.colorIds }
    }

    /**
     * Any other IllegalArgumentException from the checks is rewrapped with its message. A
     * LevelDefinitionException passes through unchanged.
     */
    fun validate(level: LevelDefinition) {
        try {
            validateLevel(level)
        } catch (failure: IllegalArgumentException) {
            if (failure is LevelDefinitionException) throw failure
            throw LevelDefinitionException(failure.message ?: "Invalid level definition", failure)
        }
    }

    private fun validateLevel(level: LevelDefinition) {
        require(level.schemaVersion == 1) { "Unsupported level schemaVersion: ${level.schemaVersion}" }
        require(level.engineVersion == ENGINE_VERSION) { "Unsupported engineVersion: ${level.engineVersion}" }
        require(level.baseId.isNotBlank() && level.variantId.isNotBlank())
        require(level.revision > 0 && level.semanticHash.isNotBlank())
        // The seed must be 1 to 16 hex digits, which fits one 64-bit value.
        require(level.seedHex.matches(Regex("""[0-9a-fA-F]{1,16}"""))); require(level.maxShots in 1..100) { "maxShots must be in 1..100" }
        // Together with the next check, this enforces 1 ≤ threeStarMaxShots ≤ twoStarMaxShots ≤
        // maxShots.
        require(level.threeStarMaxShots in 1..level.twoStarMaxShots)
        require(level.twoStarMaxShots <= level.maxShots)
        // Color ids must lie in 0..5. Non-color bubbles pass because the let yields null, which is
        // not false.
        require(level.board.cells.all { entry -> HexGrid.isLegal(entry.cell) && (entry.bubble as? Bubble.Color)?.let { color -> color.id in 0 until 6 } != false })
        // A cell may appear only once.
        require(level.board.cells.map { it.cell }.distinct().size == level.board.cells.size)
        // Every starting bubble must hang from the ceiling, so the first shot cannot drop
        // pre-existing loose cells.
        require(Connectivity.ceilingConnected(level.board).size == level.board.cells.size) {
            "Initial board contains cells detached from the ceiling"
        }
        require(level.board.cells.none { it.cell.row == 0 && it.bubble == Bubble.Star }) { "STAR cannot be on the ceiling row" }
        require(level.board.cells.all { HexGrid.center(it.cell).y + 1.0 < HexGrid.DANGER_Y }) { "Initial board reaches danger line" }
        when (val objective = level.objective) {
            Objective.ClearColors -> require(level.board.cells.none { it.bubble == Bubble.Star })
            Objective.RescueStars -> require(level.board.cells.any { it.bubble == Bubble.Star })
            is Objective.ClearColorSet -> {
                require(objective.colorIds.isNotEmpty() && objective.colorIds.distinct().size == objective.colorIds.size)
                require(level.board.cells.any { (it.bubble as? Bubble.Color)?.id in objective.colorIds })
                require(level.board.cells.none { it.bubble == Bubble.Star })
            }
        }
        // This rejects a level that would be won before any shot is fired.
        require(!objectiveComplete(level.board, level.objective)) { "Level starts already complete" }
    }
}
